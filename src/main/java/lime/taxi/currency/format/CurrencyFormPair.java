/*
 * Holds a currency's main unit noun and a second noun, which may be null.
 */
package lime.taxi.currency.format;

public class CurrencyFormPair {
    private final Noun first;
    private final Noun second;

    public CurrencyFormPair(Noun first, Noun second) {
        this.first = first;
        this.second = second;
    }
}
