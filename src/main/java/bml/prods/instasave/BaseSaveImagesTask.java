/*
 * Downloads every Instagram item in a response to a per-feed folder on storage, one at a time, as
 * a background task with a progress dialog. The constructor fixes the item count, which sizes the
 * dialog in onPreExecute and bounds the loop in doInBackground. Each item saved or skipped moves
 * the bar forward through onProgressUpdate. The first I/O error stops the loop and is kept in the
 * shared exception field, from which onPostExecute picks the error code shown to the user. Each
 * new file is broadcast to the media scanner so it appears in the gallery.
 */
package bml.prods.instasave;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.instagramapi.InstagramObject;
import bml.prods.instasave.instagramapi.InstagramResponse;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class BaseSaveImagesTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Created in onPreExecute and used from the UI-thread callbacks.
     */
    protected ProgressDialog progressDialog;
    protected SharedPreferences preferences;
    /**
     * Number of items in the response; it is the dialog's maximum and the loop bound.
     */
    protected int count;
    protected BaseActivity context;
    protected FragmentListPhotos.RequestType type;
    protected InstagramResponse response;
    /**
     * One intent shared by every scan broadcast; only its data URI changes per file.
     */
    protected Intent mediaScanIntent;
    /**
     * Set by doInBackground just before it returns false; onPostExecute reads it to choose the
     * message.
     */
    protected Exception exception;

    public BaseSaveImagesTask(
            BaseActivity context,
            FragmentListPhotos.RequestType type,
            InstagramResponse response) {
        this.context = context;
        this.type = type;
        this.response = response;
        this.count = this.response.objects.size();
        this.mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        this.preferences = BaseActivity.preferences;
    }

    /**
     * Builds the time part of a file name. Example: 1000 seconds in a zone at UTC+2 with no
     * daylight time gives 1,000,000 + 7,200,000 ms, formatted as "1970-01-01_02-16-40".
     */
    private String getLocalDateStringFromUTC(long utcSecondsTimestamp) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // The offset below is the only shift, so the formatter itself applies no zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Daylight savings are added only when the device zone is in daylight time at the moment
        // of the call.
        int offset = TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(new Date()) ? TimeZone.getDefault().getDSTSavings() : 0);

        // Seconds to milliseconds, shifted to local time.
        return sdf.format(new Date(utcSecondsTimestamp * 1000 + offset));
    }


    @Override
    protected Boolean doInBackground(Void... voids) {

        String dirPath = BaseActivity.preferences.getString("path", null);
        String dirName = "";

        // If the type matches none of the four, dirName stays empty and files go straight into
        // dirPath.
        if (type.equals(FragmentListPhotos.RequestType.OWN)) {
            dirName = "own";
        } else if (type.equals(FragmentListPhotos.RequestType.LIKED)) {
            dirName = "likes";
        } else if (type.equals(FragmentListPhotos.RequestType.POPULAR)) {
            dirName = "popular";
        }  else if (type.equals(FragmentListPhotos.RequestType.FEED)) {
            dirName = "feed";
        }

        File file = new File(dirPath + "/" + dirName);
        file.mkdirs();


        for (int i=0; i < count; i++){

            try {

                InstagramObject object = response.objects.get(i);
                String fileUrl;
                // Two names are checked for an existing copy: poster plus local date, and the item
                // id; only the first is ever written.
                String outputFileName = Utils.clearString(object.poster + "_" + getLocalDateStringFromUTC(object.createdTime));
                String ext;

                fileUrl = (object.type == InstagramObject.ObjectType.IMAGE) ? object.normalRes : object.video;
                // Any URL containing ".jpg" anywhere gets ".jpg"; every other URL gets ".mp4".
                ext = fileUrl.contains(".jpg") ? ".jpg" : ".mp4";

                File outputFile = new File(file, outputFileName + ext);
                File outputFileExt = new File(file, object.id + ext);

                // Items already on disk are skipped but still count toward progress, so re-running
                // a save fetches only new items.
                if ( !outputFile.exists() && !outputFileExt.exists() ) {

                    // Created before the download; a failed transfer deletes it again, so later
                    // runs download the item once more.
                    outputFile.createNewFile();
                    HttpURLConnection connection = null;
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        URL url = new URL(fileUrl);

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setInstanceFollowRedirects(true);

                        input = connection.getInputStream();
                        output = new FileOutputStream(outputFile);

                        // Closing happens in the finally block, output first; an IOException from
                        // close reaches the outer catch like any other.
                        Utils.copyStream(input, output);

                        output.flush();
                    } catch (IOException e) {
                        outputFile.delete();
                        throw e;
                    } finally {
                        if (output != null) output.close();
                        if (input != null) input.close();
                        if (connection != null) connection.disconnect();
                    }

                    galleryAddPic(outputFile.getPath());
                }

                // i + 1 is the number of items handled so far, so the bar reaches count when the
                // loop ends.
                publishProgress(i + 1);

            } catch (MalformedURLException e) {
                exception = e;
                return false;
            } catch (FileNotFoundException e) {
                exception = e;
                return false;
            } catch (IOException e) {
                exception = e;
                return false;
            }

        }

        return true;
    }

    protected void galleryAddPic(String filePath) {
        // Each saved file gets its own scan request so the gallery indexes it.
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // An IllegalArgumentException from cancelling the dialog is ignored so the result is still
        // reported.
        try {
            progressDialog.cancel();
        } catch (IllegalArgumentException ignore) {

        }

        if (!result) {
            Tracker gaTracker = Analytics.getGaTracker(context);
            // The instanceof checks follow the same order as the catches: subclasses before
            // IOException, which would otherwise match all three. Codes 1 to 3 are filled into the
            // save_error text.
            if (exception instanceof MalformedURLException) {
                Toast.makeText(context, String.format(context.getResources().getString(R.string.save_error), 1), Toast.LENGTH_LONG).show();
                gaTracker.send(new HitBuilders.ExceptionBuilder().setDescription("MalformedURLException@BaseSaveImagesTask").setFatal(false).build() );
            }
            else if (exception instanceof FileNotFoundException) {
                Toast.makeText(context, String.format(context.getResources().getString(R.string.save_error), 2), Toast.LENGTH_LONG).show();
                gaTracker.send(new HitBuilders.ExceptionBuilder().setDescription("FileNotFoundException@BaseSaveImagesTask").setFatal(false).build() );
            }
            else if (exception instanceof IOException) {
                Toast.makeText(context, String.format(context.getResources().getString(R.string.save_error), 3), Toast.LENGTH_LONG).show();
                gaTracker.send(new HitBuilders.ExceptionBuilder().setDescription("IOException@BaseSaveImagesTask").setFatal(false).build() );
            }
        }
        else {
            Toast.makeText(context, R.string.save_complete, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(context.getString(R.string.downloading));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Determinate bar measured in items, not bytes.
        progressDialog.setMax(count);
        progressDialog.setProgress(0);
        // Cancelling the dialog also asks the task to stop; the dialog itself cannot be cancelled
        // by the user because setCancelable is false.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()   {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancel(true);
                progressDialog.cancel();
            }
        });

        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        progressDialog.setProgress(values[0]);
        // The count of items handled is filled into the saved text.
        progressDialog.setMessage(String.format(context.getString(R.string.saved), values[0]));

        super.onProgressUpdate(values);
    }



}
