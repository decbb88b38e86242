/*
 * Carries the outcome of one RestService request to RestServiceHelper over EventBus: the request
 * id with either a response or an error.
 */
package bml.prods.instasave.rest.service;

import bml.prods.instasave.model.IGResponse;

public class RestServiceServiceHelperEvent {
    private int requestId;
    private IGResponse igResponse;
    private RestServiceError error;

    public RestServiceServiceHelperEvent(int requestId, IGResponse igResponse, RestServiceError error) {
        this.requestId = requestId;
        this.igResponse = igResponse;
        this.error = error;
    }

    public boolean isSuccess() {
        // Success needs a response and no error; an event with both, or with neither, counts as a
        // failure.
        return igResponse != null && error == null;
    }

    public int getRequestId() {
        return requestId;
    }

    public IGResponse getIgResponse() {
        return igResponse;
    }

    public RestServiceError getError() {
        return error;
    }
}
