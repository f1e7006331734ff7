/*
 * Maps a language code to a currency format provider, building each provider only on its first
 * request and reusing it afterwards. Lookups go through a static table keyed by language. A
 * language missing from the table gets the Russian provider and a logged warning.
 */
package lime.taxi.currency;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import lime.taxi.currency.format.RussianCurrencyFormats;

public class LocaleCurrencyProvider {

    private static Logger logger = Logger.getLogger(LocaleCurrencyProvider.class.getName());

    /**
     * With "ru" as the only key, every lookup ends at the same provider instance once it has been
     * created.
     */
    @SuppressWarnings("serial")
    private static Map<String, LazyValue<CurrencyFormatProvider>> providers = new HashMap<String, LazyValue<CurrencyFormatProvider>>() {
        {
            put("ru", new LazyValue<CurrencyFormatProvider>() {
                @Override
                protected CurrencyFormatProvider create() {
                    return new RussianCurrencyFormats();
                }
            });
        }
    };

    public static CurrencyFormatProvider getDefault() {
        return forLanguage(Locale.getDefault().getLanguage());
    }

    public static CurrencyFormatProvider forLanguage(String language) {
        LazyValue<CurrencyFormatProvider> lazyProvider = providers.get(language);
        if (lazyProvider != null) {
            return lazyProvider.get();
        }
        logger.warning("language " + language + " not found. Falling back to Russian");
        return providers.get("ru").get();
    }

    /**
     * Caches the result of create on the first get; if create returns null, the next get calls it
     * again.
     */
    abstract static class LazyValue<T> {
        T value;

        public T get() {
            if (this.value == null) {
                value = this.create();
            }
            return value;
        }

        protected abstract T create();
    }
}
