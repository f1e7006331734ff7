/*
 * Bottom sheet base class that gives subclasses keyboard show and hide helpers, a per-id view
 * cache and short ways to check or end the sheet's state. findView fills the cache lazily from the
 * root view, and onDestroyView empties it. findView and clearViewCache are open, so subclasses may
 * replace the lookup. closeSheet uses dismissAllowingStateLoss while dismissAfterHide uses plain
 * dismiss.
 */
package lime.taxi.key.lib.ngui

import android.content.Context
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.view.inputmethod.InputMethodManager

open class KeyboardDialogFragment: BottomSheetDialogFragment() {


  fun showKeyboard(view: View) {
    // activity!! throws when the sheet is not attached to an activity.
    val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.showSoftInput(view, 0)
    // Focus is requested after asking the input method to show, on the same view.
    view.requestFocus()
  }

  fun hideKeyboard(view: View) {
    val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
  }

  override fun onStart() {
    super.onStart()
    // The dialog is null before the sheet has a dialog, so !! throws in that case.
    dialog!!.window?.setWindowAnimations(-1)
  }


  private lateinit var viewCache: HashMap<Int, View?>

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }

  /**
   * Returns null before the view exists; an id not found is cached as null and looked up again
   * next time.
   */
  open fun findView(res: Int): View? {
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

  open fun clearViewCache() {
    if (::viewCache.isInitialized)
      viewCache.clear()
  }


  /** True once the sheet's view exists. */
  val isViewReady: Boolean
    get() = view != null

  /** Closes the sheet once the keyboard was hidden by a back press. */
  fun dismissAfterHide() {
    dismiss()
  }

  /** True while the sheet is shown (added and not being removed). */
  val isActive: Boolean
    get() = isAdded && !isRemoving

  /** Closes the sheet. */
  fun closeSheet() {
    // Unlike dismiss, this does not throw when called after the activity's state has been saved.
    dismissAllowingStateLoss()
  }
}
