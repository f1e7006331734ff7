package lime.taxi.key.lib.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose height follows its width at 16:9 (the car photos).
 */
public class ImageView16_9 extends ImageView {

    public ImageView16_9(Context context) {
        super(context);
    }

    public ImageView16_9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView16_9(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width * 9 / 16);
    }
}
