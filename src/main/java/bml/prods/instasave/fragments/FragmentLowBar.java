/*
 * Bottom navigation bar of five image buttons, each asking the host BaseActivity to show a
 * different fragment type. The index of the highlighted button is kept in selectedButton, saved
 * with the instance state and restored when the view is rebuilt. selectButton marks exactly one
 * button as selected.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.R;

public class FragmentLowBar extends Fragment {
	private static final String SELECTED_BUTTON_EXTRA = "SELECTED_BUTTON_EXTRA";
	private int selectedButton;
	
	/**
	 * These constants index imageButtons and are the values selectButton accepts.
	 */
	public static final int BUTTON_FEED = 0;
	public static final int BUTTON_SEARCH = 1;
	public static final int BUTTON_OWN = 2;
	public static final int BUTTON_LIKED = 3;
	public static final int BUTTON_PRO = 4;
	private static final int NUMBER_OF_BUTTONS = 5;
	private ImageButton[] imageButtons;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated with each onCreate and filled in onCreateView.
		imageButtons = new ImageButton[NUMBER_OF_BUTTONS];
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_BUTTON_EXTRA, selectedButton);
	}

	public FragmentLowBar() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lowbar, container, false);
		// The host must be a BaseActivity, or this cast throws ClassCastException.
		final BaseActivity activity = (BaseActivity) getActivity();
		ImageButton feed = (ImageButton) rootView.findViewById(R.id.buttonFeed);
		imageButtons[BUTTON_FEED] = feed;
		feed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.setActiveFragment(BaseActivity.FragmentType.FEED);
			}
		});
		ImageButton own = (ImageButton) rootView.findViewById(R.id.buttonOwn);
		imageButtons[BUTTON_OWN] = own;
		own.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.setActiveFragment(BaseActivity.FragmentType.OWN);
			}
		});
		ImageButton liked = (ImageButton) rootView.findViewById(R.id.buttonLiked);
		imageButtons[BUTTON_LIKED] = liked;
		liked.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.setActiveFragment(BaseActivity.FragmentType.LIKED);
			}
		});
		ImageButton popular = (ImageButton) rootView.findViewById(R.id.buttonPopular);
		// The buttonPopular view fills the BUTTON_SEARCH slot and opens the SEARCH fragment, so
		// selecting BUTTON_SEARCH highlights it.
		imageButtons[BUTTON_SEARCH] = popular;
		popular.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.setActiveFragment(BaseActivity.FragmentType.SEARCH);
			}
		});
		ImageButton proButton = (ImageButton) rootView.findViewById(R.id.buttonPro);
		imageButtons[BUTTON_PRO] = proButton;
		proButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.setActiveFragment(BaseActivity.FragmentType.PRO);
			}
		});
		// A fresh view starts on the feed button; a rebuilt view restores the index written by
		// onSaveInstanceState.
		if(savedInstanceState == null)
			selectedButton  = BUTTON_FEED;
		else
			selectedButton = savedInstanceState.getInt(SELECTED_BUTTON_EXTRA);
		selectButton(selectedButton);
		return rootView;
	}

	public void selectButton(int selectedButton) {
		// Out-of-range values are ignored and leave the current selection unchanged. The array
		// entries are set in onCreateView, so this must only be called after the view exists.
		if(selectedButton>=0 && selectedButton<NUMBER_OF_BUTTONS){
			this.selectedButton = selectedButton;
			for(int i=0;i<NUMBER_OF_BUTTONS;i++){
				imageButtons[i].setSelected(selectedButton==i);
			}
		}
		
	}
}
