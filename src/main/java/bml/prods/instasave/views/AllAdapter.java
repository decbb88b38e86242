/*
 * Grid adapter that keeps every incoming media item, images and videos alike. It appends each item
 * with an unselected flag and then refreshes the grid once.
 */
package bml.prods.instasave.views;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

import java.util.List;

public class AllAdapter extends BaseGridAdapter {
    public AllAdapter(InstaSaveApplication context, boolean saveToCache) {
        super(context, saveToCache);
    }

    @Override
    public void addData(List<Media> newMediaList) {
        for (Media m : newMediaList) {
            mediaList.add(m);
            selected.add(false);
        }
        notifyDataSetChanged();
    }
}
