/*
 * Holds three spelled forms of a currency noun, one for each counted form: one, few and many.
 */
package lime.taxi.currency.format;

public class ThreeFormNoun extends AbstractNoun {

    final String one;
    final String few;
    final String many;

    public ThreeFormNoun(String one, String few, String many) {
        this.one = one;
        this.few = few;
        this.many = many;
    }
}
