/*
 * Carries a finished SaveTask from SaveService to SaveServiceHelper over EventBus, with the error
 * that failed it, or null on success.
 */
package bml.prods.instasave.save;

public class SaveServiceServiceHelperEvent {

    private SaveServiceError saveServiceError;
    private SaveTask saveTask;

    public SaveServiceServiceHelperEvent(SaveTask saveTask, SaveServiceError saveServiceError) {
        this.saveServiceError = saveServiceError;
        this.saveTask = saveTask;
    }

    public SaveServiceError getSaveServiceError() {
        return saveServiceError;
    }

    public boolean isError() {
        // A null error means success; the task itself is not checked.
        return saveServiceError != null;
    }

    public SaveTask getSaveTask() {
        return saveTask;
    }
}
