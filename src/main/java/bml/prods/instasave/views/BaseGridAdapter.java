/*
 * Shared base for the media grid adapters: subclasses decide in addData which items to keep, and
 * this class holds them and draws each grid cell. It keeps two parallel lists, the media and a
 * selection flag for each position, which must stay the same length and order. getView loads a
 * picture with Glide at a size chosen from the grid size preference, then sets the selection and
 * video markers. The selection methods read and change only the flag list.
 */
package bml.prods.instasave.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.MediaObjects;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseGridAdapter extends BaseAdapter {

    /**
     * Index i here pairs with index i in selected, so subclasses append to both together.
     */
    protected List<Media> mediaList;
    protected LinkedList<Boolean> selected;

    private Context context;
    private LayoutInflater inflater;
    private TypefaceManager typefaceManager;
    /**
     * Decides whether Glide stores loaded images on disk.
     */
    private boolean saveToCache;

    public BaseGridAdapter(InstaSaveApplication context, boolean saveToCache) {
        this.saveToCache = saveToCache;
        this.context = context;
        this.mediaList = new LinkedList<>();
        this.selected = new LinkedList<>();
        this.typefaceManager = context.getTypefaceManager();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (mediaList != null)
            return mediaList.size();
        else
            return 0;
    }

    @Override
    public Media getItem(int i) {
        if (mediaList != null)
            return mediaList.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled cell when one is given, so every marker below is set on each call to
        // avoid showing the previous item's state.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.gridview_photo, parent, false);

        Media m = mediaList.get(position);
        MediaObjects photo = m.getImages();

        ImageView image = (ImageView) convertView.findViewById(R.id.grid_item_image);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, and a non-numeric value makes parseInt throw. For
        // example, "2" picks the low-resolution URL, while "3" or more picks the thumbnail.
        String size = preferences.getString("pref_grid_size", "3");
        int sizeInt = Integer.parseInt(size);

        String url = sizeInt < 3 ? photo.getLowResolution().getUrl() : photo.getThumbnail().getUrl();
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(saveToCache ? DiskCacheStrategy.RESULT : DiskCacheStrategy.NONE)
                .into(image);
        ImageView checked = (ImageView) convertView.findViewById(R.id.grid_item_selected);
        checked.setVisibility(selected.get(position) ? View.VISIBLE : View.INVISIBLE);

        boolean showCameraIcon = m.isVideo();

        TextView videoTextView = (TextView) convertView.findViewById(R.id.videoTextView);
        int visibility = showCameraIcon && "pro".contains("free") ? View.VISIBLE : View.INVISIBLE;
        videoTextView.setVisibility(visibility);
        if (visibility == View.VISIBLE)
            typefaceManager.setTypeface(videoTextView);

        ImageView cameraView = (ImageView) convertView.findViewById(R.id.camera);
        // Video items show the camera marker, and images hide it.
        cameraView.setVisibility(showCameraIcon ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    public void clearData() {
        // Both lists are cleared together so positions stay paired.
        mediaList.clear();
        selected.clear();
    }

    public abstract void addData(List<Media> newMediaList);

    public void selectAll() {
        for (int i = 0; i < selected.size(); i++)
            if (("pro".contains("free") && getItem(i).isImage()) || "pro".contains("pro"))
                selected.set(i, true);
    }

    public void deselectAll() {
        // Resets every flag but keeps the list length, so the pairing with mediaList holds.
        for (int i = 0; i < selected.size(); i++)
            selected.set(i, false);
    }

    public void toggleSelected(int position) {
        // The position must be below the item count, or LinkedList.get throws.
        selected.set(position, !selected.get(position));
    }

    public boolean isSelected(int position) {
        return selected.get(position);
    }
}
