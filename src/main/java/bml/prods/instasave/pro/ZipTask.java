/*
 * Zips the saved backup folder into backup.zip inside it, then offers to share the archive.
 * onPreExecute shows a spinner and resolves both files from the "path" preference. doInBackground
 * builds the zip. onPostExecute shows an error toast or a yes/no dialog whose yes button opens a
 * share chooser. The fields _dir, _dest and _failed carry state from one step to the next, so the
 * steps depend on AsyncTask calling them in that order.
 */
package bml.prods.instasave.pro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class ZipTask extends AsyncTask<Void, Void, Void> {

	private Context _context;
	private ProgressDialog _progressDialog;
	private File _dir,_dest;
	private boolean _failed;
	
	public ZipTask(Context c){
		_context=c;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		_progressDialog=new ProgressDialog(_context);
		_progressDialog.setTitle(R.string.app_name);
		_progressDialog.setMessage(_context.getString(R.string.ziping));
		_progressDialog.setCancelable(false);	
		_progressDialog.setIndeterminate(true);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.show();
		
		// Reads the private preferences file named after the package.
		SharedPreferences prefs=_context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
		String path=prefs.getString("path", null);
		_dir=new File(path);
		_dest=new File(path+"/backup.zip");
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// An IOException is logged and marks the zip as failed, so onPostExecute offers no file
		// to send.
		try {
			Utils.zipDirectory(_dir,_dest);
		} catch (IOException e) {
			e.printStackTrace();
			// Set on the worker thread and read in onPostExecute; AsyncTask makes writes in
			// doInBackground visible there.
			_failed = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		_progressDialog.cancel();
		if (_failed)
			Toast.makeText(_context, R.string.zip_error, Toast.LENGTH_LONG).show();
		else
			createSendConfirmationDialog();
	}

	
	private void createSendConfirmationDialog(){
		AlertDialog.Builder builder= new AlertDialog.Builder(_context);
		builder.setTitle(R.string.app_name)
		.setMessage(R.string.send_confirmation);
		// No only closes the dialog and takes no further action.
		builder.setNegativeButton(R.string.no,null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		        	 
		        	// send the zip file with a share intent
		        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		 			intent.setType("application/zip");
		 			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+_dest.getPath()));
		 			_context.startActivity(Intent.createChooser(intent, _context.getString(R.string.send_choose)));
		         }
		     });
		builder.show();
		 
	}
	
}
