package lime.taxi.key.lib.ngui.utils.debounce

import android.os.Handler
import android.os.Looper
import android.view.MenuItem

/**
 * Implementation of [MenuItem.OnMenuItemClickListener] that supports debounce for clicks.
 *
 * @param click Callback to be invoked when the menu item is clicked.
 */
class MenuItemClickListenerDebounce(
  click: (item: MenuItem?) -> Unit,
) : MenuItem.OnMenuItemClickListener {

  private val clickAction = click

  private var canClick = true

  private val handler = Handler(Looper.getMainLooper())
  private val delayMillis = 500L

  private fun enableClicks() {
    canClick = true
  }

  /**
   * Invoked when the menu item has been clicked. It ensures that calling [handleClick] may execute
   * [clickAction] only once every [delayMillis].
   */
  fun handleClick(item: MenuItem?) {
    // The flag is cleared before clickAction runs, so a click that arrives while clickAction is
    // still running is dropped too.
    if (canClick) {
      canClick = false
      // Runs on the main looper, so clicks come back 500 ms after the accepted click, not after
      // the last dropped one.
      handler.postDelayed(::enableClicks, delayMillis)

      clickAction(item)
    }
  }

  override fun onMenuItemClick(item: MenuItem): Boolean {
    handleClick(item)
    // Returns true even for a dropped click, so the click is always treated as handled.
    return true
  }
}
