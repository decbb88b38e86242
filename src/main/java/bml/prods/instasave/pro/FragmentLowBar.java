/*
 * Bottom bar of four image buttons that switch the main screen between own, liked, popular and pro
 * views through the activity's setActiveFragment, keeping one button marked selected. Each click
 * first switches the screen, then moves the selected mark onto the clicked button.
 */
package bml.prods.instasave.pro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class FragmentLowBar extends Fragment {
	private ImageButton _buttonOwn;
	private ImageButton _buttonLiked;
	private ImageButton _buttonPopular;
	private ImageButton _buttonPro;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lowbar, container, false);
		// Captured once as final so the four listeners can call back into the activity.
		final BaseActivity ba = (BaseActivity) getActivity();

		_buttonOwn = (ImageButton) rootView.findViewById(R.id.buttonOwn);
		_buttonOwn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ba.setActiveFragment(BaseActivity.FragmentType.OWN);
				selectButton(_buttonOwn);
			}
		});

		_buttonLiked = (ImageButton) rootView.findViewById(R.id.buttonLiked);
		_buttonLiked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ba.setActiveFragment(BaseActivity.FragmentType.LIKED);
				selectButton(_buttonLiked);
			}
		});

		_buttonPopular = (ImageButton) rootView.findViewById(R.id.buttonPopular);
		_buttonPopular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ba.setActiveFragment(BaseActivity.FragmentType.POPULAR);
				selectButton(_buttonPopular);
			}
		});

		_buttonPro = (ImageButton) rootView.findViewById(R.id.buttonPro);
		_buttonPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ba.setActiveFragment(BaseActivity.FragmentType.PRO);
				selectButton(_buttonPro);
			}
		});

		// Own is marked at start, matching no click having happened yet.
		_buttonOwn.setSelected(true);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Clears the mark on all four buttons and sets it on the given one, so only that one shows as
	 * selected if it is one of the four.
	 */
	public void selectButton(ImageButton ib) {
		_buttonLiked.setSelected(false);
		_buttonOwn.setSelected(false);
		_buttonPopular.setSelected(false);
		_buttonPro.setSelected(false);
		ib.setSelected(true);
	}
}
