/*
 * Extends the map fragment for order screens. It listens for an "AutoImageLoaded" broadcast,
 * forwards service events to handleServiceEvent, and runs a cancel-order task after the user
 * confirms a dialog. The task's result is shown as a snackbar on success or as an error dialog on
 * failure. It keeps its own view cache by overriding progressTag and clearViewCache, so lookups
 * made through these calls never fill the base class's cache.
 */
package lime.taxi.key.lib.ngui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView

import java.util.HashMap

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.service.state.ServiceEvents
import lime.taxi.key.lib.service.task.CancelOrderTask

public abstract class OrderScreenBase : MapFragmentBase() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unregistered in onDestroy, and the two calls must stay paired.
        broadcastManager.registerReceiver(receiver, IntentFilter("AutoImageLoaded"))
        // These views come from mapHolder, which super.onViewCreated has already set.
        ivRing = mapHolder.zoomInImage
        fbAlignMap = mapHolder.actionButton
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // onFinished runs only when the screen is resumed at the time of the broadcast.
            if (this@OrderScreenBase.isResumed) {
                onFinished()
            }
        }
    }
    protected open fun onFinished() {

    }


/**
 * The event itself is not passed on, so every ServiceEvent triggers the same handler.
 */
open fun onEventMainThread(event: ServiceEvents.ServiceEvent) {
    handleServiceEvent()
}

protected abstract fun handleServiceEvent()

lateinit  var ivRing: ImageView
private var viewCache10: HashMap<Int, View>? = null
lateinit var fbAlignMap: FloatingActionButton
override fun onTaskFinished(taskID: Int, task: Runnable) {
    if (task is CancelOrderTask) {
        if (task.success) {
            SnackbarHelper.showResId(view, R.string.order_canceled)
        } else {
            DialogHelper.showMessageRes(activity, R.string.app_error_common)
        }
    }
    // Other task types go straight to the base handling.
    super.onTaskFinished(taskID, task)
}

private var cancelDialog: AlertDialog? = null

open fun showCancelDialog() {
    // The dialog is kept in a field so that onDestroy can dismiss it. activity!! throws when the
    // fragment is detached.
    cancelDialog = AlertDialog.Builder(activity!!)
            .setTitle(R.string.cancel_confirm_title)
            .setMessage(R.string.cancel_confirm_descr)
            .setPositiveButton(R.string.cancel_confirm_yes, { _, _ ->
                scheduleCancel()
            })
            .setNegativeButton(R.string.cancel_confirm_no, null)
            .show()
}

/**
 * Confirming the dialog only schedules the task, and its outcome is reported later through
 * onTaskFinished.
 */
protected open fun scheduleCancel() {
    runTask(CancelOrderTask())
}

override fun onDestroy() {
    // Dismissing the dialog here keeps it from outliving the fragment.
    if (cancelDialog != null) cancelDialog!!.dismiss()
    broadcastManager.unregisterReceiver(receiver)
    super.onDestroy()
}

override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
}

override fun progressTag(i: Int): View? {
    var cache = viewCache10;
    if (cache == null) {
        cache = HashMap()
        viewCache10 = cache
    }
    var v = cache.get(i)
    if (v == null) {
        val rootView = view ?: return null
        v = rootView.findViewById(i)
        cache.put(i, v)
    }
    return v
}

override fun clearViewCache() {
    viewCache10?.clear()
}

}
