/*
 * Renders an amount as text through three separately chosen formatting variants.
 */
package lime.taxi.currency;

public interface AmountFormatter {
    String formatOne(Object amount);

    String formatMany(Object amount);

    String formatFew(Object amount);
}
