package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * Status of an API answer, mapped from "code" and "error_type".
 */
public class Meta implements Serializable {
    private int code;
    private String errorType;

    public int getCode() {
        return code;
    }

    public String getErrorType() {
        return errorType;
    }
}
