/*
 * Shows a plate string in an inflated layout, with a hint that appears only when the string fits a
 * known plate shape. Callers drive it through setNumber, and the child views hold all of its
 * state.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.auto_number_widget.view.*
import lime.taxi.key.id52.R

class AutoNumberWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    // Plate number followed by a two- or three-digit region code
    private val plateWithNumberPattern = "^([а-яА-Я]\\d\\d\\d[а-яА-Я][а-яА-Я])(\\d\\d\\d?)\$"
    // Plate number without a region code
    private val platePattern = "^([а-яА-Я]\\d\\d\\d[а-яА-Я][а-яА-Я])$"

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.auto_number_widget, this)
    }

    /**
     * Null or empty input hides the whole plate block. Any other text is shown as given, and the
     * regex check decides only whether the hint appears.
     */
    fun setNumber(autoNum: String?) {
        if (autoNum != null && autoNum.isNotEmpty()) {
            // Pattern.matches requires the whole string to fit. For example, "а123вс77" matches
            // the first pattern, while the same shape in Latin letters matches neither and hides
            // the hint.
            if (Pattern.matches(plateWithNumberPattern, autoNum) || Pattern.matches(platePattern, autoNum)) {
                numberHint.visibility = View.VISIBLE
            } else {
                numberHint.visibility = View.GONE
            }
            plateText.text = autoNum
            plateContainer.visibility = View.VISIBLE
        } else {
            plateContainer.visibility = View.GONE
        }
    }
}
