/*
 * Wrapper fragment with a blank-looking layout that shows a CommentDialog on the activity's
 * fragment manager when created and dismisses it when its own view is destroyed. The dialog
 * reports back through closeComment, which pops this fragment, and submitComment, which forwards
 * to the CommentParent. That parent must be assigned before a submit happens.
 */
package lime.taxi.key.lib.ngui.suggest.callback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.BaseFragment

class CommentFragment : BaseFragment() {
	lateinit var parent: CommentParent
	private val commentDialog = CommentDialog()

	init {
		// The dialog is linked to this fragment at construction, before it can be shown.
		commentDialog.parent = this
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		(activity!!.supportFragmentManager.findFragmentByTag("frmAddressCommentLime") as? CommentDialog)?.dismiss()
		commentDialog.show(activity!!.supportFragmentManager, "frmAddressCommentLime")
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.frmaddresscommentwrapper, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		commentDialog.dismiss()
	}

	fun submitComment() {
		parent.onCommentSubmitted()
	}

	fun closeComment() {
		popBackStack()
	}
}
