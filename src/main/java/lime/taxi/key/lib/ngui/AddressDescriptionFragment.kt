/*
 * Shows a dialog where the user types a label for an address, and checks that the label is not
 * empty and not already used before saving it. Empty text is rejected on the spot. Otherwise an
 * AddressListLoadTask is posted to the parent, and the host hands its result back through
 * onTaskResult, where the label is compared with every existing title. On success the label goes
 * onto the session's address source and a BackStackTag event is posted. If the dialog is destroyed
 * before a save, the parent is reset instead.
 */
package lime.taxi.key.lib.ngui

import de.greenrobot.event.EventBus
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.address.AddressHolder
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.widgets.CustomEditTextWidget
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressListLoadTask
import lime.taxi.key.lib.utils.AddressUtils

class AddressDescriptionFragment : KeyboardDialogFragment() {

    /**
     * Must be set before a save or destruction, because reading a lateinit property before it is
     * assigned throws.
     */
    lateinit var parent: BackStackFragment
    private val session = Session.getInstance()
    /**
     * Stays true until saveDescription succeeds; onDestroy reads it to decide whether to reset the
     * parent.
     */
    private var shouldRefresh = true
    /**
     * Filled in onViewCreated; saveDescription writes through it with !!, so it must be non-null
     * by the time a result arrives.
     */
    private var addressProvider: AddressSource? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frmaddressdescription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resize mode shrinks the window when the soft keyboard opens, so the dialog's content is
        // laid out above the keyboard.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        view!!.findViewById<CustomEditTextWidget>(ViewIds.edDescription)
                .keyboardParent = this
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edDescription)
                .imeOptions = EditorInfo.IME_ACTION_DONE
        // The keyboard's Done action follows the same path as the OK button, and returning true
        // consumes it.
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edDescription)
                .setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        validateAndSave()
                        return@setOnEditorActionListener true
                    }
                    false
                }
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edDescription)
                .setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // A hardware Enter press sends a down and an up event; saving only on the
                        // non-up event avoids running the check twice, while both events are
                        // consumed.
                        if (event.action != KeyEvent.ACTION_UP) validateAndSave()
                        return@setOnKeyListener true
                    }
                    false
                }
        addressProvider = session.settings.addressProvider
        view!!.findViewById<Button>(ViewIds.btnOK).setOnClickListener { validateAndSave() }
    }

    override fun onResume() {
        super.onResume()
        showKeyboard(view!!.findViewById(ViewIds.edDescription))
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(view!!.findViewById(ViewIds.edDescription))
    }

    /**
     * Trimming every char up to ' ' drops spaces and control characters, so "   " is rejected.
     * Uniqueness needs the address list, so that check continues asynchronously in onTaskResult.
     */
    private fun validateAndSave() {
        if (view!!.findViewById<CustomEditTextWidget>(ViewIds.edDescription)
                        .text.toString().trim { it <= ' ' }.isEmpty()) {
            SnackbarHelper.showErrorText(
                    view,
                    getString(R.string.frmfavoriteaddressadd_notdescr)
            )
            return
        }
        parent.post(AddressListLoadTask())
    }

    fun onTaskResult(result: Int, task: Runnable?) {
        // Results from other task types are ignored.
        if (task is AddressListLoadTask) {
            saveDescription(task.lastAddresses)
        }
    }

    private fun saveDescription(addresses: List<AddressHolder>) {
        val description = view!!.findViewById<CustomEditTextWidget>(ViewIds.edDescription).text.toString()
        // Titles that are null are skipped; the first title that isDescriptionTaken matches shows
        // an error and stops without saving. The raw, untrimmed text is what gets stored.
        for (c in addresses) {
            c.toDisplayAddress().title?.let {
                if (AddressUtils.isDescriptionTaken(description, it)) {
                    SnackbarHelper.showErrorText(
                            view,
                            getString(R.string.frmfavoriteaddressadd_notuniquedescr)
                    )
                    return
                }
            }
        }
        addressProvider!!.comment = description
        // Cleared before the event is posted so that the onDestroy that follows keeps the parent
        // instead of resetting it.
        shouldRefresh = false
        EventBus.getDefault().post(BackStackTag(parent.backStackTag))
    }

    /** Closes the dialog when its host leaves; a label not confirmed is not kept. */
    fun saveChanges() {
        if (isAdded) dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reset the parent unless the description was saved
        if (shouldRefresh) {
            // Reached when the dialog closes without a successful save, for example after
            // saveChanges dismisses it.
            parent.reset()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
