/*
 * Builds the display formats for one currency. These are a locale percent format, a fixed
 * date-time pattern, an elapsed-time clock, and the amount formatter chosen by the default
 * locale's language.
 */
package lime.taxi.key.lib.format;

import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import lime.taxi.currency.AmountFormatter;
import lime.taxi.currency.Currency;
import lime.taxi.currency.LocaleCurrencyProvider;

public class DisplayFormats {
    public final Format percentFormat;
    public final Format dateFormat;
    public final Format timeFormat;
    public final AmountFormatter formatter;

    public DisplayFormats(Currency currency) {
        percentFormat = NumberFormat.getPercentInstance();
        dateFormat = new SimpleDateFormat("d MMM yyyyг. HH:mm");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        // GMT makes a millisecond count render as elapsed time: for example, 3723000 becomes
        // "01:02:03".
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        this.timeFormat = timeFormat;
        formatter = LocaleCurrencyProvider.getDefault().forCurrency(currency);
    }

}
