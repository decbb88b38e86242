/*
 * Feeds a grid with one cell per object in an InstagramResponse. Each cell shows the object's
 * thumbnail through an ImageLoader, a selection overlay driven by a parallel list of flags, and a
 * camera badge for videos. setActivity must run before any getView call, because it supplies the
 * inflater and creates the loader that getView uses.
 */
package bml.prods.instasave.pro;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import bml.prods.instasave.instagramapi.InstagramObject;
import bml.prods.instasave.instagramapi.InstagramResponse;

import java.util.LinkedList;

public class LazyAdapter  extends BaseAdapter{

    /**
     * Static, so every adapter shares one inflater and the latest setActivity call replaces it.
     */
    private static LayoutInflater _inflater=null;
    public ImageLoader _imageLoader; 
    private InstagramResponse _response;
    private LinkedList<Boolean> _selected;
	
 
    public LazyAdapter(InstagramResponse response,LinkedList<Boolean> selected) {
    	_selected=selected;
        _response=response;
    }
 
	public void setActivity(Activity activity,boolean saveToCache) {
		_inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loader is made only once, so later calls keep it along with the saveToCache choice
		// of the first call.
		if(_imageLoader==null) _imageLoader=new ImageLoader(activity.getApplicationContext(),saveToCache);
	}
 
	@Override
	public int getCount() {
	    return _response._objects.size();
	}
	
	@Override
	public Object getItem(int position) {return position;}
	
	@Override
	public long getItemId(int position) {return position;}
	
	public ImageLoader getImageLoader(){ return _imageLoader; }
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View vi=convertView;
	    if(convertView==null) vi = _inflater.inflate(R.layout.gridview_photos, null);
	    ImageView image=(ImageView)vi.findViewById(R.id.grid_item_image);
	    _imageLoader.DisplayImage(_response._objects.get(position)._thumbnail, image);
	    
	    // The selection list may be shorter than the object list, and cells past its end skip the
	    // overlay update.
	    if(position<_selected.size()){
	    	ImageView selected=(ImageView)vi.findViewById(R.id.grid_item_selected);
	    	selected.setVisibility(_selected.get(position)?View.VISIBLE:View.INVISIBLE);
	    	}
	    
	    ImageView camera=(ImageView)vi.findViewById(R.id.camera);
	    // The badge shows only when the object's type is VIDEO, and every other type hides it.
	    camera.setVisibility(!_response._objects.get(position)._type.equals(InstagramObject.ObjectType.VIDEO)?View.INVISIBLE:View.VISIBLE);

	    return vi;
	}
}
