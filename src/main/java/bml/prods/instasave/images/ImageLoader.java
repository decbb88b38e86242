/*
 * Shows images in ImageViews from a memory cache, else from a file cache or the network on a
 * five-thread pool, then sets them on the UI thread. imageViews maps each view to the URL it was
 * last asked to show. Every stage checks that map, so a view reused for another URL never receives
 * an older image. After destroy the pool is shut down, and showImageInView only records the
 * mapping.
 */
package bml.prods.instasave.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import bml.prods.instasave.R;
import bml.prods.instasave.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader {
	
	private MemoryCache memoryCache = new MemoryCache();
	private FileCache fileCache;
	/**
	 * Weak keys let views be garbage-collected while their last requested URL is still mapped; the
	 * map is synchronized because worker threads read it.
	 */
	private Map imageViews;
	private ExecutorService executorService;
    /**
     * Passed to FileCache.getFile for every URL.
     */
    private boolean saveToCache;
	
	public ImageLoader(Context context, boolean saveToCache){
		fileCache = new FileCache(context);
		executorService=Executors.newFixedThreadPool(5);
        this.saveToCache = saveToCache;

        imageViews = Collections.synchronizedMap(new WeakHashMap());
	}
	
	public void destroy() {
		executorService.shutdownNow();
		imageViews.clear();
		memoryCache.clear();
		fileCache.clearNotPermanentFiles();
	}

    public void showImageInView(String url, ImageView imageView) {
		// Recorded first so the latest request for a view always wins over loads still running.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);

		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
            if ( !executorService.isShutdown() ) {

                PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
                try {
                    // A RejectedExecutionException means the pool was shut down after the check;
                    // the placeholder is still shown.
                    executorService.submit(new PhotosLoader(photoToLoad));
                } catch(RejectedExecutionException ignore) {

                }
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.loading);
                imageView.setBackgroundColor(0);

                // The cast requires the loading resource to inflate as an AnimationDrawable.
                AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
                anim.start();
            }
			
		}
	}

	
	/**
	 * True when the view now maps to another URL or to none, as after destroy clears the map.
	 */
	private boolean imageViewReused(PhotoToLoad photoToLoad){
		String tag = (String)imageViews.get(photoToLoad.imageView);
		if (tag == null || !tag.equals(photoToLoad.url)) {
			return true;
		}
		return false;
	}
	
	//URL and target view of one pending load
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		
		public PhotoToLoad(String u, ImageView i){
			url=u; 
			imageView=i;
		}
	}
	
	private class PhotosLoader implements Runnable {
	    private PhotoToLoad photoToLoad;
	    
	    private PhotosLoader(
	    		PhotoToLoad photoToLoad) {
	        this.photoToLoad = photoToLoad;
	    }

        /**
         * Returns null when the file is missing or cannot be decoded, which getBitmap treats as a
         * cache miss.
         */
        private Bitmap decodeFile(File f) {
            Bitmap b = null;
            try {
                FileInputStream fis = new FileInputStream(f);
                try {
                    b = BitmapFactory.decodeStream(fis);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ignore) {
                    }
                }
            } catch (FileNotFoundException ignore) {
            }
            return b;
        }

	    private Bitmap getBitmap(String url)
	    {
	        File f = fileCache.getFile(url, saveToCache);

	        Bitmap b = decodeFile(f);

	        if (b != null) {
				return b;
			}
	        
	        //from web
	        try {
	            URL imageUrl = new URL(url);
	            
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);

	            InputStream is = connection.getInputStream();

	            OutputStream os = new FileOutputStream(f);

                try {
                    Utils.copyStream(is, os);
                } finally {
                    os.close();
                    is.close();
                    connection.disconnect();
                }

                // The bitmap is decoded from the freshly written cache file rather than from the
                // network stream.
                return decodeFile(f);

	        } catch (Throwable ex){
	        	// A failed download leaves no truncated file in the cache.
	        	if(ex instanceof OutOfMemoryError)
	        		memoryCache.clear();
	        	else
	        		f.delete();
	        	return null;
	        }
	    }

	    @Override
	    public void run() {
	    	// Checked before downloading so stale requests cost no network work.
	    	if ( imageViewReused(photoToLoad) )
	            return;
			
	    	Bitmap bmp = getBitmap(photoToLoad.url);
	    	
	    	// Cached before the second check, so a later request for the same URL can use this
	    	// result even if this view has moved on.
	    	memoryCache.put(photoToLoad.url, bmp);
	    	
	        if ( imageViewReused(photoToLoad) )
	            return;

	        BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);

	        // The view's context must be an Activity to reach its UI thread.
	        Activity a = (Activity) photoToLoad.imageView.getContext();
	        a.runOnUiThread(bd);
        }
    }

	//Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable {
	    private Bitmap bitmap;
	    private PhotoToLoad photoToLoad;
	    
	    public BitmapDisplayer(Bitmap b, PhotoToLoad p){
	        bitmap=b;
	        photoToLoad=p;
        }
	    
	    @Override
	    public void run() {
            // Checked again on the UI thread because the view may be rebound while this runnable
            // waits in the queue.
            if ( imageViewReused(photoToLoad) )
            	return;

            if(bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
                photoToLoad.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {
            	// A failed load keeps the animated placeholder on the view.
            	photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER);
            	photoToLoad.imageView.setImageResource(R.drawable.loading);

                AnimationDrawable anim = (AnimationDrawable) photoToLoad.imageView.getDrawable();
                anim.start();
            }
	        
	    }
	}
}
