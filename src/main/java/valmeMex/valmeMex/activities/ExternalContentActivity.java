package valmeMex.valmeMex.activities;

import android.os.Bundle;
import android.webkit.WebView;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the page given in the "url" extra in a WebView of its own, without the page bridge.
 */
public class ExternalContentActivity extends WebViewActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created and shown before super.onCreate, so getWebView() already returns it while the
        // base class sets up.
        webView = new WebView(this);
        setContentView(webView);

        super.onCreate(savedInstanceState);

        setupWebView();
        webView.loadUrl(getIntent().getStringExtra(MainActivity.OPEN_URL_EXTRA_KEY));
    }

    @NotNull
    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected Object getJavascriptInterface() {
        // With no interface and no name, this page gets no page bridge.
        return null;
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return null;
    }
}
