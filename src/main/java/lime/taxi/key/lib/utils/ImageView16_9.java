/*
 * Lets the parent decide the width, then sets the height to 9/16 of it, so a view 320 px wide is
 * 180 px high.
 */
package lime.taxi.key.lib.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view as high as 9/16 of its width (the car photo).
 */
public class ImageView16_9 extends ImageView {

    public ImageView16_9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division rounds down, so 100 px wide gives 56 px rather than 56.25; the height
        // the parent asked for is overridden.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * 9 / 16);
    }
}
