/*
 * Downloads every media object of a response into a subfolder of the saved path, off the UI
 * thread, while a horizontal progress dialog counts the items. Each item is named from its cleaned
 * caption, skipped if that file already exists, and announced to the media scanner, with progress
 * published after each one. The first failure stops the loop and returns -1, which onPostExecute
 * turns into an error toast; otherwise the task returns 0 and a success toast is shown.
 */
package bml.prods.instasave.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import bml.prods.instasave.instagramapi.InstagramResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveImagesTask extends AsyncTask<Void, Integer, Integer> {

	private Context _context;
	private ProgressDialog _progressDialog;
	private BaseActivity.FragmentType _type;
	private InstagramResponse _response;
	private int _count;
	private Intent _mediaScanIntent;
	
	public SaveImagesTask(Context c,BaseActivity.FragmentType type,InstagramResponse response){
		_context=c;
		_type=type;
		_response=response;
		// The count is fixed here, so the loop and the dialog's maximum both use the object total
		// at construction time.
		_count=_response._objects.size();
		_mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		
		String path=BaseActivity._preferences.getString("path", null);
		
	    String folder="";
	    // A fragment type other than these three leaves the folder empty, so files go directly
	    // under path + "/".
	    if(_type.equals(BaseActivity.FragmentType.OWN)) folder="own";
	    else if(_type.equals(BaseActivity.FragmentType.LIKED)) folder="likes";
	    else if(_type.equals(BaseActivity.FragmentType.POPULAR)) folder="popular";
	    File myDir=new File(path+"/"+folder);
	    myDir.mkdirs();
	    
        for(int i=0;i<_count;i++){
	    	
	    	try {
	    		
	    		//get file name and extension
	    		String fname = Utils.clearString(_response._objects.get(i)._caption);
	    		// Any URL containing ".jpg" is saved as a picture and everything else as ".mp4".
	    		// For example, a caption cleaned to "sunset" with a .jpg URL under OWN gives
	    		// <path>/own/sunset.jpg.
	    		String extension=_response._objects.get(i)._normalRes.contains(".jpg")?".jpg" : ".mp4";
	    		
	    		//create a file to write the media data
	    		File file = new File(myDir, fname +extension);
	    		
	    		//if file not exist download it
	    		if(!file.exists()){
		    		URL imageUrl = new URL(_response._objects.get(i)._normalRes);
		    	    HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					InputStream is=conn.getInputStream();
		    	    OutputStream os = new FileOutputStream(file);
		    	    try {
		    	    	Utils.copyStream(is,os);
		    	    	os.flush();
		    	    } catch (Exception e) {
		    	    	// A failed download leaves no partial file, so saving again downloads it.
		    	    	file.delete();
		    	    	// Rethrown after cleanup so the outer catch ends the whole task with -1.
		    	    	throw e;
		    	    } finally {
		    	    	os.close();
		    	    	is.close();
		    	    	conn.disconnect();
		    	    }
	    		}
	    	    // Runs for files that already existed too, so the scanner hears about every item.
	    	    galleryAddPic(file.getPath());
	    	    
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return -1;
	    	}
	    	// Reports the number of items done so far, e.g. 3 after the third, against the dialog
	    	// maximum of _count.
	    	publishProgress(i+1); 
	    }
	    return 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		_progressDialog=new ProgressDialog(_context);
		_progressDialog.setTitle(R.string.app_name);
		_progressDialog.setMessage(_context.getString(R.string.downloading));
		_progressDialog.setCancelable(false);	
		_progressDialog.setIndeterminate(false);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMax(_count);
		_progressDialog.setProgress(0);
		
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SaveImagesTask.this.cancel(true);
				_progressDialog.cancel(); 
			}
		});
		
		_progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		try{
		// Cancelling a dialog whose window is already gone can throw IllegalArgumentException. It
		// is ignored so the result toast still shows.
		_progressDialog.cancel(); 
		}
		catch(IllegalArgumentException e){}
		
		if(result!=-1)
			Toast.makeText(_context, R.string.save_complete, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(_context, R.string.save_error, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		_progressDialog.setProgress(values[0]);
		_progressDialog.setMessage(String.format(_context.getString(R.string.saved),values[0]));
		super.onProgressUpdate(values);
	}
	
	private void galleryAddPic(String path){
		  File f = new File(path);
		  Uri contentUri = Uri.fromFile(f);
		  // One intent is reused, and its data is replaced by each file's URI before broadcasting.
		  _mediaScanIntent.setData(contentUri);
		  _context.sendBroadcast(_mediaScanIntent);
		}
}
