/*
 * Supplies a grid with one photo cell per object in an InstagramResponse. Each cell shows the
 * object's thumbnail through an ImageLoader owned by the adapter. It also shows a selection mask
 * read from a parallel list and a camera badge for video objects. The response and the selection
 * list are held by reference and read on every getView call, so caller changes appear as cells are
 * redrawn.
 */
package bml.prods.instasave.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.images.ImageLoader;
import bml.prods.instasave.instagramapi.InstagramObject;
import bml.prods.instasave.instagramapi.InstagramResponse;

import java.util.LinkedList;

public class LazyAdapter extends BaseAdapter {
	private InstagramResponse response;
	/**
	 * Holds one Boolean per item, aligned by index with response.objects; a null entry fails when
	 * unboxed in getView.
	 */
	private LinkedList selected;
	private Context context;

	private LayoutInflater inflater = null;
	public ImageLoader imageLoader; 

	public LazyAdapter(InstagramResponse r, LinkedList s, Context context, boolean useCache) {
		selected = s;
		response = r;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each adapter creates its own loader, and useCache is passed to it unchanged.
		imageLoader = new ImageLoader(context, useCache); 
	}
	
	/**
	 * Frees the loader through destroy; getView still uses the same loader afterward.
	 */
	public void clear() { imageLoader.destroy(); }

	@Override
	public int getCount() {
		return response.objects.size();
	}

	@Override
	public Object getItem(int position) {
		return response.objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not follow an item if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// A layout is inflated only when no recycled cell is given. A recycled cell keeps its old
		// visibilities, so each one below is set in both directions.
		if (convertView == null) { vi = inflater.inflate(R.layout.gridview_photos, null); }
		
		ImageView image = (ImageView)vi.findViewById(R.id.grid_item_image);
		imageLoader.showImageInView(response.objects.get(position).thumbnail, image);
		
		ImageView selectMask = (ImageView)vi.findViewById(R.id.grid_item_selected);
		selectMask.setVisibility((Boolean)selected.get(position) ? View.VISIBLE : View.INVISIBLE);
		
		boolean isVideo = response.objects.get(position).type.equals(InstagramObject.ObjectType.VIDEO);
		TextView videoText = (TextView)vi.findViewById(R.id.videoTextView);
		// The video label is only shown in the free flavor
		videoText.setVisibility(isVideo && "pro".contains("free") ? View.VISIBLE : View.INVISIBLE);
		if (videoText.getVisibility() == View.VISIBLE) {
			TypefaceManager.getInstance(context).setTypeface(videoText);
		}
		
		ImageView camera = (ImageView)vi.findViewById(R.id.camera);
		camera.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);
		
		return vi;
	}
}
