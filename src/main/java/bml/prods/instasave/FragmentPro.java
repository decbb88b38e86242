/*
 * Runs a full backup: the user picks what to fetch and which media kinds to keep, then confirms.
 * The backup walks the paged REST results, adds the filtered items to the inherited data list, and
 * hands the list to the save service when the last page arrives. For OWN_AND_LIKES the own-media
 * pass runs first and the likes pass starts after it. A progress dialog stays up until the final
 * pass ends or a request fails. A second button zips the saved files after confirmation.
 */
package bml.prods.instasave;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import bml.prods.instasave.FullBackupSettings.ContentFilter;
import bml.prods.instasave.FullBackupSettings.Type;
import bml.prods.instasave.fragments.FragmentListPhotos.RequestType;
import bml.prods.instasave.fragments.RestRequestFragment;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.Pagination;
import bml.prods.instasave.rest.service.RestServiceError;

import java.util.LinkedList;
import java.util.List;

public class FragmentPro extends RestRequestFragment<List<Media>> {

    /**
     * Changed directly by the two spinners and read throughout the backup, so a change made
     * mid-backup affects later pages.
     */
    private FullBackupSettings settings;
    private ProgressDialog progressDialog;

    /**
     * Tells responseSuccess which pass the incoming pages belong to.
     */
    private Type currentRequest;

    public static FragmentPro newInstance() {
        return new FragmentPro();
    }

    @Override
    protected String getName() {
        return "FragmentPro";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pro, container, false);

        Spinner backupType = (Spinner) v.findViewById(R.id.spinnerBackupType);
        final ArrayAdapter<CharSequence> backupTypesAdapter = ArrayAdapter.createFromResource(instaSaveApplication,
                R.array.backup_types_array, R.layout.spinner_item);
        backupTypesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        instaSaveApplication.getTypefaceManager().setTypeface(backupType);
        backupType.setAdapter(backupTypesAdapter);
        backupType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position maps to Type by ordinal, so backup_types_array must list
                // entries in OWN, LIKES, OWN_AND_LIKES order.
                settings.type = Type.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        Spinner contentFilter = (Spinner) v.findViewById(R.id.spinnerContentFilter);
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(instaSaveApplication,
                R.array.pref_filter_entries, R.layout.spinner_item);
        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        instaSaveApplication.getTypefaceManager().setTypeface(contentFilter);
        contentFilter.setAdapter(filterAdapter);
        contentFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same ordinal mapping: pref_filter_entries must follow DISABLE, PHOTOS_ONLY,
                // VIDEOS_ONLY order.
                settings.contentFilter = ContentFilter.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        final Button backup = (Button) v.findViewById(R.id.buttonBackup);
        backup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createConfirmationDialog();
            }
        });

        final Button zipButton = (Button) v.findViewById(R.id.buttonZip);
        zipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createZipConfirmationDialog();
            }
        });

        instaSaveApplication.getTypefaceManager().setTypeface((ViewGroup) v.findViewById(R.id.topLevelRelative));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new FullBackupSettings();
        // data is the list inherited from RestRequestFragment, and it collects the pages of the
        // current pass.
        data = new LinkedList<Media>();
    }

    private void startBackup() {
        // A combined backup starts with own media. responseSuccess chains the likes pass after it.
        if (settings.type.equals(Type.OWN) || settings.type.equals(Type.OWN_AND_LIKES)) {
            startRequest(Type.OWN);
        } else if (settings.type.equals(Type.LIKES)) {
            startRequest(Type.LIKES);
        }

        showProgressDialog();
    }

    private void startRequest(Type type) {
        // Cleared at the start of each pass, so the likes pass collects only liked media.
        data.clear();
        if (type.equals(Type.OWN)) {
            restServiceHelper.getOwnMedia(accessToken, false, null, null, restServiceHelperCallback);
            currentRequest = Type.OWN;
        } else if (type.equals(Type.LIKES)) {
            restServiceHelper.getLikedMedia(accessToken, false, null, restServiceHelperCallback);
            currentRequest = Type.LIKES;
        }

    }

    private void continueRequest(String nextUrl) {
        // Each page's next URL is followed with the same callback, so paging continues until a
        // response has no next URL.
        restServiceHelper.getMoreMedia(accessToken, false, nextUrl, restServiceHelperCallback);
    }

    @Override
    protected boolean isDataEmpty() {
        return false;
    }

    @Override
    protected void doOnStartRequest() {
    }

    @Override
    protected void responseSuccess(IGResponse<List<Media>> response) {
        // A missing pagination object counts as the last page, the same as a null next URL.
        Pagination pagination = response.getPagination();
        String nextUrl = null;
        if (pagination != null)
            nextUrl = pagination.getNextUrl();

        // Each page is filtered as it arrives. Only the kept items reach the save service at the
        // end.
        saveFilteredData(response.getData());

        if (nextUrl != null) {
            continueRequest(nextUrl);
        } else {
            RequestType type;
            // Maps the backup pass to the save service's request type, so liked media are saved as
            // LIKED.
            if (currentRequest.equals(Type.OWN)) {
                type = RequestType.OWN;
            } else {
                type = RequestType.LIKED;
            }
            instaSaveApplication.getSaveServiceHelper().saveMediaList(data, type);

            // For a full backup, fetch the likes once the own media are done
            if (settings.type.equals(Type.OWN_AND_LIKES) && currentRequest.equals(Type.OWN)) {
                startRequest(Type.LIKES);
            } else {
                // Only the final pass closes the progress dialog. For OWN_AND_LIKES that is the
                // likes pass.
                hideProgressDialog();
            }
        }

    }

    @Override
    protected void responseFailure(RestServiceError error) {
        // A failure stops the whole backup. The pages collected so far in this pass are not sent
        // to the save service.
        treatRequestExeptions(error, true);
        hideProgressDialog();
    }

    private void saveFilteredData(List<Media> media) {
        for (Media m : media) {
            // Example: a page of 3 photos and 2 videos adds 3 items with PHOTOS_ONLY, 2 with
            // VIDEOS_ONLY and all 5 with DISABLE.
            if (settings.contentFilter == ContentFilter.PHOTOS_ONLY && m.isImage()) {
                data.add(m);
            } else if (settings.contentFilter == ContentFilter.VIDEOS_ONLY && m.isVideo()) {
                data.add(m);
            } else if (settings.contentFilter == ContentFilter.DISABLE) {
                data.add(m);
            }
        }
    }

    private void showProgressDialog() {
        // Only shown while the fragment is attached, because the dialog needs the activity.
        if (isAdded()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.fetching));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        try {
            progressDialog.cancel();
        } catch (IllegalArgumentException e) {
        }
    }

    private void createConfirmationDialog() {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String savePath = instaSaveApplication.getSavePath();
            builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.backup_confirmation), savePath));
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startBackup();
                }
            });

            builder.show();
        }
    }

    private void createZipConfirmationDialog() {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String savePath = instaSaveApplication.getSavePath();
            builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.zip_confirmation), savePath));
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ZipTask runs on the hosting activity. Only the zip runs here, and no backup
                    // is started.
                    new ZipTask(getActivity(), instaSaveApplication).execute();
                }
            });

            builder.show();
        }
    }
}
