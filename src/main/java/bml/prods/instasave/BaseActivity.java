/*
 * Hosts the app's fragment navigation: one container is swapped between top-level screens, and
 * detail screens are pushed on the back stack above them. activeFragment records the current
 * top-level screen, survives recreation as its enum ordinal in the saved state, and decides
 * whether setActiveFragment does any work. Back-stack changes toggle the up arrow, and the up
 * arrow pops one entry. Subclasses supply only the layout. Fragments reach dialogs, logout and the
 * login callback through ActivityInterface, and start and stop are reported to analytics.
 */
package bml.prods.instasave;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.fragments.ActivityInterface;
import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.fragments.FragmentLogin;
import bml.prods.instasave.fragments.FragmentLowBar;
import bml.prods.instasave.fragments.FragmentSearch;
import bml.prods.instasave.fragments.FragmentUserInfo;
import bml.prods.instasave.fragments.FragmentViewBig;
import bml.prods.instasave.model.Media;

public abstract class BaseActivity extends AppCompatActivity implements ActivityInterface {

    protected FragmentManager fragmentManager;

    /**
     * Current top-level screen. Detail screens (VIEW_BIG, USER_INFO) are pushed on the back stack
     * and are never stored here.
     */
    protected FragmentType activeFragment;

    private static final String ACTIVE_FRAGMENT_ARG = "activeFragment";

    /**
     * The layout must contain fragmentContainer and a FragmentLowBar with id fragmentLowbar,
     * because setActiveFragment casts that fragment and calls it for every screen except LOGIN.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        fragmentManager = getSupportFragmentManager();
        // Runs after every push or pop, so the up arrow follows the back-stack depth without each
        // transaction updating it.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                //If there's inside another fragment, show up arrow to navigate back
                updateArrowBackNavigation();
            }
        });

        // On recreation the fragment manager restores the fragments itself, so only activeFragment
        // is read back and the arrow is resynced. Calling setActiveFragment here would pop the
        // restored back stack.
        if (savedInstanceState != null) {
            // The saved value is an ordinal, so reordering FragmentType changes which screen a
            // saved state maps to.
            activeFragment = FragmentType.values()[savedInstanceState.getInt(ACTIVE_FRAGMENT_ARG)];
            updateArrowBackNavigation();
        } else {
            // Fresh start goes to the feed, or to login when no access token is stored.
            setActiveFragment(FragmentType.FEED);
        }

        // With readAgain false, the XML defaults are applied only the first time and do not
        // overwrite values the user changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    }

    private void updateArrowBackNavigation() {
        // Up is shown only while a detail screen is stacked, for example one entry after opening a
        // photo and none after going back.
        boolean backStack = fragmentManager.getBackStackEntryCount() > 0;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(backStack);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getInstaSaveApplication().getAnalytics().reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getInstaSaveApplication().getAnalytics().reportActivityStart(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops one detail screen. The back-stack listener then hides the arrow once the stack is
        // empty.
        fragmentManager.popBackStack();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both paths in onCreate set activeFragment, so ordinal() has a value here.
        outState.putInt(ACTIVE_FRAGMENT_ARG, activeFragment.ordinal());
    }

    @Override
    public void setActiveFragment(FragmentType type) {
        // If there were fragments stacked, pop all the stack
        try {
            // Empties the back stack so no detail screens are left under the new top-level screen.
            // popBackStackImmediate throws IllegalStateException once state is saved, and that
            // case is ignored.
            while(fragmentManager.popBackStackImmediate()){
                ;
            }
        } catch (IllegalStateException e) {
        }
        // If there's no access token, show login fragment
        if (getInstaSaveApplication().getAccessToken() == null) {
            type = FragmentType.LOGIN;
        }

        // Choosing the screen already shown does not replace it, although the back stack was still
        // cleared above.
        if (type != activeFragment) {
            // The low bar lives outside the container, so it stays in place while the content is
            // replaced. It only needs its highlight moved.
            FragmentLowBar lowBarFragment = (FragmentLowBar) fragmentManager
                    .findFragmentById(R.id.fragmentLowbar);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The MenuButtons highlight
            if (type.equals(FragmentType.OWN)) {
                transaction.replace(R.id.fragmentContainer, FragmentListPhotos.newInstance(FragmentListPhotos.RequestType.OWN),
                        type.toString());
                lowBarFragment.selectButton(FragmentLowBar.BUTTON_OWN);
            } else if (type.equals(FragmentType.LIKED)) {
                transaction.replace(R.id.fragmentContainer, FragmentListPhotos.newInstance(FragmentListPhotos.RequestType.LIKED),
                        type.toString());
                lowBarFragment.selectButton(FragmentLowBar.BUTTON_LIKED);
            } else if (type.equals(FragmentType.FEED)) {
                transaction.replace(R.id.fragmentContainer, FragmentListPhotos.newInstance(FragmentListPhotos.RequestType.FEED),
                        type.toString());
                lowBarFragment.selectButton(FragmentLowBar.BUTTON_FEED);
            } else if (type.equals(FragmentType.SEARCH)) {
                transaction.replace(R.id.fragmentContainer, FragmentSearch.newInstance(), type.toString());
                lowBarFragment.selectButton(FragmentLowBar.BUTTON_SEARCH);
            } else if (type.equals(FragmentType.PRO)) {
                transaction.replace(R.id.fragmentContainer, FragmentPro.newInstance(), type.toString());
                lowBarFragment.selectButton(FragmentLowBar.BUTTON_PRO);
            } else if (type.equals(FragmentType.LOGIN)) {
                // Login highlights no low-bar button.
                transaction.replace(R.id.fragmentContainer, FragmentLogin.newInstance(), type.toString());
            }
            
            // Set before the commit, so a call made while the transaction is pending already sees
            // the new screen.
            activeFragment = type;
            // commitAllowingStateLoss lets the switch go through even when it runs after
            // onSaveInstanceState, for example from a late login callback.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void setFragmentViewPhotoVisible(Media media, FragmentListPhotos.RequestType type) {
        FragmentViewBig newFragment = FragmentViewBig.newInstance(media, type);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Stacked so back or up returns to the list it was opened from. The tag marks the screen,
        // but activeFragment keeps the list type.
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragmentContainer, newFragment, FragmentType.VIEW_BIG.toString());
        transaction.commit();
    }
    
    @Override
    public void setFragmentViewUserInfoVisible(String userId) {
        FragmentUserInfo newFragment = FragmentUserInfo.newInstance(userId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragmentContainer, newFragment, FragmentType.USER_INFO.toString());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and unknown ones go to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.action_preferences:
            startActivity(new Intent(this, PreferencesActivity.class));
            break;
        case R.id.action_logout:
            logout();
            break;
        case R.id.action_about:
            createAboutDialog();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    private void createAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        PackageInfo pInfo;
        try {
            // The about text needs the version name. If the package cannot be looked up, no dialog
            // is shown.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        builder.setTitle(R.string.app_name)
        .setMessage(String.format(getString(R.string.about_dialog), pInfo.versionName));

        builder.setPositiveButton(R.string.ok, null);

        builder.setNegativeButton(R.string.rate_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateOnMarket();
            }
            
        });

        AlertDialog dialog = builder.show();

        // The message view exists only after show(), so it is centered after the dialog is
        // displayed.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);

    }
    
    @Override
    public void createLongTouchHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.long_touch_help);
        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }
    
    @Override
    public void createSaveDialog(int size, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The message is formatted with the number of selected items and the current save path.
        builder.setMessage(String.format(getString(R.string.save_selected), size,
                getInstaSaveApplication().getSavePath()));
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, null);
        builder.show();

    }
    
    @Override
    public void setBannerVisibility(boolean visible) {
    }
    
    protected void rateOnMarket() {
        // A market: URI for this app's own package id, opened as a new task.
        String link = "market://details?id=" + getApplicationContext().getPackageName();
        Intent rateMyApp = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        rateMyApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(rateMyApp);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Sorry, unable to find market app", Toast.LENGTH_LONG).show();
        }

        // The app is marked rated even when no market app could be opened.
        getInstaSaveApplication().getPreferences().edit().putBoolean("rated", true).commit();
    }
    
    @Override
    public void logout() {
        // The token is cleared first so that setActiveFragment below falls through to LOGIN.
        getInstaSaveApplication().setAccessToken(null);
        // The cached lists belong to this user, so the next one fetches their own.
        getInstaSaveApplication().getRestServiceHelper().clearCache();
        Toast.makeText(this, R.string.logged_out, Toast.LENGTH_LONG).show();
        setActiveFragment(FragmentType.LOGIN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onAcessTokenRetrieved(String accessToken) {
        // A null token means login failed. FEED is still requested, and with no stored token
        // setActiveFragment turns it into LOGIN again.
        if (accessToken != null) {
            getInstaSaveApplication().setAccessToken(accessToken);
        } else {
            Toast.makeText(this, R.string.instagram_login_error, Toast.LENGTH_LONG).show();
        }
        setActiveFragment(FragmentType.FEED);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices whose brand or manufacturer matches this string, the menu key down is
        // consumed and the options menu is opened on key up instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "LGE".equalsIgnoreCase(Build.MANUFACTURER))) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "LGE".equalsIgnoreCase(Build.MANUFACTURER))) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public InstaSaveApplication getInstaSaveApplication() {
        // The cast requires the manifest to use InstaSaveApplication as the application class.
        return ((InstaSaveApplication) getApplication());
    }

    public enum FragmentType {
        FEED, OWN, LIKED, SEARCH, LOGIN, PRO, USER_INFO, VIEW_BIG
    }

}
