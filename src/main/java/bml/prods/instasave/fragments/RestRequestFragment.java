/*
 * Base for fragments that show data of type T fetched through RestServiceHelper. It holds the
 * data, a pending flag and a single callback that clears the flag before passing the result to
 * responseSuccess or responseFailure. The callback is tied to requestId while the fragment is
 * started and detached in onStop. At onStart a pending request is reattached; otherwise
 * doOnStartRequest runs if isDataEmpty reports nothing loaded. Subclasses set requestId when they
 * send a request and call super in the request hooks so the flag is set.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.widget.Toast;

import bml.prods.instasave.R;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.service.RestServiceError;
import bml.prods.instasave.rest.service.RestServiceHelper;

public abstract class RestRequestFragment<T> extends BaseFragment {

    /**
     * null until the first successful response stores a value.
     */
    protected T data;
    /**
     * Set to true by the request hooks and cleared by both callback paths; onStart and onStop
     * branch on it.
     */
    protected boolean isRequestingData;
    /**
     * Created once in onCreate; every request and every re-registration uses this same object.
     */
    protected RestServiceHelper.RestServiceHelperCallback<T> restServiceHelperCallback;
    protected String accessToken;
    protected RestServiceHelper restServiceHelper;
    /**
     * The id the helper returned for the last request; it is used only while isRequestingData is
     * true.
     */
    protected int requestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRequestingData = false;
        restServiceHelper = instaSaveApplication.getRestServiceHelper();
        accessToken = instaSaveApplication.getAccessToken();
        restServiceHelperCallback = new RestServiceHelper.RestServiceHelperCallback<T>() {
            @Override
            public void success(IGResponse<T> response) {
                // The flag is cleared before the subclass handler, so any view refresh in the
                // handler sees the request as finished.
                isRequestingData = false;
                responseSuccess(response);
            }

            @Override
            public void failure(RestServiceError error) {
                isRequestingData = false;
                responseFailure(error);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // A request still pending from before onStop gets this callback back under its id, so its
        // result reaches this fragment.
        if (isRequestingData) {
            restServiceHelper.registerCallback(requestId, restServiceHelperCallback);
        } else if (isDataEmpty()) {
            doOnStartRequest();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRequestingData stays true after unregistering, which is what lets onStart re-register
        // the callback later.
        if (isRequestingData) {
            restServiceHelper.unregisterCallback(requestId);
        }
    }

    protected void doOnStartRequest() {
        isRequestingData = true;
    }

    protected void doSearchRequest(String query) {
        isRequestingData = true;
    }

    protected abstract boolean isDataEmpty();

    protected abstract void responseSuccess(IGResponse<T> response);

    protected abstract void responseFailure(RestServiceError error);

    /**
     * createMessage controls only the toast; the logout check at the end runs either way.
     */
    protected void treatRequestExeptions(RestServiceError error, boolean createMessage) {
        if (createMessage) {
            String message = null;

            switch (error.getType()) {
                case CONVERSION:
                    message = getResources().getString(R.string.instagram_malformed_response);
                    break;
                case NETWORK:
                    message = getResources().getString(R.string.instagram_bad_connection);
                    break;
                case HTTP:
                    // An HTTP error whose message contains "APINotAllowedError" gets the
                    // private-account text instead of the generic code-and-message text.
                    if (error.getMessage().contains("APINotAllowedError")) {
                        message = getResources().getString(R.string.instagram_private_account);
                    } else {
                        message = String.format(getResources().getString(R.string.instagram_response_error),
                                error.getCode(), error.getMessage());
                    }
                    break;
                default:
                    message = error.getMessage();
            }

            // The toast is shown only while the fragment is attached to an activity.
            if (isAdded()) {
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        // For example, an HTTP error whose message contains "OAuth" logs the user out even when
        // createMessage is false.
        if (error.getType().equals(RestServiceError.ErrorType.HTTP) &&
                (error.getMessage().contains("OAuth") || error.getMessage().contains("Authentication"))) {
            activityInterface.logout();
        }
    }
}
