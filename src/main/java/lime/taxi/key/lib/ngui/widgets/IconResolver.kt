/*
 * Picks a bundled drawable for a category icon name and never fails on an unfamiliar name.
 */
package lime.taxi.key.lib.ngui.widgets

import lime.taxi.key.id52.R

/**
 * Преобразовать имя иконки из апи в айдишник дравабла
 */
fun resolveIcon(iconName : String) : Int {
    // Matching is exact and case-sensitive, so a name such as "Comfort" or any unlisted name falls
    // back to R.drawable.normal.
    return when(iconName) {
        "normal" -> R.drawable.normal
        "comfort" -> R.drawable.comfort
        "business" -> R.drawable.business
        "special" -> R.drawable.special
        "group" -> R.drawable.group
        "cargo" -> R.drawable.cargo
        "manipulator" -> R.drawable.manipulator
        "priority" -> R.drawable.priority
        "minivan" -> R.drawable.minivan
        "road_assistance" -> R.drawable.road_assistance
        "delivery" -> R.drawable.delivery
        else -> R.drawable.normal
    }
}
