/*
 * Enumerates currencies; Settings picks one by name from the app's configured currency string.
 */
package lime.taxi.currency;

/**
 * Currencies whose amounts have Russian display forms.
 */
public enum Currency {
    UNKNOWN, RUB, UAH, BYN, KZT
}
