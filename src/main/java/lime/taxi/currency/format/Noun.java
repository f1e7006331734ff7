package lime.taxi.currency.format;

/**
 * A currency unit's word forms.
 */
public interface Noun {
}
