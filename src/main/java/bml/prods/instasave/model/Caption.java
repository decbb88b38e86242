/*
 * Serializable holder of a media item's caption text, filled from JSON by the Gson converter.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

public class Caption implements Serializable {
    private String text;

    public String getText() {
        return text;
    }
}
