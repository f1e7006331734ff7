/*
 * Shows a titled web page inside a fragment. newInstance puts the title and start URL into the
 * arguments, and onCreateView reads them back, configures a WebView and loads the URL. A link
 * stays in the WebView when its host equals the start host or one is a subdomain of the other; any
 * other link is handed to an external viewer. The hardware Back key steps back through the WebView
 * history through the handler, and the back row pops the fragment itself.
 */
package lime.taxi.key.lib.ngui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import lime.taxi.key.id52.R;

public class BrowserFragment extends BaseFragment
{
	public static String URL_KEY = "url";
	public static String TITLE_KEY = "title";
	private String title;
	private String url;
	WebView webView;


	/**
	 * Only messages with what == 1 act, and they call goBack on a later pass of the main looper
	 * rather than inside the key callback; other values are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				goBack();
			}
		}
	};

	/**
	 * Title and URL travel in the arguments bundle, which Android keeps when it re-creates the
	 * fragment, so they are not passed through a constructor.
	 */
	public static BrowserFragment newInstance(String title, String url)
	{
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(URL_KEY, url);

		BrowserFragment f = new BrowserFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frmbrowser, container, false);
		Bundle bundle = getArguments();
		// Without arguments, title and url keep their previous values, which are null on a fresh
		// instance.
		if(bundle != null) {
			title = bundle.getString(TITLE_KEY);
			url = bundle.getString(URL_KEY);
		}
		webView = (WebView)view.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links outside the start page's host are opened in an external app
				boolean local = false;
				String host = Uri.parse(url).getHost();
				// The parameter url shadows the field, so the start URL is reached through
				// BrowserFragment.this. Locality is always judged against the start host, not the
				// page currently shown.
				String baseHost = Uri.parse(BrowserFragment.this.url).getHost();
				// If either URL has no host, local stays false and the link goes external.
				// Example: base m.example.com and link example.com pass the second check and stay
				// local, while badexample.com fails both, because the match needs a leading dot.
				if(host != null && baseHost != null) {
					host = host.toLowerCase(Locale.ROOT);
					baseHost = baseHost.toLowerCase(Locale.ROOT);
					if(isSameOrSubdomain(host, baseHost)) local = true;
					else if(isSameOrSubdomain(baseHost, host)) local = true;
				}

				// Returning false lets the WebView load the link itself; returning true below
				// means the external intent has taken it.
				if (local) {
					return false;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(intent);

				return true;
			}
		});

		webView.setOnKeyListener((v, keyCode, event) -> {
			// Back is consumed only while there is WebView history. Otherwise it falls through to
			// normal back handling. One press (down, then up) steps back one page, on the up.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Both ACTION_DOWN and ACTION_UP are consumed while history exists, so the down
				// event cannot trigger other back handling before the up event goes back a page.
				if (webView.canGoBack()) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						handler.sendEmptyMessage(1);
					return true;
				}
			}
			return false;
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setMinimumFontSize(18);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(url);

		TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		tvTitle.setText(getTitle());

		LinearLayout llBack = (LinearLayout)view.findViewById(R.id.llBack);
		llBack.setOnClickListener(v -> popBackStack());

		return view;
	}

	public String getTitle() {
		return title;
	}

	private void goBack() {
		webView.goBack();
	}

	/**
	 * An empty domain never matches. Adding the dot before the suffix stops partial-label matches
	 * such as notexample.com against example.com.
	 */
	private static boolean isSameOrSubdomain(String host, String domain) {
		if (domain.isEmpty()) return false;
		return host.equals(domain) || host.endsWith("." + domain);
	}
}
