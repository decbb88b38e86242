package bml.prods.instasave.instagramapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bml.prods.instasave.instagramapi.InstagramObject.ObjectType;
import bml.prods.instasave.pro.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps the Instagram v1 REST endpoints used by the app: a WebView login that yields an access
 * token, and paged media requests that fill an InstagramResponse.
 */
public class InstagramApi {
	// urls
	public static final String APIURL = "https://api.instagram.com/v1"; 
	public static final String CALLBACKURL = "http://instagram.com";	
	private static final String AUTHURL = "https://api.instagram.com/oauth/authorize/";
		
	// constants
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * Implicit flow (response_type=token): the token comes back in the redirect URL to
	 * CALLBACKURL, which AuthWebViewClient intercepts.
	 */
	private static final String authURLString = AUTHURL + "?client_id=" + CLIENT_ID
			+ "&redirect_uri=" + CALLBACKURL	+ "&response_type=token";
	
	private Context _context;
	private BaseActivity _baseActivity;
	
	private String _acessToken; 	
	private SharedPreferences _preferences;
	
	
	public InstagramApi(BaseActivity baseActivity) {
		_context = baseActivity;
		_baseActivity = baseActivity;
		_preferences = BaseActivity._preferences;
		
		// CookieSyncManager must exist before CookieManager is used on older Android versions, so
		// it is created here, before getWebView runs.
		CookieSyncManager.createInstance(baseActivity);
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	public WebView getWebView() {
		WebView webView = new WebView(_context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		webView.setLayoutParams(params);
		
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing cookies forces a fresh login form instead of silently reusing a previous
		// Instagram session.
		cookieManager.removeAllCookie();
		
		webView.setVerticalScrollBarEnabled(false);
	    webView.setHorizontalScrollBarEnabled(false);		
		webView.setWebViewClient(new AuthWebViewClient());
				
		// The Instagram login page needs JavaScript to submit the form.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(authURLString);
		
		return webView;
	}
	
	/**
	 * Retorna um objeto com todas as fotos populares no Instagram.
	 * 
	 * @param response O objeto a ser preenchido.
	 * 
	 * @return Retorna <code>true</code> se preencheu o objeto, <code>false</code> caso contrário.
	 */
	public boolean getPopular(InstagramResponse response) {
		// The token is read from shared preferences on every call; if absent, the URL carries the
		// text "null" and the request fails instead of throwing here.
		String acessToken = BaseActivity._preferences.getString("acessToken", null);		 
		String endPoint = APIURL + "/media/popular" + "?access_token=" + acessToken;
		
		return makeRequest(endPoint, response, false, false);
	}
	
	/**
	 * Retorna um objeto com todas as fotos postadas pelo dono do acessToken.
	 * 
	 * @param response O objeto a ser preenchido.
	 * 
	 * @return Retorna <code>true</code> se preencheu o objeto, <code>false</code> caso contrário.
	 */
	public boolean getOwn(InstagramResponse response, boolean loadFromCache) {
		String acessToken = BaseActivity._preferences.getString("acessToken", null);
		String endPoint = APIURL + "/users/self/media/recent" + "?access_token=" + acessToken;

		// Only the first page is cached, keyed by the full URL including the token, so a new token
		// misses the cache.
		return makeRequest(endPoint, response, loadFromCache, true);
	}

	/**
	 * Retorna um objeto com todas as fotos postadas pelo dono do acessToken. Irá retornar
	 * todas, ou seja, nunca chamar getMore.
	 * 
	 * @param response O objeto a ser preenchido.
	 * 
	 * @return Retorna <code>true</code> se preencheu o objeto, <code>false</code> caso contrário.
	 */
	public boolean getAllOwn(InstagramResponse response, String timestampFrom, String timestampTo) {
		String acessToken = BaseActivity._preferences.getString("acessToken", null);
		String endPoint = APIURL + "/users/self/media/recent" + "?access_token=" + acessToken;

		// Both bounds are needed; if either is null, no time filter is applied.
		if(timestampFrom != null && timestampTo != null) {
			endPoint += "&min_timestamp=" + timestampFrom + "&max_timestamp=" + timestampTo;
		}
		
		// The first page is never served from or saved to cache, so the full list is always fresh.
		boolean status = makeRequest(endPoint, response, false, false);

		if(status) {
			// Keeps requesting next_url pages until one fails or none remains; each page is
			// appended to response._objects.
			while(getMore(response)) { }
		}

		return status;
	}	

	/**
	 * Retorna um objeto com todas as fotos curtidas do usuário acessToken.
	 * 
	 * @param response O objeto a ser preenchido.
	 * 
	 * @return Retorna <code>true</code> se preencheu o objeto, <code>false</code> caso contrário.
	 */
	public boolean getLiked(InstagramResponse response, boolean loadFromCache) {
		String acessToken = BaseActivity._preferences.getString("acessToken", null);
		String endPoint = APIURL + "/users/self/media/liked" + "?access_token=" + acessToken;

		return makeRequest(endPoint, response, loadFromCache, true);
	}
	
	/**
	 * Retorna um objeto com todas as fotos curtidas do usuário acessToken. Irá retornar
	 * todas, ou seja, <b>nunca</b> chamar getMore.
	 * 
	 * @param response O objeto a ser preenchido.
	 * 
	 * @return Retorna <code>true</code> se preencheu o objeto, <code>false</code> caso contrário.
	 */	
	public boolean getAllLiked(InstagramResponse response, String timestampFrom, String timestampTo) {
		String acessToken = BaseActivity._preferences.getString("acessToken", null);
		String endPoint = APIURL + "/users/self/media/liked" + "?access_token=" + acessToken;

		if(timestampFrom != null && timestampTo != null) {
			endPoint += "&min_timestamp=" + timestampFrom + "&max_timestamp=" + timestampTo;
		}
		
		boolean status = makeRequest(endPoint, response, false, false);
	
		if(status) {
			// If a later page fails, the loop stops and status stays true, so the response may be
			// partial.
			while(getMore(response)) { }
		}
		
		return status;
	}	
	
	/**
	 * Completa uma resposta já existente com o restante das fotos ainda não retornadas porque não cabiam
	 * numa única requisição (tinha mais itens para preencher as propriedades next e previous).
	 * 
	 * @param response A resposta a ser preenchida.
	 * 
	 * @return <code>true</code> sucesso, <code>false</code> caso contrário.
	 */
	public boolean getMore(InstagramResponse response) {
		boolean hasMore = false;

		// _next is set by makeRequest from the last page's pagination; null means there are no
		// more pages.
		if (response != null && response._next != null) {
			String endPoint = response._next;
			hasMore = makeRequest(endPoint, response, false, false);
		}

		return hasMore;
	}
	
	/**
	 * Appends parsed items to response._objects and replaces response._next. Returns false on a
	 * bad URL, an I/O error, or any parse error, including a null body from streamToString.
	 */
	private boolean makeRequest(String endPoint, InstagramResponse response, boolean getFromCache, boolean saveOnCache) {
		String jsonData;
		
		// contains() is checked first because an empty default would otherwise be parsed as a
		// cached body.
		if(getFromCache && _preferences.contains(endPoint)) {
			jsonData = _preferences.getString(endPoint, "");
		} else
		{
						
			URL aURL;
			try {
				aURL = new URL(endPoint);
			} catch(MalformedURLException e) {
				Log.d("makeRequest", "MalformedURLException");
				return false;
			}
			
			InputStream inputStream;
			
			try {
				URLConnection conn = aURL.openConnection();
				inputStream = conn.getInputStream();
			} catch (IOException e) {
				Log.d("makeRequest", "IOException");
				return false;
			}
			
			jsonData = InstagramApi.streamToString(inputStream);
			try {
				inputStream.close();
			} catch (IOException ignore) {
			}
			
			if(saveOnCache) {
				_preferences.edit().putString(endPoint, jsonData).commit();
			}
		}

		try {
			// A non-object top-level value causes a ClassCastException, which is caught below and
			// returns false.
			JSONObject root = (JSONObject)new JSONTokener(jsonData).nextValue();
			
			// Anda pra frente
			if(root.has("pagination")) {
				JSONObject pagging = (JSONObject) root.get("pagination");

				if(pagging.has("next_url")) {
					String next = (String) pagging.get("next_url");
					// Overwritten on each call, so getMore always follows the page fetched most
					// recently.
					response._next = next;
				} else {
					response._next = null;
				}
			} else {
				// Clearing _next on every path ensures getAllOwn's loop terminates.
				response._next = null;
			}				

			JSONArray dataArray = root.getJSONArray("data");
			
			for(int objectIndex = 0; objectIndex < dataArray.length(); objectIndex++) {
				InstagramObject object = new InstagramObject();
				// The object is added before its fields are read; if parsing fails partway
				// through, a partly filled object stays in the list.
				response._objects.add(object);

				JSONObject actualObject = dataArray.getJSONObject(objectIndex);

				String type = (String) actualObject.get("type");
				// Any type other than "image" is treated as video and must have a "videos" block,
				// or the whole page fails.
				object._type = type.equals("image") ? ObjectType.IMAGE : ObjectType.VIDEO; 
				
				// caption
				String caption = (String) actualObject.get("id");
				object._caption = caption;

				// images (low_resolution, standard_resolution e thumbnail)
				JSONObject imagesObjects = actualObject.getJSONObject("images");

				JSONObject lowObject = imagesObjects.getJSONObject("low_resolution");
				String lowUrl = (String) lowObject.get("url");
				object._lowRes = lowUrl;

				JSONObject normalObject = imagesObjects.getJSONObject("standard_resolution");
				String normalUrl = (String) normalObject.get("url");
				object._normalRes = normalUrl;

				JSONObject thumbObject = imagesObjects.getJSONObject("thumbnail");
				String thumbUrl = (String) thumbObject.get("url");
				object._thumbnail = thumbUrl;
				
				if(object._type.equals(ObjectType.VIDEO)) {
					JSONObject videoObject = actualObject.getJSONObject("videos");
					JSONObject normalvideoObject = videoObject.getJSONObject("standard_resolution");
					normalUrl = (String) normalvideoObject.get("url");
					
					// For videos, _normalRes holds the video URL instead of the standard image
					// URL.
					object._normalRes = normalUrl;
				}				
			}
		}
		catch (Exception e) {
			Log.d("makeRequest", "fim");
			return false;
		}
		
		Log.d("makeRequest", "true");

		return true;
	}
	
	/**
	 * Joins lines without newlines, which JSON parsing does not need. Returns null on read
	 * failure.
	 */
	private static String streamToString(InputStream is) {
		try {
			StringBuffer m_outString = new StringBuffer();
			BufferedReader m_br = new BufferedReader(new InputStreamReader(is));
			
			String m_read = m_br.readLine();
			
			while (m_read != null) {
				m_outString.append(m_read);
				m_read = m_br.readLine();
			}
			
			return m_outString.toString();
		} catch (Exception e) {
			return null;

		}
	}	
	
	private class AuthWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading (WebView  view, String  url)
		{
			boolean ret = true;
			// The redirect to CALLBACKURL is consumed here (returns true) so the WebView never
			// loads it.
			if (url.startsWith(CALLBACKURL))
			{
				// Takes the text after the first '='. With "#access_token=abc", urlParts[1] is
				// "abc". Any extra '=' later in the URL cuts the token short.
				String[] urlParts = url.split("=");
				if (urlParts.length > 1)
					_acessToken = urlParts[1];
				else
					_acessToken = null;

				_baseActivity.onAcessTokenRetrieved(_acessToken);
			}
			else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}

			return ret;
		}

		@Override
		public void onPageStarted (WebView  view, String  url, Bitmap  favicon)
		{
			super.onPageStarted(view, url, favicon);
			
			// Some redirects skip shouldOverrideUrlLoading, so the callback is also caught here.
			// onAcessTokenRetrieved may therefore run twice.
			if (url.startsWith(CALLBACKURL))
			{
				String[] urlParts = url.split("=");
				if (urlParts.length > 1)
					_acessToken = urlParts[1];
				else
					_acessToken = null;

				_baseActivity.onAcessTokenRetrieved(_acessToken);
			}			
		}
	}
}
