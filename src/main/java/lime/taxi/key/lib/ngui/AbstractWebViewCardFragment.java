package lime.taxi.key.lib.ngui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import kotlin.Unit;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;

/**
 * Card screen hosting one WebView. Subclasses act on result links through onErrorLink and
 * onSuccessLink.
 */
public abstract class AbstractWebViewCardFragment extends AbstractBaseFragment {

	FrameLayout container;
	WebView webView = null;

	/**
	 * Returns null where the Kotlin Unit result is expected by the debounced listener.
	 */
	private Unit onBackClick() {
		AbstractWebViewCardFragment.this.popBackStack();
		return null;
	}

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// Page progress is ignored while the fragment is not started, so no dialog is shown or
			// dismissed then.
			if (!AbstractWebViewCardFragment.this.isStarted()) {
				return;
			}
			// Uses the fixed id -2, which is not obtained from TaskManager, so onProgressDone
			// is never called for it. The tag check keeps repeated updates to one dialog, and
			// reaching 100 dismisses it.
			if (newProgress < 100) {
				AbstractWebViewCardFragment.this.showProgressDialog(-2, null);
			}
	        if (newProgress == 100) {
				AbstractWebViewCardFragment.this.dismissProgress(-2);
	        }
	    }
	};

    private WebViewClient webViewClient = new WebViewClient() {
    	@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AbstractWebViewCardFragment.this.logger.debug("onPageStarted url=" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AbstractWebViewCardFragment.this.logger.debug("shouldOverrideUrlLoading url=" + url);
			// Always returns true. Links that are not result links are loaded into this same
			// WebView by this call.
			if (!handleUrl(url)) {
            	view.loadUrl(url);
            }
            return true;
        }
    };

	protected abstract void onErrorLink();
	protected abstract void onSuccessLink();

	/**
	 * A URL containing "_blank" counts as a result link, and "_error" anywhere in it selects the
	 * error callback. While getActivity() is null, every URL is loaded normally.
	 */
	private boolean handleUrl(String url) {
    	if (getActivity() == null) {
    		return false;
    	}
		if (url.contains("_blank")) {
			if (url.contains("_error")) {
				onErrorLink();
			} else {
				onSuccessLink();
			}
			return true;
		}
		return false;
	}


    /**
     * Builds a page that submits itself on load, so url is opened with a POST of data. Keys,
     * values and url are HTML-escaped; e.g. {"a":"1"} yields one hidden input named a with value
     * 1.
     */
    protected static void loadPostData(WebView webView, String url, Map<String,String> data) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html><head></head>");
		builder.append("<body onload='form1.submit()'>");
		builder.append(String.format("<form id='form1' action='%s' method='%s'>", TextUtils.htmlEncode(url), "post"));
		for (Map.Entry<String, String> entry : data.entrySet()) {
			builder.append(String.format("<input name='%s' type='hidden' value='%s' />", TextUtils.htmlEncode(entry.getKey()), TextUtils.htmlEncode(entry.getValue())));
		}
		builder.append("</form></body></html>");
		webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "UTF-8", null);
	}

	protected void popBackStackSafely() {
		// Skips the pop once the view has been destroyed.
		if (!this.isViewDestroyed()) {
			popBackStack();
		}
	}

	protected String getTitleText() {
		return getString(R.string.config_app_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.frmregistercard, container, false);
	    ((TextView)view.findViewById(R.id.tvTitle)).setText(getTitleText());


		OnClickListenerDebounceKt.setDebouncedClickListener(view.findViewById(R.id.llBack), this::onBackClick);

		this.container = (FrameLayout) view.findViewById(R.id.flWebContainer);
		if (webView == null) {
			// the WebView is kept across view recreation and re-attached below
			webView = new WebView(getActivity());
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(chromeClient);
	        WebSettings settings = webView.getSettings();
	        settings.setBuiltInZoomControls(false);
	        settings.setJavaScriptEnabled(true);
		}
		// The WebView outlives the layout, so it is removed from any previous parent here and from the
		// container in onDetach. A view cannot be added to a second parent while it still has one.
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		this.container.addView(webView);
	    return view;
	}

    @Override
    public void onDetach() {
    	this.container.removeView(webView);
    	super.onDetach();
    }
}
