/*
 * An empty subclass of WebChromeClient; it overrides nothing.
 */
package valmeMex.valmeMex.web;

import android.webkit.WebChromeClient;

public class BaseWebChromeClient extends WebChromeClient {
}
