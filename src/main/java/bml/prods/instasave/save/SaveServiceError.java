/*
 * Turns an exception into two strings for display and reporting: its simple class name as type,
 * and its message, or "N/A" when the message is null.
 */
package bml.prods.instasave.save;

public class SaveServiceError {

    private String type;
    private String message;

    public SaveServiceError(Exception ex) {
        type = ex.getClass().getSimpleName();
        message = ex.getMessage();
        if (message == null) message = "N/A";
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
