/*
 * Downloads files for a list of SaveTask objects passed in the intent, one after another on the
 * IntentService worker thread. Each task's remote URL is copied into its local file. The outcome
 * goes through mainThreadHandler, so sendResponse posts a SaveServiceServiceHelperEvent to
 * EventBus from the main thread, carrying a SaveServiceError when the download threw. A failing
 * task does not stop the remaining ones.
 */
package bml.prods.instasave.save;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class SaveService extends IntentService {

    private final static String TAG = "SaveService";
    public static final String ARG_SAVE_TASKS = "ARG_SAVE_TASKS";

    /**
     * One 2 KB copy buffer reused by every download; onHandleIntent handles one intent at a time,
     * so no two downloads use it at once.
     */
    private byte[] data;
    private Handler mainThreadHandler;

    public SaveService() {
        super("SaveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        data = new byte[2048];
        // Built in onCreate, which runs on the main thread, so runnables posted from the worker
        // thread run there.
        mainThreadHandler = new Handler();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        Bundle extras = intent.getExtras();
        // Intents without extras or without a task list do nothing and post no event.
        if (extras != null) {
            List<SaveTask> saveTasks = (List<SaveTask>) extras.getSerializable(ARG_SAVE_TASKS);
            if (saveTasks != null) {
                for (final SaveTask saveTask : saveTasks) {
                    try {
                        startDownload(saveTask.getRemoteUrl(), saveTask.getLocalFile());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendResponse(saveTask, null);
                            }
                        });
                    } catch (final Exception ex) {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendResponse(saveTask, new SaveServiceError(ex));
                            }
                        });
                    }
                }
            }
        }
    }

    private void startDownload(String remoteUrl, File localFile) throws IOException {
        URL url = new URL(remoteUrl);
        URLConnection connection = url.openConnection();
        // Connecting may take at most 5000 ms before it fails.
        connection.setConnectTimeout(5000);
        connection.connect();

        // download the file
        InputStream input = new BufferedInputStream(
                connection.getInputStream());
        OutputStream output = new FileOutputStream(localFile);

        int count;
        boolean copied = false;

        try {
            // read returns -1 at end of stream; each chunk writes only the count of bytes actually
            // read.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            copied = true;
        } finally {
            // The streams are closed whether or not the copy finished; close errors are ignored.
            try {
                output.close();
                input.close();
            } catch (IOException ignored) {
            }
            // A copy that failed part way leaves no partial file, so saving again downloads it.
            if (!copied) localFile.delete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    private void sendResponse(SaveTask saveTask, SaveServiceError saveServiceError) {
        SaveServiceServiceHelperEvent saveServiceResponse = new SaveServiceServiceHelperEvent(saveTask, saveServiceError);
        // Posted on the main thread, since sendResponse is only called from runnables handed to
        // mainThreadHandler.
        EventBus.getDefault().post(saveServiceResponse);
    }

}
