/*
 * Wraps a menu item click callback in a debounced listener.
 */
package lime.taxi.key.lib.ngui.utils.debounce

import android.view.MenuItem

fun debounce(
  click: (item: MenuItem?) -> Unit,
): MenuItem.OnMenuItemClickListener = MenuItemClickListenerDebounce(click)
