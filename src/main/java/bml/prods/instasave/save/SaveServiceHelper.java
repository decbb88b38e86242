/*
 * Turns media items into SaveTask downloads for SaveService and tracks their progress in one
 * notification. saveMediaList adds the items to a running total and builds tasks only for files
 * not already on disk or queued. It counts the skipped ones as done and sends the rest to the
 * service. Each finished download arrives in onEvent, which either hands the file to the media
 * scanner or records the error, then advances the count. When the count reaches the total both
 * reset, and the first recorded error, if any, is shown in a toast.
 */
package bml.prods.instasave.save;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import bml.prods.instasave.ConcreteBaseActivity;
import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.R;
import bml.prods.instasave.Utils;
import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.model.Media;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SaveServiceHelper {

    private final static String TAG = "SaveServiceHelper";

    /**
     * One scan intent reused for every file; only its data URI changes per broadcast.
     */
    private Intent mediaScanIntent;
    private InstaSaveApplication application;
    private List<SaveServiceError> errorList;
    /**
     * Tasks sent to the service and not yet answered, checked so the same file is not queued
     * twice.
     */
    private List<SaveTask> runningTasksOnService;

    /**
     * Progress across all batches since the last reset: several saveMediaList calls before
     * completion add to one total.
     */
    private int filesSaved, totalFilesToSave;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public SaveServiceHelper(InstaSaveApplication application) {
        this.application = application;

        errorList = new LinkedList<>();

        mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        runningTasksOnService = new LinkedList<>();

        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        EventBus.getDefault().register(this);

        notificationBuilder = new NotificationCompat.Builder(application);
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(application, 0, new Intent(application, ConcreteBaseActivity.class), 0));
    }

    public void saveMedia(Media media, FragmentListPhotos.RequestType requestType) {
        List<Media> mediaList = new ArrayList<>(1);
        mediaList.add(media);
        saveMediaList(mediaList, requestType);
    }

    public void saveMediaList(List<Media> mediaList, FragmentListPhotos.RequestType requestType) {
        totalFilesToSave += mediaList.size();
        List<SaveTask> saveTasks = prepareSaveTasks(mediaList, requestType);
        // Items without a task already exist or are queued, so they count as saved at once.
        // Example: 5 items with 2 already on disk give 3 tasks, a total of 5 and filesSaved 2.
        int skipped = mediaList.size() - saveTasks.size();
        if (skipped > 0) {
            handleFileSaved(skipped);
        } else updateNotification();
        if (saveTasks.size() > 0) startService(saveTasks);
    }

    private void startService(List<SaveTask> saveTasks) {
        Intent intent = new Intent(application, SaveService.class);
        intent.putExtra(SaveService.ARG_SAVE_TASKS, (Serializable) saveTasks);
        runningTasksOnService.addAll(saveTasks);
        application.startService(intent);
    }

    private List<SaveTask> prepareSaveTasks(List<Media> mediaList, FragmentListPhotos.RequestType requestType) {
        List<SaveTask> saveTasks = new ArrayList<>(mediaList.size());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        for (Media media : mediaList) {
            String remoteUrl = (media.isImage() ? media.getImages() : media.getVideos()).getStandardResolution().getUrl();
            // The extension runs from the URL's last dot to its end, dot included.
            String extension = remoteUrl.substring(remoteUrl.lastIndexOf('.'));
            String localDateStringFromUTC = Utils.getLocalDateStringFromUTC(media.getCreatedTime());
            String filename = Utils.clearString(media.getUser().getUsername() + "_" + localDateStringFromUTC) + extension;
            // Preference value "1", the default, files by the request type's folder; any other
            // number files under the cleared username.
            int folderStyle = Integer.parseInt(sharedPreferences.getString("pref_folder_style", "1"));
            String folderName = folderStyle == 1 ? InstaSaveApplication.getFolderFromRequestType(requestType) : Utils.clearString(media.getUser().getUsername());
            File parent = new File(application.getSavePath() + "/" + folderName);
            File localFile = new File(parent, filename);
            // A file named only by the media id in the same folder also counts as already saved.
            File localFileId = new File(parent, media.getMediaId());
            SaveTask saveTask = new SaveTask(localFile, remoteUrl);
            // Duplicates are judged by SaveTask.equals, so a task with the same file and URL is
            // dropped whether it is running on the service or earlier in this list.
            if (!localFile.exists() && !localFileId.exists() && !runningTasksOnService.contains(saveTask) && !saveTasks.contains(saveTask)) {
                if (!parent.exists()) parent.mkdirs();
                saveTasks.add(saveTask);
            }
        }
        return saveTasks;
    }

    public void onEvent(SaveServiceServiceHelperEvent response) {
        SaveTask saveTask = response.getSaveTask();
        runningTasksOnService.remove(saveTask);
        if (response.isError()) handleDownloadError(response);
        else galleryAddPic(Uri.fromFile(saveTask.getLocalFile()));
        // Failed downloads count toward the total too, so a batch completes even when some files
        // fail.
        handleFileSaved(1);
    }

    private void handleFileSaved(int savedFiles) {
        filesSaved += savedFiles;
        // Runs before the reset below, so the last notification shows 100% and the completion or
        // error title.
        updateNotification();
        if (filesSaved == totalFilesToSave) {
            totalFilesToSave = 0;
            filesSaved = 0;
            if (!errorList.isEmpty()) {
                // Only the first error's message is shown; the formatted string also carries how
                // many errors there were.
                Toast.makeText(application, getFormattedErrorMessage(errorList.get(0)), Toast.LENGTH_LONG).show();
                errorList.clear();
            }
        }
    }

    private void handleDownloadError(SaveServiceServiceHelperEvent response) {
        errorList.add(response.getSaveServiceError());
        application.getAnalytics().reportError(response.getSaveServiceError().getType(), "N/A", "SaveServiceHelper");
    }

    private String getFormattedErrorMessage(SaveServiceError error) {
        String message = error.getMessage();
        // Messages longer than 40 characters are cut to their first 40.
        if(message.length() > 40) message = message.substring(0,40);
        return String.format(application.getString(R.string.save_error), errorList.size(), message);
    }

    private void galleryAddPic(Uri fileUri) {
        mediaScanIntent.setData(fileUri);
        application.sendBroadcast(mediaScanIntent);
    }

    private void updateNotification() {
        String title;
        if (filesSaved == totalFilesToSave) {
            if (!errorList.isEmpty()) {
                title = getFormattedErrorMessage(errorList.get(0));
            } else {
                title = application.getString(R.string.save_complete);
            }
        } else title = application.getString(R.string.downloading);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);

        // Example: 3 of 8 files gives 0.375 × 100 = 37.5, floored to 37%. With an empty list as
        // the first batch the total is 0, 0/0 is NaN, and the int cast yields 0.
        int progress = (int) Math.floor(((float) filesSaved / totalFilesToSave) * 100);
        notificationBuilder.setContentText(progress + "%");
        notificationBuilder.setProgress(totalFilesToSave, filesSaved, false);

        // Id 0 is always used, so each update replaces the one notification.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
