package sg.landevik.app.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sg.landevik.app.R;

/**
 * In-app browser for the "url" extra. Back goes through the pages visited here first.
 */
public class WebBrowserActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        String url = getIntent().getStringExtra("url");
        // Links found in post text may have no scheme, e.g. "example.com/page".
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        mWebView = (WebView) findViewById(R.id.web_view);
        // Followed links stay in this screen instead of opening another browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
