package lime.taxi.key.lib.ngui.utils.debounce

import android.view.View

private fun debounce(function: (View?) -> Unit): View.OnClickListener = OnClickListenerDebounce(function)

/**
 * The clicked view is not passed to click. Calling this again installs a fresh listener, which
 * starts with clicks enabled.
 */
fun View.setDebouncedClickListener(click: () -> Unit) {
  setOnClickListener(debounce { _: View? -> click() })
}
