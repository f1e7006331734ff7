/*
 * Inflates a row that shows an address in one or two lines and forwards taps on two areas to an
 * ActionObserver. bind fills the texts and sets both click listeners: the address area reports the
 * index it was given, and the action area reports the ident string. Child views are looked up by
 * id once and then kept in a map. actionObserver must be assigned before any tap, because the
 * listeners read it when they fire.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.dao.AddressMapHelper

class AddressWithActionWidget : LinearLayout {
    /**
     * Created lazily by findCachedView and maps each view id to the view found for it.
     */
    private var viewCache: MutableMap<Int, View>? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so a tap
     * that arrives too early crashes.
     */
    lateinit var actionObserver: ActionObserver

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.address_with_action_widget, this)
    }

    fun bind(address: AddressMapHelper.AddressForMainForm, ident: String, addressIndex: Int) {
        (findCachedView(ViewIds.tvFirstLine) as TextView).text = address.getFirstLine(context)
        val secondLine = address.secondLine
        // A null or empty second line hides its TextView, so no blank line is left in the row.
        if (!TextUtils.isEmpty(secondLine))
            (findCachedView(ViewIds.tvSecondLine) as TextView).text = secondLine
        else
            (findCachedView(ViewIds.tvSecondLine) as TextView).visibility = View.GONE

        (findCachedView(ViewIds.llAddress) as LinearLayout).setOnClickListener { view -> actionObserver.onAddressClicked(addressIndex) }

        (findCachedView(ViewIds.llAction) as LinearLayout).setOnClickListener { view -> actionObserver.onActionClicked(ident) }
    }

    /**
     * The first call for an id runs findViewById and stores the result. A found view is then
     * returned from the map, while a null result is searched for again on the next call.
     */
    fun findCachedView(res: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![res]
        if (view == null) {
            view = findViewById(res)
            viewCache!!.put(res, view)
        }
        return view
    }

    interface ActionObserver {
        fun onAddressClicked(addressIndex: Int)
        fun onActionClicked(actionIdent: String)
    }
}
