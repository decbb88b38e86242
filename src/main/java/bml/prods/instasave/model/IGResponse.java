package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * One API answer: its meta, its data and, for lists, its pagination; fields are filled by Gson
 * from "meta", "data" and "pagination".
 */
public class IGResponse<T> implements Serializable {
    public static final long serialVersionUID = 1L;

    private Meta meta;
    private T data;
    private Pagination pagination;

    public Meta getMeta() {
        return meta;
    }

    public T getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
