/*
 * Keyboard dialog for entering an address comment, owned by the CommentFragment assigned to parent
 * before it is shown. On view creation it wires three submit paths (IME Done, the hardware Enter
 * key and the OK button) to submit, and chooses the info text from the type of the session address
 * provider's current address. submit trims the text. An empty comment is accepted only for a
 * CustomMapAddress, which is marked with skipComment; any other address gets a snackbar asking for
 * one. saveAndClose stores the comment on the provider and notifies the parent, and if the view is
 * destroyed without a save, the parent is still asked to close.
 */
package lime.taxi.key.lib.ngui.suggest.callback

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.KeyboardDialogFragment
import lime.taxi.key.lib.ngui.address.CityAddress
import lime.taxi.key.lib.ngui.address.CustomMapAddress
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.widgets.CustomEditTextWidget
import lime.taxi.key.lib.service.Session

class CommentDialog : KeyboardDialogFragment() {
	lateinit var parent: CommentFragment
	private lateinit var addressProvider: AddressSource
	/**
	 * Stays true unless a save happens, so destroying the view without submitting still pops the
	 * parent's back-stack entry.
	 */
	private var closeOnStop = true

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.frmaddresscomment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		if (dialog != null) {
			if (dialog!!.window != null) {
				dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
			}
		}

		(view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget)
			.keyboardParent = this

		(view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget)
			.imeOptions = EditorInfo.IME_ACTION_DONE

		(view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget)
			.setOnEditorActionListener(object : TextView.OnEditorActionListener {
				override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						submit()
						return true
					}
					return false
				}
			})

		(view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget)
			.setOnKeyListener(object: View.OnKeyListener {
				override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// Enter is consumed on both down and up so it never inserts a newline.
						// Submit runs only for non-up events, including a null event, so one press
						// submits once.
						if (event?.action != KeyEvent.ACTION_UP) {
							submit()
						}
						return true
					}
					return false
				}
			})

		addressProvider = Session.getInstance().settings.addressProvider
		if (addressProvider.address is CityAddress) {
			(view!!.findViewById<View>(ViewIds.tvInfo) as TextView).setText(R.string.frmaddresscomment_descr_city)
		}

		// If the address is neither type, tvInfo keeps the text from the layout.
		if (addressProvider.address is CustomMapAddress) {
			(view!!.findViewById<View>(ViewIds.tvInfo) as TextView).setText(R.string.frmaddresscomment_descr_map_adr)
		}

		(view!!.findViewById<View>(ViewIds.btnOK) as Button).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				submit()
			}
		})
	}

	override fun onResume() {
		super.onResume()
		// The keyboard is shown on resume and hidden on pause, which ties it to the dialog being
		// in the foreground.
		showKeyboard((view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget))
	}

	override fun onPause() {
		super.onPause()
		hideKeyboard((view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget))
	}

	fun submit() {
		// Trimming every char up to ' ' strips control characters as well as spaces. A comment of
		// only whitespace counts as empty.
		val l = (view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget).text.toString().trim { it <= ' ' }
		if (TextUtils.isEmpty(l)) {
			if (addressProvider.address is CustomMapAddress) {
				(addressProvider.address as CustomMapAddress).skipComment = true
				saveAndClose()
			} else {
				SnackbarHelper.showResId(view, R.string.addr_need_comment)
			}
		} else {
			saveAndClose()
		}
	}

	private fun saveAndClose() {
		// Cleared before closing so that onDestroyView, which may follow the pop, does not call
		// closeComment a second time.
		closeOnStop = false
		parent.closeComment()
		val comment = (view!!.findViewById<View>(ViewIds.edComment) as CustomEditTextWidget)
			.text.toString().trim { it <= ' ' }

		(addressProvider).withComment(comment)
		parent.submitComment()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		if (closeOnStop) {
			parent.closeComment()
		}
	}
}
