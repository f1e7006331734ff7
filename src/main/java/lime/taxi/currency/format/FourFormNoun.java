/*
 * Holds four spelled forms of a currency noun: the three counted forms plus one further form.
 */
package lime.taxi.currency.format;

public class FourFormNoun extends AbstractNoun {

    final String one;
    final String few;
    final String many;
    final String other;

    public FourFormNoun(String one, String few, String many, String other) {
        this.one = one;
        this.few = few;
        this.many = many;
        this.other = other;
    }
}
