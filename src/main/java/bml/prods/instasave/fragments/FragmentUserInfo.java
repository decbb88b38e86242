/*
 * Shows one user's profile as a header above that user's photo list, both built as child fragments
 * from a single user id. The id comes from the arguments on first creation and from the saved
 * state after recreation, and onSaveInstanceState writes it back.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bml.prods.instasave.R;

public class FragmentUserInfo extends Fragment {

    private static final String USER_ID_ARG = "userId";

    private String userId;

    public static FragmentUserInfo newInstance(String userId) {
        FragmentUserInfo fragment = new FragmentUserInfo();

        Bundle args = new Bundle();
        args.putString(USER_ID_ARG, userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; if neither bundle holds the id, userId
        // stays null and is passed on as is.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString(USER_ID_ARG);
        } else if (getArguments() != null) {
            userId = getArguments().getString(USER_ID_ARG);
        }

        FragmentUserInfoHeader fragmentUserInfoHeader = FragmentUserInfoHeader.newInstance(userId, false);
        FragmentListPhotos fragmentListPhotos = FragmentListPhotos.newInstance(userId);

        // replace rather than add means that after recreation, when the child manager has already
        // restored the earlier children, they are swapped for fresh ones instead of being stacked.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentListPhotoContainer, fragmentListPhotos);
        fragmentTransaction.replace(R.id.fragmentHeaderContainer, fragmentUserInfoHeader);
        fragmentTransaction.commit();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(USER_ID_ARG, userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout supplies the two container ids that the transaction in onCreate
        // fills.
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }
}
