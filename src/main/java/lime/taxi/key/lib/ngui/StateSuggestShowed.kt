/*
 * Holds a single read-only position, given when the instance is created.
 */
package lime.taxi.key.lib.ngui

class StateSuggestShowed(val position: Int)
