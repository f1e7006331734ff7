/*
 * Supplies Russian-language amount formatters for a fixed set of currencies. Each currency gets
 * one CurrencyFormatter built from three MessageFormat patterns. A map finds the formatter by
 * currency and falls back to a bare-number formatter for anything unmapped. Because
 * LocaleCurrencyProvider caches this provider, its formatters are shared by every caller that
 * reaches it.
 */
package lime.taxi.currency.format;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import lime.taxi.currency.AmountFormatter;
import lime.taxi.currency.Currency;
import lime.taxi.currency.CurrencyFormatProvider;

public class RussianCurrencyFormats implements CurrencyFormatProvider {

    private Noun emptyFormat = new ThreeFormNoun("", "", "");
    private Noun rubFormat = new ThreeFormNoun("рубль", "рубля", "рублей");
    private Noun hryvniaFormat = new FourFormNoun("гривна", "гривны", "гривен", "гривну");
    private Noun kopeckFormat = new FourFormNoun("копейка", "копейки", "копеек", "копейку");
    private Noun tengeFormat = new ThreeFormNoun("тенге", "тенге", "тенге");

    /**
     * Used for Currency.UNKNOWN and for any unmapped currency: all three patterns print the bare
     * number, so 12.5 prints as "12.5", with the decimal separator taken from the default locale.
     */
    private CurrencyFormatter unknownCurrencyFormat = new CurrencyFormatter(
            new CurrencyFormPair(emptyFormat, null),
            new MessageFormat("{0,number,0.##}"), new MessageFormat("{0,number,0.##}"), new MessageFormat("{0,number,0.##}")
    );

    /**
     * The one pattern appends a word abbreviation, the few pattern a one-character symbol and the
     * many pattern nothing. A non-breaking space joins the unit so it never wraps apart from the
     * number. With 0.##, 150 prints "150" and 150.456 rounds to "150.46".
     */
    private CurrencyFormatter rubCurrencyFormat = new CurrencyFormatter(
            new CurrencyFormPair(rubFormat, kopeckFormat),
            new MessageFormat("{0,number,0.##}\u00A0руб"), new MessageFormat("{0,number,0.##}\u00A0\u0420"), new MessageFormat("{0,number,0.##}")
    );

    private CurrencyFormatter hryvniaCurrencyFormat = new CurrencyFormatter(
            new CurrencyFormPair(hryvniaFormat, kopeckFormat),
            new MessageFormat("{0,number,0.##}\u00A0грн"), new MessageFormat("{0,number,0.##}\u00A0₴"), new MessageFormat("{0,number,0.##}")
    );

    /**
     * Unlike the other currencies, 0.00 always prints two decimals, so 150 becomes "150.00".
     */
    private CurrencyFormatter bynCurrencyFormat = new CurrencyFormatter(
            new CurrencyFormPair(rubFormat, kopeckFormat),
            new MessageFormat("{0,number,0.00}\u00A0руб"), new MessageFormat("{0,number,0.00}\u00A0\u0420"), new MessageFormat("{0,number,0.00}")
    );

    private CurrencyFormatter tengeCurrencyFormat = new CurrencyFormatter(
            new CurrencyFormPair(tengeFormat, null),
            new MessageFormat("{0,number,0.##}\u00A0тг"), new MessageFormat("{0,number,0.##}\u00A0\u0422"), new MessageFormat("{0,number,0.##}")
    );

    @SuppressWarnings("serial")
    Map<Currency, CurrencyFormatter> formatsByCurrency = new HashMap<Currency, CurrencyFormatter>() {
        {
            put(Currency.UNKNOWN, unknownCurrencyFormat);
            put(Currency.RUB, rubCurrencyFormat);
            put(Currency.UAH, hryvniaCurrencyFormat);
            put(Currency.BYN, bynCurrencyFormat);
            put(Currency.KZT, tengeCurrencyFormat);
        }
    };

    /**
     * A null or unmapped currency gets the bare-number formatter instead of null, so callers need
     * no null check.
     */
    @Override
    public AmountFormatter forCurrency(Currency currency) {
        CurrencyFormatter format = formatsByCurrency.get(currency);
        if (format == null) {
            return unknownCurrencyFormat;
        }
        return format;
    }

    static class CurrencyFormatter implements AmountFormatter {
        public final CurrencyFormPair pluralRule;
        public final MessageFormat oneFormat;
        public final MessageFormat fewFormat;
        public final MessageFormat manyFormat;

        CurrencyFormatter(CurrencyFormPair pluralRule, MessageFormat oneFormat, MessageFormat fewFormat, MessageFormat manyFormat) {
            this.pluralRule = pluralRule;
            this.oneFormat = oneFormat;
            this.fewFormat = fewFormat;
            this.manyFormat = manyFormat;
        }

        /**
         * Wraps the amount as argument 0. A value the number format cannot handle, such as a
         * String, makes MessageFormat throw IllegalArgumentException.
         */
        @Override
        public String formatOne(Object amount) {
            return oneFormat.format(new Object[]{amount});
        }

        @Override
        public String formatFew(Object amount) {
            return fewFormat.format(new Object[]{amount});
        }

        @Override
        public String formatMany(Object amount) {
            return manyFormat.format(new Object[]{amount});
        }
    }
}
