package lime.taxi.key.lib.ngui.utils.debounce

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Implementation of [View.OnClickListener] that supports debounce for clicks.
 *
 * @param click Callback to be invoked when the [View] is clicked.
 */
class OnClickListenerDebounce(
  click: (view: View?) -> Unit,
) : View.OnClickListener {

  private val clickAction = click

  private var canClick = true

  private val handler = Handler(Looper.getMainLooper())
  private val delayMillis = 500L

  private fun enableClicks() {
    canClick = true
  }

  /**
   * Invoked when the view has been clicked. It ensures that calling [handleClick] may execute
   * [clickAction] only once every [delayMillis].
   */
  fun handleClick(view: View?) {
    if (canClick) {
      // Blocks clicks before clickAction runs, so a click fired from inside clickAction is
      // ignored.
      canClick = false
      // Clicks are re-enabled 500 ms after the accepted click, whatever happens in between.
      handler.postDelayed(::enableClicks, delayMillis)

      clickAction(view)
    }
  }

  override fun onClick(v: View?) {
    handleClick(v)
  }
}
