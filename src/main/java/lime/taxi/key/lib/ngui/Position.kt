/*
 * Holds a single integer position, fixed at construction.
 */
package lime.taxi.key.lib.ngui

class Position(val position: Int)
