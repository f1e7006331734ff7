/*
 * Wraps one private string, which no member of the class reads.
 */
package lime.taxi.key.lib.ngui

class BackStackTag(private val backStackTag: String)
