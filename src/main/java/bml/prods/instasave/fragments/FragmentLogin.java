/*
 * Shows a web login page in a WebView and watches each page start for a redirect to
 * RestClient.CALLBACK_URL. Each such redirect passes the current token to the activity through
 * onAcessTokenRetrieved; after an error the token is null. An error is also reported to analytics,
 * and the login page is reloaded with cookies cleared. A progress bar is visible from each page
 * start until that page finishes loading.
 */
package bml.prods.instasave.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import bml.prods.instasave.R;
import bml.prods.instasave.rest.RestClient;

public class FragmentLogin extends BaseFragment {
	
	private ProgressBar progressBar;
	
    public static FragmentLogin newInstance() {
    	FragmentLogin fragment = new FragmentLogin();
        return fragment;
    }

    public FragmentLogin() {
    }

	@Override
	protected String getName() {
		return "FragmentLogin";
	}
	
	@Override
	public boolean allowBanner() {
		return false;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        LinearLayout topLevel = (LinearLayout) rootView.findViewById(R.id.topLevel);
        instaSaveApplication.getTypefaceManager().setTypeface(topLevel);
        WebView webview = getWebView();
        topLevel.addView(webview);
        return rootView;
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private WebView getWebView(){
    	CookieSyncManager.createInstance(getActivity());
    	WebView authWebView = new WebView(getActivity());
    	authWebView.setTag("WebView");
    	authWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	// Cookies are cleared before loading, so no earlier session is kept and the login form
    	// starts fresh.
    	CookieManager.getInstance().removeAllCookie();
    	authWebView.setVerticalScrollBarEnabled(false);
    	authWebView.setHorizontalScrollBarEnabled(false);
    	authWebView.getSettings().setJavaScriptEnabled(true);
    	authWebView.setWebViewClient(new AuthWebViewClient());
    	authWebView.getSettings().setSaveFormData(false);
    	authWebView.clearFormData();
    	authWebView.loadUrl(RestClient.AUTH_URL_STRING);
    	return authWebView;
    }

    private class AuthWebViewClient extends WebViewClient{
    	
    	/**
    	 * Kept between page loads. A redirect without an error or an access_token passes on
    	 * whatever the field last held, which is null at first.
    	 */
    	private String acessToken;
		
    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Only redirects to the callback URL are handled, and isRedirectUrl further requires
            // the http scheme and the host it checks.
            if (url.startsWith(RestClient.CALLBACK_URL) && isRedirectUrl(url)){
            	if(url.contains("error")){
            		acessToken = null;
            		reportError(url);
            		CookieManager.getInstance().removeAllCookie();
                	view.loadUrl(RestClient.AUTH_URL_STRING);
            	}
            	else{
            		if(url.contains("access_token")){
	            		// The token is the text after the first '=' up to any next '='. For
	            		// CALLBACK_URL#access_token=abc, it is abc.
	            		String[] parts = url.split("=");
	            		if(parts.length>1)
	            			acessToken = parts[1];
	            		else
	            			acessToken = null;
            		}
            	}
            	activityInterface.onAcessTokenRetrieved(acessToken);
            }
        }
    	
    	private boolean isRedirectUrl(String url){
    		Uri uri = Uri.parse(url);
    		return "http".equalsIgnoreCase(uri.getScheme()) && "instagram.com".equalsIgnoreCase(uri.getHost());
    	}
    	
    	private void reportError(String errorURL){
    		// onPageStarted calls this only for URLs starting with CALLBACK_URL, so the prefix is
    		// cut off and only the rest is reported.
    		String cleanedURL = errorURL.substring(RestClient.CALLBACK_URL.length());
    		instaSaveApplication.getAnalytics().reportError("LoginError", cleanedURL, "FragmentLogin");
    	}

    	@Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
		
	}
}
