/*
 * A button that can be held in its pressed look: while it is marked selected, every setPressed
 * call is forced to true, so the pressed state stays after a touch ends. setIsButtonSelected does
 * not refresh the drawable state itself; a change takes effect at the next setPressed call.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.util.AttributeSet;

public class TipButton extends android.support.v7.widget.AppCompatButton {
    private boolean isSelected = false;

    public void setIsButtonSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public TipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed){
        if(isSelected){
            super.setPressed(true);
        } else {
            super.setPressed(pressed);
        }
    }

}
