/*
 * Adds nothing to the base task and exists so that the abstract download-and-save task can be
 * created with its three arguments.
 */
package bml.prods.instasave;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.instagramapi.InstagramResponse;

public class ConcreteSaveImagesTask extends BaseSaveImagesTask {

    public ConcreteSaveImagesTask(
            BaseActivity context, FragmentListPhotos.RequestType type, InstagramResponse response) {
        super(context, type, response);
    }

}
