/*
 * Lets the user type a feedback message about a trip, optionally under a feedback theme, and send
 * it. newInstance packs the trip refid and the theme, as Jackson JSON, into the arguments, and
 * onCreateView unpacks them, so that must run before sendMessage reads tripRefid. Sending goes
 * through runTask with a MessageSendTask. onTaskFinished then reads that task's result and either
 * leaves the screen, clears the refresh flag, or reports an error. The keyboard is shown on resume
 * and hidden on pause, and views come from a per-id cache cleared in onDestroyView.
 */
package lime.taxi.key.lib.ngui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
import lime.taxi.key.id52.R
import lime.taxi.key.lib.R as LibR
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.service.state.EmbeddedFeedbackState
import lime.taxi.key.lib.service.state.OtherEmbeddedFeedbackState
import lime.taxi.key.lib.service.task.MessageSendTask
import lime.taxi.taxiclient.webAPIv2.FeedbackTheme

class FeedbackMessageFragment : BaseFragment() {
    companion object {
        /**
         * With no theme the key is left out entirely, which is what onCreateView checks with
         * containsKey.
         */
        fun newInstance(refid: String, feedbackTheme: FeedbackTheme?): FeedbackMessageFragment {
            val args = Bundle()
            args.putString("paramTripRefid", refid)
            if (feedbackTheme != null) {
                val mapper = ObjectMapper()
                args.putString("paramFeedbackTheme", mapper.writeValueAsString(feedbackTheme))
            }
            val fragment = FeedbackMessageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var feedbackTheme: FeedbackTheme? = null
    lateinit var tripRefid: String

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.frmfeedbackmessage, viewGroup, false)
        // Both !! throw if the fragment was built without arguments or without a refid;
        // newInstance always supplies the refid.
        tripRefid = arguments!!.getString("paramTripRefid")!!
        if (arguments!!.containsKey("paramFeedbackTheme")) {
            // Reverses the JSON written in newInstance back into a FeedbackTheme.
            feedbackTheme = ObjectMapper().readValue(arguments!!.getString("paramFeedbackTheme"), FeedbackTheme::class.java)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (progressTag(LibR.id.tvTitle) as TextView).text = getTitle()
        (progressTag(LibR.id.llBack) as LinearLayout).setOnClickListener { view -> popBackStack() }
        // The header shows the theme's hint and is hidden when there is no theme.
        if (feedbackTheme != null) {
            (progressTag(LibR.id.tvHead) as TextView).text = feedbackTheme?.hint
        } else {
            (progressTag(LibR.id.tvHead) as TextView).visibility = View.GONE
        }
        (progressTag(LibR.id.btnSendMessage) as Button).setOnClickListener { view -> sendMessage() }
    }

    private fun sendMessage() {
        // Trimming makes a message of only spaces count as empty.
        val msgText = (progressTag(LibR.id.edtMessage) as EditText).text.toString().trim()
        if (TextUtils.isEmpty(msgText)) {
            SnackbarHelper.showErrorText(progressTag(LibR.id.edtMessage) as EditText, resources.getString(R.string.frmfeedbackmessase_error_empty_message))
            return
        }
        // The theme title goes with the message when a theme exists, otherwise null is sent.
        runTask(MessageSendTask(tripRefid, if (feedbackTheme != null) feedbackTheme!!.title else null, msgText))
    }

    /**
     * The keyboard request is posted on the edit text with a 100 ms delay, so it runs after this
     * method returns rather than inside it.
     */
    override fun onResume() {
        (progressTag(LibR.id.edtMessage) as EditText).postDelayed({ showKeyboard(progressTag(LibR.id.edtMessage) as EditText) }, 100)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(progressTag(LibR.id.edtMessage) as EditText)
    }

    fun getTitle(): String {
        return resources.getString(R.string.frmfeedbackmessage_title)
    }

    override fun onTaskFinished(resultCode: Int, task: Runnable?) {
        super.onTaskFinished(resultCode, task)
        if (task is MessageSendTask) {
            val result = task.messageResult
            if (result != null) {
                if (result.isSuccess) {
                    // Outside the two embedded feedback states, success closes the screen by a
                    // back press. Inside them the screen stays and only the refresh flag is
                    // cleared.
                    if (!(serviceLocator.appState.getState() is EmbeddedFeedbackState) && !(serviceLocator.appState.getState() is OtherEmbeddedFeedbackState)) {
                        activity!!.onBackPressed()
                    } else {
                        serviceLocator.appState.setRefreshNeeded(false)
                    }
                } else {
                    // A failed result shows its message text in a dialog.
                    DialogHelper.showMessage(activity as Context?, result.msg)
                }
            } else {
                // A null result gets a generic error snackbar anchored to the root view.
                SnackbarHelper.showErrorResId(view, R.string.app_error_common)
            }
        }
    }

    private lateinit var viewCache: HashMap<Int, View?>

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Same lookup as elsewhere: cached per id, null before the view exists, and null entries
     * retried on each call.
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
