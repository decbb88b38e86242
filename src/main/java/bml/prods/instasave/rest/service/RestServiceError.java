/*
 * Error value posted with a failed request. One constructor classifies a RetrofitError by kind
 * and, for HTTP failures, reads the code and error type from the IGResponse meta. The other
 * constructor marks local failures as UNEXPECTED with code 0.
 */
package bml.prods.instasave.rest.service;

import bml.prods.instasave.model.IGResponse;

import retrofit.RetrofitError;

public class RestServiceError {
    private ErrorType type;
    private int code;
    private String message;

    public RestServiceError(RetrofitError error) {
        // The kind's name is the default message, kept unless an HTTP body supplies one.
        message = error.getKind().toString();
        switch (error.getKind()) {
            case NETWORK:
                type = ErrorType.NETWORK;
                break;
            case CONVERSION:
                type = ErrorType.CONVERSION;
                break;
            case HTTP:
                type = ErrorType.HTTP;
                IGResponse response;
                try {
                    // If the cast or conversion throws, code becomes -1 and the kind name stays as
                    // the message; a null body leaves code at 0.
                    response = (IGResponse) error.getBody();
                } catch (Exception e) {
                    code = -1;
                    break;
                }
                if (response != null) {
                    code = response.getMeta().getCode();
                    message = response.getMeta().getErrorType();
                }
                break;
            case UNEXPECTED:
                type = ErrorType.UNEXPECTED;
                break;
        }
    }

    public RestServiceError(String message) {
        this.type = ErrorType.UNEXPECTED;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public enum ErrorType {
        NETWORK,
        CONVERSION,
        HTTP,
        UNEXPECTED
    }
}
