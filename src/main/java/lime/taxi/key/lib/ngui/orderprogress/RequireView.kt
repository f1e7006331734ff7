package lime.taxi.key.lib.ngui.orderprogress

import android.support.v4.app.Fragment
import android.view.View

/**
 * Fragment.requireView() of the newer fragment library, which support 28 lacks: the fragment's view,
 * or IllegalStateException when it has none.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
