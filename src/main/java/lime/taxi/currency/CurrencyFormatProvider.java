/*
 * Supplies the amount formatter to use for a given currency.
 */
package lime.taxi.currency;

public interface CurrencyFormatProvider {
    AmountFormatter forCurrency(Currency currency);
}
