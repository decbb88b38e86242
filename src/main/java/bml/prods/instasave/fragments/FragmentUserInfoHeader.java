/*
 * Loads one user's profile over REST and shows the username, full name, bio and profile picture,
 * optionally making the whole header a link to that user's info screen. RestRequestFragment drives
 * the request: at onStart, if data is still null, it calls doOnStartRequest, which sends
 * getUserInfo with the shared callback. The response arrives in responseSuccess, which stores it
 * in data and refreshes the widgets. updateViews also runs in onCreateView, so data already held
 * when the view is rebuilt is shown at once.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.service.RestServiceError;

import com.bumptech.glide.Glide;

public class FragmentUserInfoHeader extends RestRequestFragment<User> {

    private static final String USER_ID_ARG = "userId";
    private static final String IS_CLICKABLE_ARG = "isClickable";

    /**
     * These four widgets are assigned in onCreateView and written by updateViews.
     */
    private TextView textViewUsername;
    private TextView textViewFullname;
    private TextView textViewBio;
    private ImageView imageViewProfilePicture;
    private String userId;
    /**
     * FragmentUserInfo passes false, since it is already the info screen; FragmentViewBig passes
     * true so the poster's header opens that screen.
     */
    private boolean isClickable;

    public static FragmentUserInfoHeader newInstance(String userId, boolean isClickable) {
        FragmentUserInfoHeader fragment = new FragmentUserInfoHeader();

        Bundle args = new Bundle();
        args.putString(USER_ID_ARG, userId);
        args.putBoolean(IS_CLICKABLE_ARG, isClickable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so the id and flag survive recreation.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString(USER_ID_ARG);
            isClickable = savedInstanceState.getBoolean(IS_CLICKABLE_ARG);
        } else if (getArguments() != null) {
            userId = getArguments().getString(USER_ID_ARG);
            isClickable = getArguments().getBoolean(IS_CLICKABLE_ARG);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(USER_ID_ARG, userId);
        outState.putBoolean(IS_CLICKABLE_ARG, isClickable);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info_header, container, false);

        textViewUsername = (TextView) view.findViewById(R.id.textViewUsername);
        textViewFullname = (TextView) view.findViewById(R.id.textViewFullname);
        textViewBio = (TextView) view.findViewById(R.id.textViewBio);
        imageViewProfilePicture = (ImageView) view.findViewById(R.id.imageView);

        // The click listener is attached only for clickable headers; otherwise tapping the header
        // does nothing.
        if (isClickable) {
            LinearLayout topLevel = (LinearLayout) view.findViewById(R.id.topLevel);
            topLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the hosting activity, through activityInterface, to show the info
                    // screen for this header's user id.
                    activityInterface.setFragmentViewUserInfoVisible(userId);
                }
            });
        }

        TypefaceManager typefaceManager = instaSaveApplication.getTypefaceManager();
        typefaceManager.setTypeface((ViewGroup) view.findViewById(R.id.topLevel));

        // If data is already loaded, the widgets are filled immediately; otherwise they keep their
        // inflated content until responseSuccess.
        updateViews();

        return view;
    }

    private void updateViews() {
        // data is null until the first successful response, so nothing is written before then.
        if (!isDataEmpty()) {
            textViewUsername.setText(data.getUsername());
            textViewFullname.setText(data.getFullName());
            textViewBio.setText(data.getBio());
            // Glide.with(this) ties the image load to this fragment's lifecycle.
            Glide.with(this).load(data.getProfilePicture()).into(imageViewProfilePicture);
        }
    }

    @Override
    protected void doOnStartRequest() {
        // super sets isRequestingData before the request is sent, so onStart and onStop treat it
        // as pending.
        super.doOnStartRequest();
        // The returned id is kept so the base class can re-register or unregister the callback
        // across stop and start.
        requestId = restServiceHelper.getUserInfo(accessToken, true, userId, restServiceHelperCallback);
    }

    @Override
    protected boolean isDataEmpty() {
        // Only null counts as empty, so once a user is loaded, later onStart calls never request
        // it again.
        return data == null;
    }

    @Override
    public void responseSuccess(IGResponse<User> response) {
        data = response.getData();
        updateViews();
    }

    @Override
    public void responseFailure(RestServiceError error) {
        // false suppresses the toast; HTTP authentication errors still log the user out in the
        // base method.
        treatRequestExeptions(error, false);
    }
}
