/*
 * A singleton SearchKind value; compared by identity in checks.
 */
package lime.taxi.key.lib.ngui.suggest

object StateSuggest : SearchKind()
