/*
 * Wraps a single Chip that shows a RateTopic. The topic's name becomes the chip text and its idx
 * the chip tag, and the topic is kept so that a restyle can apply it again. Until a topic is set,
 * the chip shows a default topic with idx -1.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.support.design.chip.Chip
import android.support.design.chip.ChipDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.taxiclient.webAPIv2.RateTopic

class ChipWidget : LinearLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.chip_widget, this)
        // Property initialisers run before this body, so defaultRateTopic already exists when it
        // is applied here.
        setRateTopic(defaultRateTopic)
    }

    private val defaultRateTopic =  RateTopic(-1, resources.getString(R.string.chip_other_trip_description_name))

    private var rateTopic: RateTopic = defaultRateTopic

    fun getRateTopic(): RateTopic {
        return rateTopic
    }

    /**
     * Text and tag come from the same topic, so a listener can read the idx back from the chip's
     * tag.
     */
    fun setRateTopic(value: RateTopic) {
        rateTopic = value
        findViewById<Chip>(ViewIds.chip).text = value.name
        findViewById<Chip>(ViewIds.chip).tag = value.idx
    }


    fun setCheckedChangeListener(checkedChangeListener: CompoundButton.OnCheckedChangeListener) {
        findViewById<Chip>(ViewIds.chip).setOnCheckedChangeListener(checkedChangeListener)
    }

    fun setOnChipClickListener(onClickListener: View.OnClickListener) {
        findViewById<Chip>(ViewIds.chip).setOnClickListener(onClickListener)
    }

    fun setStyle(style: Int) {
        val chipDrawable = ChipDrawable.createFromAttributes(context!!, null, 0, style)
        findViewById<Chip>(ViewIds.chip).setChipDrawable(chipDrawable)
        // The stored topic is applied again after the drawable swap, so the text and tag match it.
        setRateTopic(rateTopic)
    }


}
