package lime.taxi.key.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.yandex.metrica.MetricaEventHandler;

/**
 * Handles install-referrer broadcasts. If the referrer string carries a taxipromo value, it is
 * saved as the user's promo code. The same intent is then always passed on to the AppMetrica
 * handler, whether or not a code was found.
 */
public class ReferrerPromoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        handlePromoCode(intent);
        forwardToMetrica(context, intent);
    }

    private void handlePromoCode(Intent intent) {
        String promoCode = getReferrerPromo(intent);
        // Null or empty results are ignored, so an earlier saved code is never overwritten by a
        // blank one.
        if (!TextUtils.isEmpty(promoCode)) {
            Log.w("PROMO", "Referrer Promo is: " + promoCode);
            Session.getInstance().getSettings().setPromoCode(promoCode);
        }

    }

    private String getReferrerPromo(Intent intent) {
        if (intent == null) return null;
        final String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) return null;
        // The fixed prefix turns the raw referrer into a URL query so Uri can split it, e.g.
        // "utm_source=a&taxipromo=ABC" yields "ABC". It returns null if the key is absent.
        final Uri uri = Uri.parse("http://aaa.xxx/?" + referrer);
        return uri.getQueryParameter("taxipromo");
    }

    private void forwardToMetrica(Context context, Intent intent) {
        // A new handler is created for each broadcast and is given the original context and intent
        // unchanged.
        final MetricaEventHandler metricaEventHandler = new MetricaEventHandler();
        metricaEventHandler.onReceive(context, intent);
    }
}
