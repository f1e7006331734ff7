/*
 * An activity that shows a pushed message from its intent extras. A payloadtype that is missing,
 * empty or "0" shows the title and body as text. Type 2 loads payload as a URL in the web view,
 * and type 1 loads it as page data. The session connection is then started.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.Session;

public class frmFcmMessage extends Activity {

    LinearLayout textLayout;
    TextView titleView;
    TextView bodyView;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frmfcmmessage);

        textLayout = (LinearLayout) findViewById(R.id.llText);
        titleView = (TextView) findViewById(R.id.tvTitle);
        bodyView = (TextView) findViewById(R.id.tvBody);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString("title");
            String body = bundle.getString("body");
            String payload = bundle.getString("payload");
            String payloadtype = bundle.getString("payloadtype");

            // Any value outside these three goes to the web branch, where a non-numeric type makes
            // parseInt throw, and numbers other than 1 or 2 leave an empty web view.
            if (payloadtype == null || "".equals(payloadtype) || String.valueOf(0).equals(payloadtype)) {
                textLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                titleView.setText(title);
                bodyView.setText(body);
            } else {

                textLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // payload type 2 is a URL, 1 is base64-encoded HTML
                if (Integer.parseInt(payloadtype)== 2)
                    webView.loadUrl(payload);
                if (Integer.parseInt(payloadtype)== 1)
                    webView.loadData(payload,"text/html; charset=utf-8", "base64");
            }
        }

        // Runs on every creation, even when there are no extras.
        Session.getInstance().getConnection().connect();
    }

    /**
     * Takes a View so that it fits the click-handler signature; it only closes the activity.
     */
    public void onClickBtnCansel(View view) {
        finish();
    }
}
