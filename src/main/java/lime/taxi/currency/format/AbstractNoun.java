package lime.taxi.currency.format;

/**
 * Base of the nouns with a fixed number of counting forms.
 */
public abstract class AbstractNoun implements Noun {
}
