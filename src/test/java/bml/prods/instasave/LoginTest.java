/*
 * Tests how the login screen handles the redirects its web view receives. A redirect carrying an
 * access token stores it and shows the feed, an error redirect reloads the sign-in page, and one
 * with neither toasts and stays on login. A fresh activity with no token opens on the login
 * screen, and each redirect is passed to the web view's client and then settled.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.fragments.FragmentLogin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    private ConcreteBaseActivity activity;
    private WebView webView;

    @Before
    public void openLogin() {
        activity = Robolectric.buildActivity(ConcreteBaseActivity.class).setup().get();
        // Found by its tag, the same lookup Host.redirect uses.
        webView = (WebView) activity.getWindow().getDecorView().findViewWithTag("WebView");
    }

    private void redirect(String url) {
        Host.redirect(activity, url);
        Host.settle();
    }

    @Test
    public void tokenRedirectStoresTokenAndShowsFeed() {
        redirect("http://instagram.com/#access_token=alice-token");
        assertEquals("alice-token", app.getAccessToken());
        assertTrue(Host.shown(activity) instanceof FragmentListPhotos);
    }

    @Test
    public void errorRedirectReloadsTheSignInPage() {
        // The sign-in url is remembered, then a blank page is loaded, so that a reload of the
        // sign-in url shows up as the last loaded url.
        String signIn = shadowOf(webView).getLastLoadedUrl();
        webView.loadUrl("about:blank");
        redirect("http://instagram.com/?error_reason=user_denied&error=access_denied");
        assertEquals(signIn, shadowOf(webView).getLastLoadedUrl());
        assertNull(app.getAccessToken());
        assertTrue(Host.shown(activity) instanceof FragmentLogin);
    }

    @Test
    public void redirectWithoutTokenToastsAndStaysOnLogin() {
        // No fragment and no query, so neither a token nor an error can be read from it.
        redirect("http://instagram.com/");
        assertEquals(activity.getString(R.string.instagram_login_error), ShadowToast.getTextOfLatestToast());
        assertNull(app.getAccessToken());
        assertTrue(Host.shown(activity) instanceof FragmentLogin);
    }
}
