/*
 * Grid adapter that keeps only items whose isImage is true from each batch. It gives each kept
 * item an unselected flag, then refreshes the grid once.
 */
package bml.prods.instasave.views;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

import java.util.List;

public class ImageAdapter extends BaseGridAdapter {

    public ImageAdapter(InstaSaveApplication context, boolean saveToCache) {
        super(context, saveToCache);
    }

    @Override
    public void addData(List<Media> newMediaList) {
        for (Media m : newMediaList) {
            if (m.isImage()) {
                mediaList.add(m);
                selected.add(false);
            }
        }
        notifyDataSetChanged();
    }
}
