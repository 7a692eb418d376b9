/*
 * Serves WebView requests from an offline cache or from stored photos, and routes link clicks to
 * the main activity. shouldInterceptRequest checks the offline cache first and falls back to the
 * photo storage only for URLs carrying the photo marker. shouldOverrideUrlLoading sends mailto,
 * sms and tel links to share helpers. Method URLs run a handler looked up by their "method" query
 * value, and every other non-blacklisted URL is reloaded in the same view. The handlers and
 * onPageFinished call back into the activity to show or hide the loading view and to clear
 * history.
 */
package valmeMex.valmeMex.web;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.Util;

public class MainWebViewClient extends WebViewClient {

	/*
	 * URLs containing any of these substrings (case-insensitive) are not overridden
	 * and are left to the WebView's default handling.
	 */
	private String[] blacklistedUrlOverrideSubstrings = { "_page=", "jeenee", "about:blank", "account/login" };
	/**
	 * Keyed by the "method" query value of a method URL; initOverrideUrlHandlers fills it with
	 * StartSpinner, StopSpinner and TargetBlank.
	 */
	private Map<String, UrlOverrideHandler> overrideUrlHandlers; 
	private interface UrlOverrideHandler {
		public void OverrideUrl(String url);
	}
	
	private static final String URL_PHOTO_INDICATOR = "jeenee_url";
	private static final String URL_METHOD_INDICATOR = "jeenee_method";
	
	private MainActivity mainActivity;
	private OfflineCache offlineCache;
	private PhotoStorage photoStorage;
	
	public MainWebViewClient(MainActivity mainActivity, OfflineCache offlineCache, PhotoStorage photoStorage){
		// Runs before mainActivity is assigned, which works because the handlers read that field
		// only when they are invoked.
		this.initOverrideUrlHandlers();
		this.offlineCache = offlineCache;
		this.photoStorage = photoStorage;
		this.mainActivity = mainActivity;
	}
	
	private void initOverrideUrlHandlers(){
		overrideUrlHandlers = new HashMap<String, UrlOverrideHandler>();
		overrideUrlHandlers.put( "StartSpinner",  new UrlOverrideHandler() {
			
			@Override
			public void OverrideUrl(String url) {
				mainActivity.showLoadingView();				
			}
		});
		
		overrideUrlHandlers.put("StopSpinner",  new UrlOverrideHandler() {
			@Override
			public void OverrideUrl(String url) {
				mainActivity.hideLoadingView();
			}
		});
		
		overrideUrlHandlers.put( "TargetBlank",  new UrlOverrideHandler() {
			
			@Override
			public void OverrideUrl(String url) {
				Intent intent = new Intent(mainActivity, ExternalContentActivity.class);
				intent.putExtra("url", url);
				mainActivity.startActivity(intent);
			}
		});
	}
	
	private boolean isBlacklistedOverrideUrl(String url) {
		String urlLowerCase = url.toLowerCase();
		for (String s : this.blacklistedUrlOverrideSubstrings) {
			if (urlLowerCase.contains(s)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The cache wins over the photo branch; if the cache claims the URL but returns null
		// metadata, neither branch answers and control reaches the default at the end.
		if (this.offlineCache.containsCachedDataForUrl(url)) {
			InputStream inputStream = null;
			OfflineCache.CachedFileMetadata cachedFileMetadata = offlineCache.getCachedDataForUrl(url);
			if (cachedFileMetadata != null) {
				try {
					inputStream = new FileInputStream(cachedFileMetadata.getFileName());
				} catch(FileNotFoundException fileNotFoundEx) {
					Logger.logDebugException("failed to return cached resource for url: " + url, fileNotFoundEx);
					return super.shouldInterceptRequest(view, url);
				}
				Logger.logDebug("intercepting request for url: " + url);
				// An empty encoding string is passed, so only the cached MIME type describes the
				// body.
				return new WebResourceResponse(cachedFileMetadata.getMimeType(), "", inputStream);
			}
		} else if (url.contains(URL_PHOTO_INDICATOR)) {
			Uri uri = Uri.parse(url);
			// The token comes from the "path" query parameter and is null when that parameter is
			// absent.
			final String photoToken = uri.getQueryParameter("path");
				
			InputStream inputStream = null;
			try{
				inputStream = this.photoStorage.openPhotoForToken(this.mainActivity, photoToken);
			}
			catch(FileNotFoundException fileNotFoundEx){
				Logger.logDebugException("failed to open photo file", fileNotFoundEx);
				return super.shouldInterceptRequest(view, url);
			}
			return new WebResourceResponse("image/jpeg", "", inputStream);
		}

		return super.shouldInterceptRequest(view, url);
	}

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
       
		// if we are attempting to share something, intercept with the external application 
		if (ShareManager.isMailtoUrl(url)) {
			MailTo mailto = MailTo.parse(url);			
			ShareManager.shareWithEmail(mainActivity, mailto.getTo(), mailto.getSubject(), mailto.getBody());
			return true;
		}
		
		if (ShareManager.isSmsUrl(url)) {
			ShareManager.shareWithSms(mainActivity, url);
			return true;
		}
		
		if (ShareManager.isTelUrl(url)) {
			ShareManager.shareWithTelephone(mainActivity, url);
			return true;
		}
		
		// Method URLs, and any URL that is not blacklisted, are loaded into this same view,
		// whether or not a method handler exists for it.
		if (url.contains(URL_METHOD_INDICATOR) || !isBlacklistedOverrideUrl(url)) {
			if (url.contains(URL_METHOD_INDICATOR)) {
				Map<String, String> methodParams;
				try {
					methodParams = Util.getQueryStringParameters(url);
				} catch(Exception ex) {
					Logger.logDebugException("failed to get method params of url when during overriding for url=" + url, ex);
					// Returning false lets the WebView load the unparseable URL itself.
					return false;
				}
				
				if (!methodParams.containsKey("method")) {
					Logger.logDebug("the url was in a format that should be overridden, but did not contain a method: " + url);
					return false;
				}
				String method = methodParams.get("method");
				if (this.overrideUrlHandlers.containsKey(method)) {
					try {
						overrideUrlHandlers.get(method).OverrideUrl(url);
						Logger.logDebug("successfully overrode url=" + url + " with method=" + method);
					}  catch(Exception ex) {
						Logger.logDebugException("failed to override url=" + url + " with method=" + method, ex);
					}
				} else {
					Logger.logDebug("did not contain a handler for method=" + method);
				}
			}
			
			// The URL is loaded explicitly and true is returned, so navigation stays in this view.
			view.loadUrl(url);
			return true;
		}
		return false;
    }
	
	
	@Override
	public void onPageFinished(WebView view, String url) { 
		super.onPageFinished(view, url);
		
		// The flag is read and reset in one call, so one request clears history only once.
		if (this.mainActivity.getAndResetShouldClearHistoryAfterLoad()) {
			view.clearHistory();
		}
	    
	    // Runs after every finished page, ending any spinner that StartSpinner began.
	    this.mainActivity.hideLoadingView();
	}
}
