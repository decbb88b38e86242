/*
 * Callbacks a host activity offers its fragments: switching the shown fragment, delivering the
 * login token and logging out, opening a photo or user view, banner visibility and two dialogs.
 * BaseFragment casts the attached activity to this type.
 */
package bml.prods.instasave.fragments;

import android.content.DialogInterface;

import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

public interface ActivityInterface {
	public InstaSaveApplication getInstaSaveApplication();
	public void logout();
	public void setActiveFragment(BaseActivity.FragmentType type);
	public void onAcessTokenRetrieved(String accessToken);
	public void setFragmentViewPhotoVisible(Media media,FragmentListPhotos.RequestType requestType);
	public void setFragmentViewUserInfoVisible(String userName);
	public void setBannerVisibility(boolean visible);
	/**
	 * FragmentListPhotos passes the count of selected items and a listener that starts saving
	 * them.
	 */
	public void createSaveDialog(int numberOfItems,DialogInterface.OnClickListener onLikeDialogClick);
	public void createLongTouchHelpDialog();
}
