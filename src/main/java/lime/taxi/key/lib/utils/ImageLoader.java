/*
 * Wraps Picasso behind a singleton that holds the application context. init sets the singleton,
 * and getInstance returns null until init has run. load starts a Request, which gathers a
 * placeholder and a callback and hands both to Picasso in into. bitmap turns a drawable resource
 * into a Bitmap, drawing any non-bitmap drawable onto a new canvas.
 */
package lime.taxi.key.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images into views through Picasso: {@code ImageLoader.getInstance().load(url)
 * .placeholder(..).callback(..).into(view)}. {@link #init(Context)} runs at start-up.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final Context context;

    private ImageLoader(Context context) {
        // Keeps the application context rather than the one passed in, so an activity passed to
        // init is not held beyond its own life.
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        // Each call replaces the singleton with a new one.
        instance = new ImageLoader(context);
    }

    public static synchronized ImageLoader getInstance() {
        return instance;
    }

    public Request load(String uri) {
        // Each call starts a new Picasso request; the Request returned gathers its options until
        // into.
        return new Request(Picasso.with(context).load(uri));
    }

    /** The drawable resource as a bitmap (drawn, when it is not a bitmap resource). */
    public static Bitmap bitmap(int resId) {
        Drawable d = ContextCompat.getDrawable(getInstance().context, resId);
        if (d instanceof BitmapDrawable) {
            // A bitmap resource hands back its bitmap directly, and nothing is drawn.
            return ((BitmapDrawable) d).getBitmap();
        }
        // Drawables with no intrinsic size report -1, so Math.max gives them at least a 1x1
        // bitmap; a 24x24 px vector gives a 24x24 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Bounds must be set before draw; a new drawable's bounds are empty, so nothing would be
        // painted.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return b;
    }

    public static class Request {
        private final RequestCreator creator;
        /**
         * Stays null unless callback(..) is called, in which case into hands Picasso no callback.
         */
        private Callback callback;

        private Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request placeholder(int resId) {
            // Placeholders go straight into the Picasso request; only the callback is held here
            // until into.
            creator.placeholder(resId);
            return this;
        }

        public Request placeholder(Drawable drawable) {
            creator.placeholder(drawable);
            return this;
        }

        public Request callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public void into(ImageView view) {
            // Starts the load with the last callback set on this Request.
            creator.into(view, callback);
        }
    }

    /** A callback for callers that need none of the results. */
    public static class EmptyImageCallback implements Callback {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
        }
    }
}
