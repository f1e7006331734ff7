/*
 * Host fragment for a suggestion flow: it reads SuggestParams from its arguments, asks the address
 * provider to build a bottom suggestion sheet for the given search mode, and shows that sheet
 * straight away in onCreate. The sheet then calls back into this fragment to open or replace
 * fragments, queue tasks, hide the keyboard and pop the back stack. Finished tasks go back to the
 * sheet. Instances need the "params" argument, which newInstance supplies, or onCreate throws.
 */
package lime.taxi.key.lib.ngui.suggest

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.io.Serializable
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.BaseFragment
import lime.taxi.key.lib.ngui.OrderAddressFragment
import lime.taxi.key.lib.ngui.OrderMainFragment
import lime.taxi.key.lib.ngui.frmFavoriteAddress

class SuggestFragment2 : BaseFragment() {

	data class SuggestParams(
		val backStackTag: String,
		val searchMode: SearchMode,
		val isNeedGoToFrmFromTag: Boolean
	) : Serializable {

		override fun toString(): String {
			return "frmSuggestParams(backStackTag=$backStackTag, searchMode=$searchMode, isNeedGoToFrmFromTag=$isNeedGoToFrmFromTag)"
		}
	}

	lateinit var backStackTag: String
	lateinit var searchMode: SearchMode
	var needGoToFrmFromTag = true
	private lateinit var bottomSuggestFragment: SuggestFragment

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Without arguments carrying "params" the fragment can't know its mode, so creation fails
		// with IllegalStateException.
		if (arguments == null || !(arguments as Bundle).containsKey("params")) {
			throw IllegalStateException("params not found")
		}

		val params = arguments!!.get("params") as SuggestParams
		backStackTag = params.backStackTag
		searchMode = params.searchMode
		needGoToFrmFromTag = params.isNeedGoToFrmFromTag

		// The sheet is shown on the activity's fragment manager, not a child manager, so it is not
		// nested inside this fragment's blank view.
		val b = serviceLocator.settings.addressProvider.createRequest(this, searchMode)
		b.show(activity!!.supportFragmentManager, "frmFromPreBottom")
		bottomSuggestFragment = b
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.frmblank, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// bottomSuggestFragment is lateinit and assigned in onCreate, which runs before any view
		// is destroyed. Only a sheet reporting isFinal is told to finish its search.
		if (bottomSuggestFragment.isFinal) {
			bottomSuggestFragment.finishSearch()
		}
	}

	fun openFragment(f: Fragment) {
		// These static keep flags are set on the order screens before adding f.
		OrderAddressFragment.setKeepSelection(true)
		OrderMainFragment.setKeepState(true)
		frmFavoriteAddress.keepState = true
		addFragment(f)
	}

	fun openFragmentWithTag(f: Fragment, tag: String, ignoreOrderKeepState: Boolean) {
		addFragmentWithTag(f, tag, ignoreOrderKeepState)
	}

	fun replaceFragment(f: Fragment) {
		addFragmentDefault(f)
	}

	fun postTask(task: Runnable): Int {
		return enqueueTask(task)
	}

	fun onViewReady(v: View) {
		hideKeyboard(v)
	}

	fun getAvailableHeight(): Int {
		// Measured height is 0 until layout has run. Example: content measured at 1800 px with a
		// 60 px status bar gives 1740.
		return view!!.findViewById<LinearLayout>(ViewIds.content).measuredHeight - serviceLocator.statusBarHeight
	}

	/** True when this flow's entry has already left the back stack (being popped or gone), so the sheet must not pop again. */
	val isBackStackEmpty: Boolean
		get() = isRemoving || !isAdded

	fun resetViews() {
		popBackStack()
	}

	override fun onTaskFinished(taskId: Int, task: Runnable) {
		// The sheet sees the finished task before the base class handles it.
		bottomSuggestFragment.runOrDeferTask(taskId, task)
		super.onTaskFinished(taskId, task)
	}

	companion object Factory {

		/**
		 * Wraps params as a Serializable under "params", the key onCreate reads back.
		 */
		fun newInstance(params: SuggestParams): SuggestFragment2 {
			val args = Bundle()
			args.putSerializable("params", params)
			val fragment = SuggestFragment2()
			fragment.arguments = args
			return fragment
		}
	}
}
