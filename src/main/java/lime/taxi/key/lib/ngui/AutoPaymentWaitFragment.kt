/*
 * Shows the current trip's distance, duration and cost on a screen shown while an automatic
 * payment is pending, plus a title and a back button. onViewCreated reads the trip info from the
 * app state's display data and writes formatted values into text views fetched through
 * progressTag, which keeps found views in a map by id. When there is no trip info, only the title
 * and back handler are set. onDestroyView empties the map, so a recreated view gets fresh lookups.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date
import lime.taxi.key.id52.R
import lime.taxi.key.lib.R as LibR

class AutoPaymentWaitFragment:BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.frmwaitautopayment, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val displayData = serviceLocator.appState.displayDataIfCorrectState
        val tripInfo = displayData.tripInfo
        if (tripInfo != null) {

            val formatters = serviceLocator.settings.formatters

            (progressTag(LibR.id.tvDistance) as TextView).text = getString(R.string.frmchecktrip_distance, formatters.formatter.formatMany(tripInfo.distance))

            // The time is treated as minutes and turned into epoch milliseconds for timeFormat,
            // e.g. 25 becomes 25 * 60 * 1000 = 1,500,000 ms.
            val d = Date((tripInfo.time * 60 * 1000).toLong())
            (progressTag(LibR.id.tvTime) as TextView).text = formatters.timeFormat.format(d)

            (progressTag(LibR.id.tvCostVal) as TextView).text = getString(R.string.cost_exact, formatters.formatter.formatOne(tripInfo.costWithoutBonus))
        }

        (progressTag(LibR.id.tvTitle) as TextView).text = getTitle()
        (progressTag(LibR.id.llBack) as LinearLayout).setOnClickListener { view -> popBackStack() }
    }

    fun getTitle():String {
        return getString(R.string.frmwaitautopayment_title)
    }

    private lateinit var viewCache: HashMap<Int, View?>

    /**
     * Cached views belong to the destroyed hierarchy, so they are dropped here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Returns the cached view for an id, or finds it in the root view and caches it. Before the
     * root view exists it returns null without caching. An id that finds nothing is stored as
     * null, and a null entry is looked up again on the next call.
     */
    fun progressTag(res: Int): View? {
        if (!::viewCache.isInitialized) {
            viewCache = HashMap()
        }
        var v: View? = viewCache.get(res)
        if (v == null) {
            if (view == null) {
                return null
            } else {
                v = view!!.findViewById<View>(res)
                viewCache.put(res, v)
                return v
            }
        } else {
            return v
        }
    }

    fun clearViewCache() {
        if (::viewCache.isInitialized)
            viewCache.clear()
    }

}
