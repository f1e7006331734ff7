/*
 * Base for screens that show a payment page: it inflates the frmregistercard layout, keeps one
 * WebView for the life of the retained fragment, and moves it into each newly inflated container.
 * Page progress drives the shared progress dialog under id -2. Every navigation passes through
 * handleUrl, which ends the flow by calling the subclass's loadCards or showError. postForm loads
 * a self-submitting HTML form so that a POST request can be sent inside the WebView.
 */
package lime.taxi.key.lib.ngui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import lime.taxi.key.id52.R;

/**
 * Общий базовый класс для наследников, в которых
 * содержится webView с платежной (?) формой.
 */

public abstract class WebViewFragment
        extends BaseFragment {

    /**
     * Created once per instance; with setRetainInstance it survives both view and activity
     * recreation and keeps the loaded page.
     */
    WebView webView = null;

    FrameLayout webContainer;

    Handler handler = new Handler();

    protected abstract void loadCards();

    protected abstract void showError();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.frmregistercard, container, false);

        TextView tvTitle = (TextView) result.findViewById(R.id.tvTitle);
        LinearLayout llBack = (LinearLayout) result.findViewById(R.id.llBack);

        tvTitle.setText(getTitle());
        llBack.setOnClickListener(view -> popBackStack());

        webContainer = (FrameLayout) result.findViewById(R.id.flWebContainer);

        // JavaScript is enabled because the form built by postForm submits itself from its onload
        // handler.
        if(webView == null) {
            webView = new WebView(getActivity());

            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            webView.setWebViewClient(webViewClient);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {

                    // This guard keeps dialog transactions from running while the fragment is
                    // stopped.
                    if(!isStarted()) return;

                    // -2 is the progress id reserved for page loading
                    if (progress < 100) {
                        showProgress(-2, null);
                    }

                    if (progress == 100) {
                        dismissProgress(-2);
                    }
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(false);
            webSettings.setJavaScriptEnabled(true);

        }

        // Back from the back stack the view is made again without a detach: the kept WebView leaves its old container first.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webContainer.addView(webView);

        return result;
    }

    protected String getTitle() {
        return getString(R.string.config_app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retains the instance across activity recreation, and with it the WebView and the
        // subclass's fields.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView(){
        // Detaches the retained WebView before the view is torn down, so that the next
        // onCreateView can add it to a new container.
        webContainer.removeView(webView);
        super.onDestroyView();
    }

    /**
     * A URL containing both "_blank" and "_error" calls showError, and one containing "_blank"
     * alone calls loadCards; both cases return true, and any other URL returns false.
     */
    private boolean handleUrl(String url) {

        // With getActivity() null the URL is not handled and is loaded normally.
        if (getActivity() == null) {
            return false;
        }

        // a URL containing "_blank" marks the end of the form flow
        if(url.contains("_blank")) {

            if (url.contains("_error")) {
                showError();
            }
            else {
                loadCards();
            }

            return true;
        }

        return false;
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            logger.info("onPageStarted url=" + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            logger.info("shouldOverrideUrlLoading url=" + url);

            // Takes over every navigation: URLs that handleUrl does not claim are loaded into the
            // same view by hand, and the method returns true either way.
            if (!handleUrl(url)){
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    /**
     * With an action URL and params {a=1}, the result is a page whose form posts to that URL with
     * one hidden input named a with value 1, submitted when the body loads. The URL, keys and
     * values are HTML-escaped, so quotes in them cannot break the attributes.
     */
    protected static void postForm(WebView webView, String url, Map<String,String> postData) {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head></head>");

        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", TextUtils.htmlEncode(url), "post"));

        for (Map.Entry<String, String> entry : postData.entrySet()) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", TextUtils.htmlEncode(entry.getKey()), TextUtils.htmlEncode(entry.getValue())));
        }

        sb.append("</form></body></html>");

        webView.loadData(sb.toString(), "text/html", "UTF-8");
    }

    /**
     * Skips the pop once onDestroyView has run.
     */
    protected void popIfAttached() {
        if (!isViewDestroyed()) {
            popBackStack();
        }
    }
}
