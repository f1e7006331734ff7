/*
 * Confirms one chosen vehicle before an order is created for it. newInstance serializes the
 * AutoInfo to JSON under the "autoinfo" argument, onCreateView parses it back, and onViewCreated
 * fills the views and queues the vehicle image load. Confirming sets the target vehicle on the
 * order being composed and runs CreateOrderTask. onTaskFinished then reads the check-order
 * response: an empty error list shows a dialog that pops back to backStackName, code "04" opens a
 * cost-change dialog that stores the cost and resubmits, and other errors are shown. refreshImage
 * and imageShown move the image from serviceLocator.autoImages into the view.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.content.DialogInterface
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.OnClick

import com.fasterxml.jackson.databind.ObjectMapper

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.CreateOrderTask
import lime.taxi.key.lib.service.task.ImageLoadTask
import lime.taxi.key.lib.utils.AppLogger
import lime.taxi.key.lib.utils.ImageView16_9
import lime.taxi.taxiclient.webAPIv2.AutoInfo

class frmSearchingForAutoChooseConfirm : BaseFragment() {

    /**
     * Stays null if the argument is absent or parsing fails; later code dereferences it with !!,
     * so a valid argument is a precondition.
     */
    private var autoInfo: AutoInfo? = null

    @Suppress("unused")
    @OnClick(R.id.btnConfirm)
    fun onConfirmClick(view: View) {
        val data = serviceLocator.appState.COMPOSINGORDER.composingOrderData
        // The order being composed in app state is reused, and only the target vehicle id changes
        // before it is submitted.
        data.toAutoId = autoInfo!!.idx
        // The result is handled in onTaskFinished.
        runTaskWithMessage(CreateOrderTask(data), getString(R.string.autoconfirm_progress))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frmautochooseconfirm, container, false)
        ButterKnife.bind(this, v)
        // The key matches what newInstance writes; newInstance always sets a bundle, so arguments
        // is non-null for fragments created that way.
        val jsinfo = arguments!!.getString("autoinfo")
        if (jsinfo != null)
            try {
                autoInfo = ObjectMapper().readValue(jsinfo, AutoInfo::class.java)
            } catch (e: Exception) {
                logger.error("error parsing json", e)
            }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val idx = autoInfo!!.idx

        val image = view!!.findViewById<ImageView16_9>(ViewIds.ivOrder)
        // When this task finishes, onTaskFinished calls refreshImage to put the loaded picture
        // into the view.
        enqueueTask(ImageLoadTask(idx, image, 2))

        AutoInfoFormatter.bindAutoInfo(autoInfo, view)

        val liTime = view!!.findViewById<View>(ViewIds.liTime)
        // The time row is hidden here and only the distance is shown.
        liTime.visibility = View.GONE

        val tvDistance = view!!.findViewById<TextView>(ViewIds.tvDistance)

        tvDistance.text = getString(R.string.autoconfirm_distance_tmpl,
                autoInfo!!.distance)
        // Shows an image that is already cached, if there is one, before the queued load
        // completes.
        refreshImage()


        val tvTitle = view!!.findViewById<TextView>(ViewIds.tvTitle)
        tvTitle.text = title

        val llBack = view!!.findViewById<LinearLayout>(ViewIds.llBack)
        llBack.setOnClickListener { this.popBackStack() }
    }

    /**
     * Becomes true once a bitmap is found; after that, later refreshes no longer set the image
     * again.
     */
    private var imageShown: Boolean = false

    public override fun onTaskFinished(id: Int, task: Runnable) {
        if (task is ImageLoadTask) {
            refreshImage()
        }
        if (task is CreateOrderTask) {
            val res = task.createOrderResult
            // A null result or a missing check-order response gets no feedback beyond the base
            // handling.
            if (res != null && res.respCheckOrder != null) {
                val checkOrder = res.respCheckOrder
                // An empty error list shows the rejection dialog, whose OK pops every back-stack
                // entry up to and including backStackName.
                if (checkOrder.responseErrorInfoList.isEmpty()) {
                    AlertDialog.Builder(activity!!)
                            .setTitle(R.string.autoconfirm_rejectbyauto_title)
                            .setMessage(R.string.autoconfirm_rejectbyauto_desc)
                            .setPositiveButton(R.string.app_ok) { dialog, which ->
                                fragmentManager!!.popBackStack(backStackName,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            }
                            .show()

                } else {
                    val error = checkOrder.responseErrorInfoList.first()
                    // Only the first error is examined; code "04" opens the cost-change
                    // confirmation instead of a generic error dialog.
                    if (error.code == "04") {
                        showCostConfirm()
                    } else {
                        DialogHelper.showErrorDialog(activity,
                                error.title, error.message)
                    }

                }
            }
        }

        // The base class handles the task after this screen's own handling.
        super.onTaskFinished(id, task)
    }

    private fun showCostConfirm() {
        val composing = serviceLocator.appState.COMPOSINGORDER.composingOrderData
        // Returns without a dialog when there is no last-shown cost. Otherwise p.first is the cost
        // to record and p.second is passed to the dialog.
        val p = composing.getLastShowedCostData(requireContext(), formatters.formatter)
                ?: return

        DialogHelper.showCostChangeDialog(requireContext(), composing, p.second,
                DialogInterface.OnClickListener { dialog, which ->
                    composing.setLastShowedCost(p.first.toDouble())
                    // Accepting stores the new cost and resubmits the same order through
                    // onConfirmClick, which ignores its view argument.
                    onConfirmClick(view!!.findViewById<ScrollView>(ViewIds.svContainer))
                })
    }

    private fun refreshImage() {
        // The bitmap is looked up by the vehicle's idx in serviceLocator.autoImages.
        var bitmap = Session.decodeBitmap(serviceLocator.autoImages[autoInfo!!.idx])
        if (bitmap == null) {
            bitmap = Session.decodeBitmap(serviceLocator.autoImages[autoInfo!!.idx])
            if (bitmap != null) {
                val image = view!!.findViewById<ImageView16_9>(ViewIds.ivOrder)
                image.setImageBitmap(bitmap)
            }
        } else {
            if (!imageShown) {
                val image = view!!.findViewById<ImageView16_9>(ViewIds.ivOrder)
                image.setImageBitmap(bitmap)
            }
            imageShown = true
        }
    }

    val title: String
        get() = getString(R.string.frmsearchingforautochooseconfirm_title)

    companion object Factory {
        @JvmField
        var backStackName = "choosestack"

        @JvmStatic
        fun newInstance(info: AutoInfo?): frmSearchingForAutoChooseConfirm {
            // A null info yields an empty bundle, so autoInfo stays null in onCreateView.
            val bundle = Bundle()
            if (info != null) {
                var jsinfo: String? = null
                val mapper = ObjectMapper()
                try {
                    jsinfo = mapper.writeValueAsString(info)
                } catch (e: Exception) {
                    AppLogger.getInstance().error("error searialization to json", e)
                }

                // If serialization fails, a null string is stored, and onCreateView then skips
                // parsing.
                bundle.putString("autoinfo", jsinfo)
            }
            val m = frmSearchingForAutoChooseConfirm()
            m.arguments = bundle
            return m
        }
    }

}
