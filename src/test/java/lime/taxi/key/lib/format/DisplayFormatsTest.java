/*
 * Checks how DisplayFormats prints amounts in its one, few and many forms for several currencies,
 * with a Russian default locale set before each test and the previous one put back after, since
 * Locale.setDefault changes the whole JVM.
 */
package lime.taxi.key.lib.format;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lime.taxi.currency.Currency;

/** Amounts as the screens print them: {@code settings.getFormatters().formatter.formatOne/Few/Many(x)}. */
public class DisplayFormatsTest {
    private Locale saved;

    @Before
    public void russianDevice() {
        saved = Locale.getDefault();
        Locale.setDefault(new Locale("ru", "RU"));
    }

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void roublesInOneFewAndManyForms() {
        DisplayFormats f = new DisplayFormats(Currency.RUB);
        // formatOne prints the whole 150 without decimals, then a no-break space and the short
        // word; formatFew uses a comma decimal and the one-letter sign; formatMany prints only the
        // number, dropping the zero of 99.0.
        assertEquals("150\u00A0руб", f.formatter.formatOne(150));
        assertEquals("12,5\u00A0Р", f.formatter.formatFew(12.5));
        assertEquals("99", f.formatter.formatMany(99.0));
    }

    @Test
    public void belarusianRoublesKeepTwoDecimalsAndUnknownCurrencyIsBare() {
        assertEquals("12,00\u00A0руб", new DisplayFormats(Currency.BYN).formatter.formatOne(12));
        assertEquals("7,25", new DisplayFormats(Currency.UNKNOWN).formatter.formatOne(7.25));
        assertEquals("7,25", new DisplayFormats(null).formatter.formatOne(7.25));
        assertEquals("300\u00A0тг", new DisplayFormats(Currency.KZT).formatter.formatOne(300));
    }

    @Test
    public void anyDeviceLanguageFallsBackToRussianForms() {
        Locale.setDefault(Locale.GERMANY);
        assertEquals("5\u00A0грн", new DisplayFormats(Currency.UAH).formatter.formatOne(5));
    }
}
