/*
 * Paging data from a response, mapped by Gson from next_url and next_max_id.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

public class Pagination implements Serializable {
    private String nextUrl;
    private String nextMaxId;

    public String getNextUrl() {
        return nextUrl;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }
}
