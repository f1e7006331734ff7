/*
 * Asks the session to load the image for an order at a given version. The ImageView is held only
 * weakly, so a queued task does not keep a discarded view alive. run never touches the view, and
 * callers read it back through getImageViewRef.
 */
package lime.taxi.key.lib.service.task;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

import lime.taxi.key.lib.service.Session;

public class ImageLoadTask implements Runnable {

    public int getOrderId() {
        return orderId;
    }

    private int orderId;
    private int version;

    public WeakReference<ImageView> getImageViewRef() {
        return imageViewRef;
    }

    private WeakReference<ImageView> imageViewRef;

    public ImageLoadTask(int orderId, ImageView imageView, int version) {
        this.orderId = orderId;
        this.version = version;
        this.imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    public void run() {
        Session.getInstance().loadOrderImage(orderId, version);
    }
}
