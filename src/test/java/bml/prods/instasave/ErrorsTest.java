/*
 * Tests how failures reach the user and the service layer. Two tests go through the running app: a
 * rejected token signs the user out with two toasts, while a private account only toasts. The rest
 * drive RestService directly with hand-built intents and collect the single event it posts on the
 * default EventBus. They also build RestServiceError from Retrofit errors made in memory and check
 * the type, code and message each kind yields.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import bml.prods.instasave.fragments.FragmentLogin;
import bml.prods.instasave.fragments.FragmentUserInfo;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.service.RestService;
import bml.prods.instasave.rest.service.RestServiceError;
import bml.prods.instasave.rest.service.RestServiceServiceHelperEvent;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class ErrorsTest extends AppTest {

    @Test
    public void expiredTokenLogsTheUserOut() {
        // signedIn has already waited for the failed feed request, so the logout is complete when
        // the assertions run.
        ConcreteBaseActivity activity = Host.signedIn("expired-token");
        assertNull(app.getAccessToken());
        assertTrue(Host.shown(activity) instanceof FragmentLogin);
        // showedToast searches every toast shown, because the error toast comes first and the
        // logged-out toast is the latest.
        assertTrue(ShadowToast.showedToast(String.format(app.getString(R.string.instagram_response_error), 400, "OAuthAccessTokenException")));
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privateAccountToastsItsMessageAndKeepsTheUserSignedIn() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        // The user id is passed as text; the test expects only a toast, with the user info screen
        // kept and the token unchanged.
        activity.setFragmentViewUserInfoVisible("4");
        Host.settle();
        assertEquals(app.getString(R.string.instagram_private_account), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.shown(activity) instanceof FragmentUserInfo);
        assertEquals("alice-token", app.getAccessToken());
    }

    /** Collects what RestService posts. */
    public static class Events {
        final List<RestServiceServiceHelperEvent> received = new ArrayList<>();

        /**
         * EventBus finds this handler by its onEvent name and event parameter type, so the name,
         * signature and public access must stay as they are.
         */
        public void onEvent(RestServiceServiceHelperEvent event) {
            received.add(event);
        }
    }

    private RestServiceServiceHelperEvent answer(Intent intent) {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // onStartCommand is called directly so the event is posted while the collector is
            // registered; the finally block unregisters it even if the service throws, so it
            // cannot catch a later test's events.
            Robolectric.buildService(RestService.class).create().get().onStartCommand(intent, 0, 1);
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // Exactly one event per intent: a second post or none fails here.
        assertEquals(1, events.received.size());
        return events.received.get(0);
    }

    private Intent request(int id, int type, String token) {
        // Only id, type and token are set, with none of a request type's own arguments, which is
        // why every typed request below ends in BadArguments.
        return new Intent(app, RestService.class).putExtra(RestService.ARG_REQUEST_ID, id)
                .putExtra(RestService.ARG_REQUEST_TYPE, type).putExtra(RestService.ARG_ACCESS_TOKEN, token);
    }

    private void assertError(String message, int id, Intent intent) {
        RestServiceServiceHelperEvent event = answer(intent);
        assertEquals(id, event.getRequestId());
        assertEquals(RestServiceError.ErrorType.UNEXPECTED, event.getError().getType());
        assertEquals(message, event.getError().getMessage());
    }

    @Test
    public void restServiceAnswersBadIntentsWithErrors() {
        // A null intent and an intent without extras have no request id to echo, so the event
        // carries -1; every other case echoes the id it was given, even a negative one.
        assertError("NullIntent@RestService", -1, null);
        assertError("NoArguments@RestService", -1, new Intent(app, RestService.class));
        assertError("BadRequestId@RestService", -3, request(-3, 0, "t"));
        // values().length is one past the last ordinal, the smallest type number outside the enum.
        assertError("BadRequest@RestService", 4, request(4, RestService.RequestType.values().length, "t"));
        assertError("BadAccessToken@RestService", 5, request(5, 0, ""));
        // Each of these has a valid id, type and token, so the missing type-specific arguments are
        // the only fault left.
        assertError("BadArguments@RestService", 6, request(6, RestService.RequestType.SEARCH_MEDIA.ordinal(), "t"));
        assertError("BadArguments@RestService", 7, request(7, RestService.RequestType.GET_USER_RECENT_MEDIA.ordinal(), "t"));
        assertError("BadArguments@RestService", 8, request(8, RestService.RequestType.GET_MORE_MEDIA.ordinal(), "t"));
        assertError("BadArguments@RestService", 9, request(9, RestService.RequestType.GET_USER_INFO.ordinal(), "t"));
        assertError("BadArguments@RestService", 10, request(10, RestService.RequestType.SEARCH_USER.ordinal(), "t"));
    }

    /**
     * A 400 response with the given body, read through Gson with the same underscore field naming
     * as the model, so error_type lands in Meta.errorType.
     */
    private static RetrofitError http(String body) {
        Response response = new Response("http://127.0.0.1/v1/x", 400, "Bad Request", new ArrayList<>(),
                new TypedByteArray("application/json", body.getBytes()));
        return RetrofitError.httpError("http://127.0.0.1/v1/x", response,
                new GsonConverter(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()),
                IGResponse.class);
    }

    @Test
    public void restServiceErrorTellsItsKinds() {
        // For kinds other than HTTP the message is the kind's name, as the NETWORK case shows.
        RestServiceError network = new RestServiceError(RetrofitError.networkError("http://127.0.0.1/", new IOException("down")));
        assertEquals(RestServiceError.ErrorType.NETWORK, network.getType());
        assertEquals("NETWORK", network.getMessage());
        assertEquals(RestServiceError.ErrorType.CONVERSION,
                new RestServiceError(RetrofitError.conversionError("u", null, null, null, new retrofit.converter.ConversionException("bad"))).getType());
        assertEquals(RestServiceError.ErrorType.UNEXPECTED,
                new RestServiceError(RetrofitError.unexpectedError("u", new RuntimeException())).getType());

        // A readable body supplies the code and the message from its meta object.
        RestServiceError api = new RestServiceError(http("{\"meta\":{\"code\":400,\"error_type\":\"APINotAllowedError\"}}"));
        assertEquals(RestServiceError.ErrorType.HTTP, api.getType());
        assertEquals(400, api.getCode());
        assertEquals("APINotAllowedError", api.getMessage());

        // A body that is not JSON still yields the HTTP kind, but the code falls back to -1 and
        // the message to the kind's name.
        RestServiceError unreadable = new RestServiceError(http("<html>"));
        assertEquals(RestServiceError.ErrorType.HTTP, unreadable.getType());
        assertEquals(-1, unreadable.getCode());
        assertEquals("HTTP", unreadable.getMessage());
    }
}
