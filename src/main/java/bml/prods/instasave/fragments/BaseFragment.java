/*
 * Common base for the app's fragments. It binds each fragment to its host activity through
 * ActivityInterface, caches the application object, reports a screen view once the activity
 * exists, and asks the host to show or hide the banner. After detach, callbacks go to a do-nothing
 * implementation, so calls made later by asynchronous work need no null checks.
 */
package bml.prods.instasave.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

public abstract class BaseFragment extends Fragment{
	
	protected InstaSaveApplication instaSaveApplication;
	protected ActivityInterface activityInterface;
	/**
	 * Used after detach. Every method does nothing except getInstaSaveApplication, which returns
	 * the fragment's cached application.
	 */
	private ActivityInterface dummyInterface = new ActivityInterface() {
		
		@Override
		public void setBannerVisibility(boolean visible) {
		}
		@Override
		public void setFragmentViewUserInfoVisible(String userName) {
		}
		@Override
		public void setFragmentViewPhotoVisible(Media media, FragmentListPhotos.RequestType requestType) {
		}
		@Override
		public void onAcessTokenRetrieved(String accessToken) {
		}
		@Override
		public void logout() {
		}
		@Override
		public InstaSaveApplication getInstaSaveApplication() {
			return instaSaveApplication;
		}
		@Override
		public void setActiveFragment(BaseActivity.FragmentType type) {
		}
		@Override
		public void createSaveDialog(int numberOfItems,DialogInterface.OnClickListener onLikeDialogClick) {
		}
		@Override
		public void createLongTouchHelpDialog() {
		}
	};
	
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ActivityInterface, otherwise this cast throws
		// ClassCastException.
		activityInterface = (ActivityInterface) activity;
		instaSaveApplication = activityInterface.getInstaSaveApplication();
	};
	
	public void onDetach() {
		super.onDetach();
		activityInterface = dummyInterface;
	};
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String fragmentName = getName();
		if(null!=fragmentName && fragmentName.length()>0){
			// Relies on instaSaveApplication, which is set in onAttach before this runs; a null or
			// empty name skips the report.
			instaSaveApplication.getAnalytics().reportScreenView(fragmentName);
		}
		activityInterface.setBannerVisibility(allowBanner());
		
	};
	
	protected abstract String getName();
	
	public boolean allowBanner(){
		return true;
	}

}
