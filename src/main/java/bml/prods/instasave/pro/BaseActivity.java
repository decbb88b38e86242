/*
 * Runs the app's single main screen. onCreate stores the shared preferences in a static field,
 * sets a default save folder if none is stored, builds the Instagram client, creates each content
 * fragment once in static fields and asks for the own-photos screen. setActiveFragment swaps the
 * fragment shown in topLevelRelative and shows the login fragment instead whenever no access token
 * is stored. The login web view ends in onAcessTokenRetrieved, which stores the token, and logout
 * removes it. The options menu leads to the save-path dialog, cache clearing, logout and the about
 * dialog.
 */
package bml.prods.instasave.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.instagramapi.InstagramApi;

import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

/**
 * Activity principal do programa.
 */
public class BaseActivity extends ActionBarActivity {
	/**
	 * The screens setActiveFragment can switch between; LOGIN is also used in place of any other
	 * value while no token is stored.
	 */
	public enum FragmentType { OWN, LIKED, POPULAR, LOGIN, PRO }
	
	// Static
	protected static final String POP_FOLDER = "popular";
	protected static final String FAVS_FOLDER = "likes";
	protected static final String OWN_FOLDER = "own";
	/**
	 * Appended to the public Pictures directory to form the default save path, and passed to the
	 * directory chooser as the folder name.
	 */
	protected static final String FOLDER = "InstaSave";

	/**
	 * Shared with InstagramApi, which reads the "acessToken" key from it and caches JSON responses
	 * under their request URL. It is assigned in onCreate, so it is null until an activity has
	 * been created.
	 */
	public static SharedPreferences _preferences;
	
	/**
	 * Static so the same fragment instances are reused when the activity is created again;
	 * onCreate only builds the ones still null.
	 */
	public static FragmentListPhotos _fragmentListPhotosOwn;
	public static FragmentListPhotos _fragmentListPhotosLiked;
	public static FragmentListPhotos _fragmentListPhotosPop;
	public static FragmentLogin _fragmentLogin;
	public static FragmentPro _fragmentPro;
	
	// Members
	private FragmentManager _fragmentManager;
	/**
	 * Type of the fragment last added. It starts null, so the first setActiveFragment call always
	 * runs a transaction.
	 */
	private FragmentType _actualFragment;
	private InstagramApi _instagramApi;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu);
		_fragmentManager = getSupportFragmentManager();
		 
		_preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		String path = _preferences.getString("path", null);
		
		// A default is written only when no path is stored, so a folder picked in the chooser is
		// kept across launches; e.g. the Pictures directory plus "/InstaSave".
		if(path == null) {
			String p = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
			String folder = p + "/" + BaseActivity.FOLDER; 
			_preferences.edit().putString("path", folder).commit();			
		}
		
		// Must come after the preferences are assigned, because the InstagramApi constructor
		// copies BaseActivity._preferences.
		_instagramApi = new InstagramApi(this);

		if(_fragmentLogin == null) {
			_fragmentLogin = new FragmentLogin();
		}		

		if(_fragmentListPhotosLiked == null) {
			_fragmentListPhotosLiked = new FragmentListPhotos();
			_fragmentListPhotosLiked.setType(FragmentType.LIKED);
		}
		
		if(_fragmentListPhotosOwn == null) {
			_fragmentListPhotosOwn = new FragmentListPhotos();
			_fragmentListPhotosOwn.setType(FragmentType.OWN);
		}
		
		if(_fragmentListPhotosPop == null) {
			_fragmentListPhotosPop = new FragmentListPhotos();
			_fragmentListPhotosPop.setType(FragmentType.POPULAR);
		}

		if(_fragmentPro == null) {
			_fragmentPro = new FragmentPro();
		}
		
		// Without a stored token this becomes the login screen.
		setActiveFragment(FragmentType.OWN);
	}

	public void setActiveFragment(FragmentType type) {
		if(_preferences.getString("acessToken", null) == null) {
			type = FragmentType.LOGIN;
		}
		
		// Asking for the screen already shown does nothing. This is why a second
		// onAcessTokenRetrieved call for the same login causes no second swap.
		if(!type.equals(_actualFragment)) {
			FragmentTransaction trans  = _fragmentManager.beginTransaction();
		
			List<Fragment> frags = _fragmentManager.getFragments();
			
			// Removes every fragment except the bottom bar. A photo list first has its request
			// task stopped, and only then is it removed.
			for(Fragment f : frags) {
				if(!(f instanceof FragmentLowBar)) {				 
					
					if(f instanceof FragmentListPhotos) {
						((FragmentListPhotos)f).stopRequestTask();
					}
					
					trans.remove(f);
				}				
			}
			
			if(type.equals(FragmentType.OWN)) {
				trans.add(R.id.topLevelRelative, _fragmentListPhotosOwn);
				_actualFragment = FragmentType.OWN;
			} else if(type.equals(FragmentType.LIKED)) {
				trans.add(R.id.topLevelRelative, _fragmentListPhotosLiked);
				_actualFragment = FragmentType.LIKED;
			} else if(type.equals(FragmentType.POPULAR)) {
				trans.add(R.id.topLevelRelative, _fragmentListPhotosPop);
				_actualFragment = FragmentType.POPULAR;
			} else if(type.equals(FragmentType.PRO)) {
				trans.add(R.id.topLevelRelative, _fragmentPro);
				_actualFragment = FragmentType.PRO;
			} else if(type.equals(FragmentType.LOGIN)) {
				trans.add(R.id.topLevelRelative, _fragmentLogin);
				_actualFragment = FragmentType.LOGIN;
			}
			
			// Removal of the old fragments and addition of the new one happen together in this
			// single commit.
			trans.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
		switch(item.getItemId()) {
			case R.id.action_save_path:
				createPathDialog();
				break;
			case R.id.action_clear_cache:
				// Clears the cache reached through FileCache's shared instance, then confirms it
				// with a toast.
				FileCache cache = FileCache.getInstance(this);
				
				cache.clear();
				Toast.makeText(this, getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
				break;
			case R.id.action_logout:
				logout();
				break;
			case R.id.action_about:
				createAboutDialog();
				break;
			default:
				// Items not handled here go to the superclass, whose result is returned.
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		
		return returnValue;
	}	

	protected void setPath() {
		Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
			
		chooserIntent.putExtra("directory_name", BaseActivity.FOLDER);		
		// Request code 0 is the one onActivityResult checks for.
		startActivityForResult(chooserIntent, 0);			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			// 1: directory chosen in the chooser
			if (resultCode == 1) {
				// The chosen folder replaces the stored "path", so later reads of that key, such
				// as the save-path dialog, use it.
				String dir = (String) data.getExtras().get("selected_dir");				
				BaseActivity._preferences.edit().putString("path", dir).commit();
				
				Toast.makeText(this, String.format(getString(R.string.saving_to), dir), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void createAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		PackageInfo pInfo = null;
		
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {		
			e.printStackTrace();
		}
		
		// The app's version name fills the about_dialog format string.
		builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.about_dialog), pInfo.versionName));
		builder.setPositiveButton(R.string.ok, null);		
		builder.setNegativeButton(R.string.rate_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rateOnMarket();
			}
		});
			
		AlertDialog dialog = builder.show();

	    // The message view is looked up only after show(), and its text is then centred.
	    TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);
	}
	
	private void createPathDialog() {
		
		// Shows the stored save folder. Its "change" button opens the directory chooser through
		// setPath.
		String p = _preferences.getString("path", null);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.saving_to), p));
		builder.setPositiveButton(R.string.ok, null);		
		builder.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPath();
			}
		});
			
		AlertDialog dialog = builder.show();

	    TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);
	}	
	
	private void rateOnMarket() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens the store page for this app's own package name.
		i.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
		startActivity(i);		
	}

	private void logout() {
		// With the token gone, setActiveFragment can only show the login screen until a new token
		// is stored.
		_preferences.edit().remove("acessToken").commit();
		
		Toast.makeText(this, R.string.logged_out, Toast.LENGTH_LONG).show();
		
		setActiveFragment(FragmentType.LOGIN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called by the login web view's client once the callback URL is reached, with null when no
	 * token could be split from it. After a null, no token is written, so setActiveFragment(OWN)
	 * still shows the login screen unless an earlier token remains stored.
	 */
	public void onAcessTokenRetrieved(String acessTokenValue) {
			
		if(acessTokenValue != null) {
			_preferences.edit().putString("acessToken", acessTokenValue).commit();
		} else {
			Toast.makeText(this, R.string.instagram_login_error, Toast.LENGTH_LONG).show();
		}
		
		setActiveFragment(FragmentType.OWN);
	}
	
	public InstagramApi getInstagramApi() {
		return _instagramApi;
	}
	
	/**
	 * Builds parameters that fill the parent, sit above the bottom bar, align to the top and use
	 * the activity margins. backParams is the same object as params.
	 */
	public RelativeLayout.LayoutParams getMainFragmentLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams backParams = params;
		backParams.addRule(RelativeLayout.ABOVE, R.id.fragment_lowbar);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		backParams.leftMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
		backParams.rightMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
		backParams.topMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
		backParams.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
		
		return backParams;
	}
}
