/*
 * Open base type carrying a single flag, isChoosedAddr, fixed at construction.
 */
package lime.taxi.key.lib.ngui

open class AddressChoiceHolder (val isChoosedAddr: Boolean);
