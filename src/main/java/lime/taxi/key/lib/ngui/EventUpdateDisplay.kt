/*
 * Open class holding a single read-only flag, isChoosedAddr, set on construction.
 */
package lime.taxi.key.lib.ngui

open class EventUpdateDisplay(val isChoosedAddr: Boolean)
