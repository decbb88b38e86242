/*
 * Holds app-wide state. When the process starts it builds the REST, save, typeface and analytics
 * helpers once, opens a private preferences file named after the package, and hands these out
 * through getters. The save path and access token live in that preferences file. On first run the
 * save path defaults to an InstaSave folder under the public Pictures directory, and that folder
 * is created on every start. getFolderFromRequestType maps a photo list type to the subfolder name
 * used under the save path.
 */
package bml.prods.instasave;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.rest.service.RestServiceHelper;
import bml.prods.instasave.save.SaveServiceHelper;

import java.io.File;

public class InstaSaveApplication extends Application {

    /**
     * These keys live in the package-named preferences file, which is a different file from the
     * default shared preferences used by the settings screen.
     */
    private static final String PATH_PREF = "path";
    private static final String ACCESS_TOKEN_PREF = "accessToken";

    public static final String FOLDER = "InstaSave";
    public static final String ETC_FOLDER = "etc";
    public static final String FAVS_FOLDER = "likes";
    public static final String OWN_FOLDER = "own";
    public static final String FEED_FOLDER = "feed";

    private SharedPreferences preferences;
    private RestServiceHelper restServiceHelper;
    private SaveServiceHelper saveServiceHelper;
    private TypefaceManager typefaceManager;
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        restServiceHelper = new RestServiceHelper(this);
        saveServiceHelper = new SaveServiceHelper(this);
        typefaceManager = new TypefaceManager(this);
        analytics = new Analytics(this);

        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        //Init path
        String savePath = preferences.getString(PATH_PREF, null);
        if (savePath == null) {
            // Example: with Pictures at /storage/emulated/0/Pictures the default is
            // /storage/emulated/0/Pictures/InstaSave. It is stored so that later starts and
            // getSavePath return the same value.
            savePath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()+"/"+FOLDER;
            preferences.edit().putString(PATH_PREF, savePath).apply();
        }

        //Create folder
        new File(savePath).mkdirs();


        //Count startups
        int startups = preferences.getInt("startUps", 0);
        // The counter is read and increased by one on every onCreate; apply writes to disk
        // asynchronously but updates the in-memory value at once.
        preferences.edit().putInt("startUps",startups+1).apply();


    }

    /**
     * Any type other than OWN, LIKED and FEED, including POPULAR, resolves to the etc folder.
     */
    public static String getFolderFromRequestType(FragmentListPhotos.RequestType type){
        return  type.equals(FragmentListPhotos.RequestType.OWN) ? OWN_FOLDER
                :
                type.equals(FragmentListPhotos.RequestType.LIKED) ? FAVS_FOLDER
                        :
                        type.equals(FragmentListPhotos.RequestType.POPULAR) ? ETC_FOLDER
                                :
                                        type.equals(FragmentListPhotos.RequestType.FEED) ? FEED_FOLDER : ETC_FOLDER;
    }

    public RestServiceHelper getRestServiceHelper() {
        return restServiceHelper;
    }

    public SaveServiceHelper getSaveServiceHelper() {
        return saveServiceHelper;
    }

    //Preferences
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Returns null until setAccessToken has stored a token.
     */
    public String getAccessToken(){
        return preferences.getString(ACCESS_TOKEN_PREF, null);
    }

    /**
     * Not null after onCreate, because onCreate writes a default path when none is stored.
     */
    public String getSavePath() {
        return preferences.getString(PATH_PREF, null);
    }

    public void setAccessToken(String token){
        preferences.edit().putString(ACCESS_TOKEN_PREF, token).apply();
    }

    public void setSavePath(String path){
        preferences.edit().putString(PATH_PREF, path).apply();
    }



    public TypefaceManager getTypefaceManager() {
        return typefaceManager;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

}
