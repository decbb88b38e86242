/*
 * Zips every .jpg and .mp4 file under the save path into a backup archive inside that same folder,
 * on a background thread with a progress dialog, then offers to share the archive. onPreExecute
 * runs on the UI thread and fixes the source folder, the archive file and the dialog's maximum.
 * doInBackground writes the archive through startZip, zipDirectory and zipFile, and each written
 * file bumps progress and publishes it to onProgressUpdate. onPostExecute closes the dialog, then
 * either asks whether to send the zip or shows an error toast and reports the failure to
 * analytics.
 */
package bml.prods.instasave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTask extends AsyncTask<Void, Integer, Boolean> {

    private Activity activity;
    private InstaSaveApplication instaSaveApplication;
    private ProgressDialog progressDialog;

    private File zipDestination;
    private File dirToZip;
    /**
     * Count of files written so far; it is reset in onPreExecute and then changed only in the
     * background zipping loop.
     */
    private int progress;

    public ZipTask(Activity activity, InstaSaveApplication application) {
        this.activity = activity;
        instaSaveApplication = application;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        String savePath = instaSaveApplication.getSavePath();
        dirToZip = new File(savePath);

        Time time = new Time();
        time.setToNow();
        // The name holds day, month, two-digit year, hour and minute. Two runs within the same
        // minute target the same file, and FileOutputStream overwrites it.
        String zipName = "backup_"+time.format("%d_%m_%y_%H%M")+".zip";
        zipDestination = new File(savePath+"/"+zipName);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(activity.getString(R.string.ziping));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum is counted with the same filter and recursion that zipDirectory uses, so the
        // bar reaches full when the last file is written. The .zip archive itself does not match
        // the filter.
        progressDialog.setMax(countFilesToZip(dirToZip));
        progress = 0;
        progressDialog.setProgress(progress);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            startZip(dirToZip, zipDestination);
        } catch (IOException e) {
            // Returning false sends onPostExecute to the error branch.
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progressDialog.cancel();

        if (success) {
            createSendConfirmationDialog();
        } else {
            Toast.makeText(activity, activity.getString(R.string.zip_error), Toast.LENGTH_LONG).show();
            instaSaveApplication.getAnalytics().reportError("ZipError","IOException","ZipTask");
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
        progressDialog.setMessage(String.format(activity.getString(R.string.zipped), values[0]));

        super.onProgressUpdate(values);
    }

    //Utils

    private void startZip(File dirToZip, File zipDestination) throws IOException {

        // The finally block closes the stream even when an entry fails; on success, closing is
        // also what writes the zip's central directory.
        ZipOutputStream zipWriter = new ZipOutputStream(new FileOutputStream(zipDestination));
        try {
            zipDirectory(dirToZip, dirToZip, zipWriter);
        } finally {
            zipWriter.close();
        }
    }

    private boolean includeFileInZip(File file){
        // The match is by substring, so a name such as a.jpg.txt also counts.
        return file.getName().contains(".jpg") || file.getName().contains(".mp4");
    }

    private int countFilesToZip(File dir) {

        int total = 0;

        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    total+=countFilesToZip(file);
                } else {
                    if(includeFileInZip(file))
                        total++;
                }
            }
        }

        return total;
    }

    /**
     * rootDir stays fixed through the recursion so that every entry name is relative to the top
     * folder.
     */
    private void zipDirectory(File dirToZip, File rootDir, ZipOutputStream zipWriter) throws IOException {

        File[] files = dirToZip.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipDirectory(file, rootDir, zipWriter);
                } else {
                    if(includeFileInZip(file)) {
                        zipFile(file, rootDir, zipWriter);
                        progress++;
                        publishProgress(progress);
                    }
                }
            }
        }

    }

    private void zipFile(File fileToZip, File rootDir, ZipOutputStream zipWriter) throws IOException {

        byte[] buffer = new byte[8192];
        int read;
        FileInputStream in = new FileInputStream(fileToZip);
        // Example: root /p/InstaSave and file /p/InstaSave/own/x.jpg give the entry own/x.jpg; the
        // +1 drops the leading separator.
        ZipEntry ze = new ZipEntry(fileToZip.getPath().substring(rootDir.getPath().length() + 1));
        try {
            zipWriter.putNextEntry(ze);

            // Copies in 8 KB chunks until read returns -1 at end of file.
            while(-1 != (read = in.read(buffer))) {
                zipWriter.write(buffer, 0, read);
            }

            zipWriter.closeEntry();
        } finally {
            in.close();
        }
    }

    private void createSendConfirmationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.send_confirmation);

        builder.setNegativeButton(R.string.no, null);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent sendZip = new Intent(Intent.ACTION_SEND);
                sendZip.setType("application/zip");
                sendZip.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + zipDestination.getPath()));
                activity.startActivity(Intent.createChooser(sendZip, activity.getString(R.string.send_choose)));
            }
        });

        builder.show();
    }
}
