/*
 * Shows one media item at full size, either as a photo loaded through Glide or as a video in a
 * VideoView with playback controls, with its caption and a tappable user header above it. The
 * options menu offers a save action. The media and the RequestType of the list it came from arrive
 * as arguments and are written back on save. The type then picks Glide's disk cache policy and is
 * passed to the save service. The layout is chosen by isVideo, and only the view of that kind is
 * used afterwards.
 */
package bml.prods.instasave.fragments;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.model.Caption;
import bml.prods.instasave.model.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FragmentViewBig extends BaseFragment {

    private static final String REQUEST_TYPE_ARG = "requestType";
    private static final String MEDIA_ARG = "media";

    private FragmentListPhotos.RequestType requestType;
    private Media media;

    /**
     * Only the field matching isVideo is used after inflation.
     */
    private ImageView photoView;
    private VideoView videoView;

    /**
     * Derived from media in onCreate; it selects both the layout and the loading path.
     */
    private boolean isVideo;

    public static FragmentViewBig newInstance(Media media, FragmentListPhotos.RequestType requestType) {
        FragmentViewBig fragment = new FragmentViewBig();

        Bundle args = new Bundle();
        args.putSerializable(MEDIA_ARG, media);
        // The enum is stored as its ordinal and read back with values()[i], so both sides rely on
        // the same constant order.
        args.putInt(REQUEST_TYPE_ARG, requestType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getName() {
        return "FragmentViewBig";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; media must come out non-null, because
        // the lines below dereference it.
        if (savedInstanceState != null) {
            requestType = FragmentListPhotos.RequestType.values()[savedInstanceState.getInt(REQUEST_TYPE_ARG)];
            media = (Media) savedInstanceState.getSerializable(MEDIA_ARG);
        } else if (getArguments() != null) {
            requestType = FragmentListPhotos.RequestType.values()[getArguments().getInt(REQUEST_TYPE_ARG)];
            media = (Media) getArguments().getSerializable(MEDIA_ARG);
        }

        isVideo = media.isVideo();

        // true makes the header clickable, so tapping it opens the poster's info screen.
        FragmentUserInfoHeader fragmentUserInfoHeader = FragmentUserInfoHeader.newInstance(media.getUser().getId(), true);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // replace swaps out any header the child manager restored after recreation instead of
        // adding a second one.
        fragmentTransaction.replace(R.id.fragmentHeaderContainer, fragmentUserInfoHeader);
        fragmentTransaction.commit();

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(REQUEST_TYPE_ARG, requestType.ordinal());
        outState.putSerializable(MEDIA_ARG, media);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // The video layout is inflated for videos and the photo layout otherwise.
        if (isVideo) {
            view = inflater.inflate(R.layout.fragment_view_big_video, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_view_big_photo, container, false);
        }

        photoView = (ImageView) view.findViewById(R.id.photoView);
        videoView = (VideoView) view.findViewById(R.id.videoView);

        // The caption is optional; the caption view is looked up and styled only when the media
        // has one.
        Caption caption = media.getCaption();
        if (caption != null) {
            TextView textViewCaption = (TextView) view.findViewById(R.id.textViewCaption);
            textViewCaption.setText(caption.getText());
            TypefaceManager typefaceManager = instaSaveApplication.getTypefaceManager();
            typefaceManager.setTypeface(textViewCaption);
        }


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until onActivityCreated, after onCreateView has set photoView or
        // videoView.
        if (isVideo) {
            Uri uri = Uri.parse(media.getVideos().getStandardResolution().getUrl());
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            // The listener is set before start; once the video is prepared, the height switches to
            // wrap content so the view fits the video, and a MediaController anchored to it is
            // attached.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    videoView.invalidate();
                    MediaController mediaController = new MediaController(getActivity());
                    videoView.setMediaController(mediaController);
                    mediaController.setAnchorView(videoView);
                }
            });
            // start may run before preparation finishes; VideoView begins playback once it is
            // prepared.
            videoView.start();
        } else {
            // POPULAR and CUSTOM_USER images skip Glide's disk cache (NONE); any other type, such
            // as a user's own feed, caches the decoded result (RESULT).
            Glide.with(this).load(media.getImages().getStandardResolution().getUrl())
                    .diskCacheStrategy(requestType.equals(FragmentListPhotos.RequestType.POPULAR) ||
                            requestType.equals(FragmentListPhotos.RequestType.CUSTOM_USER) ?
                            DiskCacheStrategy.NONE : DiskCacheStrategy.RESULT)
                    .into(photoView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_view_photo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Save is handled here and returns true; every other item goes to super.
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                save();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    private void save() {
        // The listener calls saveMedia with the current media and its request type whenever the
        // dialog routes a button to it; which is not checked.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                instaSaveApplication.getSaveServiceHelper().saveMedia(media, requestType);
            }
        };

        // The hosting activity builds and shows the dialog; this fragment only supplies the click
        // listener.
        activityInterface.createSaveDialog(1, dialogClickListener);
    }
}
