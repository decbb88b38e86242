/*
 * Settings screen for a full backup: the user picks which photos to back up, an optional date
 * range, and starts a backup or a zip. A backup runs as a chain: RequestTask fetches every
 * matching item into a response, then SaveTask saves them. For own and liked photos together, the
 * own fetch carries a second, unstarted RequestTask for liked photos that its SaveTask starts once
 * the own images are saved, so the two run one after the other. _settings is built in onCreate and
 * read by the views made in onCreateView, which the Fragment lifecycle calls afterwards.
 */
package bml.prods.instasave.pro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.instagramapi.InstagramResponse;

import java.util.GregorianCalendar;

public class FragmentPro extends Fragment {
	/**
	 * The choices made on this screen; rebuilt in every onCreate, so they are not kept when the
	 * fragment is recreated.
	 */
	private FullBackupSettings _settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_pro, container, false);
		rootView.setLayoutParams(((BaseActivity) getActivity()).getMainFragmentLayoutParams());

		Spinner spinnerBackupType = (Spinner) rootView.findViewById(R.id.spinnerBackupType);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.backup_types_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerBackupType.setAdapter(adapter);
		spinnerBackupType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
				// The spinner position is used as the enum ordinal, so backup_types_array must
				// list its entries in the same order as FullBackupSettings.Type: position 0 picks
				// the first constant.
				_settings.type = FullBackupSettings.Type.values()[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Spinner spinnerTimeFilter = (Spinner) rootView.findViewById(R.id.spinnerTimeFilter);
		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.enable_disable_aray,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeFilter.setAdapter(adapter);
		spinnerTimeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
				// Only the second entry enables the filter; the date buttons and their labels are
				// enabled or disabled to match.
				_settings.timeFilter.isEnabled = position == 1;

				Button beginButton = (Button) rootView.findViewById(R.id.buttonTimeFilterBegin);
				Button endButton = (Button) rootView.findViewById(R.id.buttonTimeFilterEnd);
				TextView beginText = (TextView) rootView.findViewById(R.id.TextView03);
				TextView endText = (TextView) rootView.findViewById(R.id.TextView04);

				beginButton.setEnabled(_settings.timeFilter.isEnabled);
				endButton.setEnabled(_settings.timeFilter.isEnabled);
				beginText.setEnabled(_settings.timeFilter.isEnabled);
				endText.setEnabled(_settings.timeFilter.isEnabled);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final Button beginButton = (Button) rootView.findViewById(R.id.buttonTimeFilterBegin);
		beginButton.setText(_settings.timeFilter.getFormatedString(_settings.timeFilter.begin));
		beginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the settings' own calendar object, so the picker writes the chosen date
				// straight into the settings.
				createDatePicker(_settings.timeFilter.begin, beginButton);
			}

		});
		final Button endButton = (Button) rootView.findViewById(R.id.buttonTimeFilterEnd);
		endButton.setText(_settings.timeFilter.getFormatedString(_settings.timeFilter.end));
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDatePicker(_settings.timeFilter.end, endButton);
			}

		});

		Button buttonBackup = (Button) rootView.findViewById(R.id.buttonBackup);
		buttonBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createConfirmationDialog();
			}
		});

		Button buttonZip = (Button) rootView.findViewById(R.id.buttonZip);
		buttonZip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createZipConfirmationDialog();
			}
		});

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_settings = new FullBackupSettings();
	}

	/**
	 * Opens the picker on the calendar's current date; on confirm it writes year, month and day
	 * into that same calendar, leaving its other fields unchanged, and relabels the button. Month
	 * is zero-based in both DatePicker and Calendar, so it passes through unchanged.
	 */
	private void createDatePicker(final GregorianCalendar in, final Button toUpdate) {
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				in.set(GregorianCalendar.YEAR, year);
				in.set(GregorianCalendar.MONTH, monthOfYear);
				in.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
				toUpdate.setText(_settings.timeFilter.getFormatedString(in));
			}
		}, in.get(GregorianCalendar.YEAR), in.get(GregorianCalendar.MONTH), in.get(GregorianCalendar.DAY_OF_MONTH));
		dialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	private void createConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String path = BaseActivity._preferences.getString("path", null);
		// The save path from preferences is put into the confirmation text.
		builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.backup_confirmation), path));
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startBackup();
			}
		});
		builder.show();
	}

	private void createZipConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String path = BaseActivity._preferences.getString("path", null);
		builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.zip_confirmation), path));
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new ZipTask(getActivity()).execute();
			}
		});
		builder.show();
	}

	/**
	 * Timestamps stay null when the filter is off; otherwise both ends are converted with
	 * getUnixTime. The chosen type decides which fetches run, and any other type starts nothing.
	 */
	private void startBackup() {
		String minTimestamp = null;
		String maxTimestamp = null;
		boolean useTS = _settings.timeFilter.isEnabled;
		if (useTS) {
			minTimestamp = _settings.timeFilter.getUnixTime(_settings.timeFilter.begin);
			maxTimestamp = _settings.timeFilter.getUnixTime(_settings.timeFilter.end);
		}
		InstagramResponse res = new InstagramResponse();
		if (_settings.type.equals(FullBackupSettings.Type.OWN)) {
			new RequestTask(BaseActivity.FragmentType.OWN, res, minTimestamp, maxTimestamp).execute();
		} else if (_settings.type.equals(FullBackupSettings.Type.LIKES)) {
			new RequestTask(BaseActivity.FragmentType.LIKED, res, minTimestamp, maxTimestamp).execute();
		} else if (_settings.type.equals(FullBackupSettings.Type.OWN_AND_LIKES)) {
			InstagramResponse likedResponse = new InstagramResponse();
			// Built but not started here; the SaveTask of the own fetch executes it after saving,
			// and an AsyncTask can be executed only once.
			RequestTask likedTask = new RequestTask(BaseActivity.FragmentType.LIKED, likedResponse, minTimestamp, maxTimestamp);
			new RequestTask(BaseActivity.FragmentType.OWN, res, minTimestamp, maxTimestamp, likedTask).execute();
		}
	}

	private class RequestTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog _progressDialog;
		private BaseActivity.FragmentType _type;
		private InstagramResponse _response;
		private String _minTimestamp;
		private String _maxTimestamp;
		/**
		 * Task to start after this task's images are saved; null ends the chain.
		 */
		private RequestTask _after;
		/**
		 * Taken when the task is built, while the fragment is attached; getActivity() may be null
		 * once the fetch or a chained task runs.
		 */
		private BaseActivity _activity = (BaseActivity) getActivity();

		public RequestTask(BaseActivity.FragmentType type, InstagramResponse res, String min, String max, RequestTask after) {
			_type = type;
			_minTimestamp = min;
			_maxTimestamp = max;
			_response = res;
			_after = after;
		}

		public RequestTask(BaseActivity.FragmentType type, InstagramResponse res, String min, String max) {
			_type = type;
			_minTimestamp = min;
			_maxTimestamp = max;
			_response = res;
			_after = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressDialog = new ProgressDialog(_activity);
			_progressDialog.setTitle(R.string.app_name);
			_progressDialog.setMessage(_activity.getString(R.string.fetching));
			// Not cancelable, so the user cannot dismiss it while the fetch runs.
			_progressDialog.setCancelable(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Fills _response with every liked or own item between the two timestamps; any other
			// type returns false, which leads to the error toast.
			return _type.equals(BaseActivity.FragmentType.LIKED) ? _activity.getInstagramApi()
					.getAllLiked(_response, _minTimestamp, _maxTimestamp) : _type
					.equals(BaseActivity.FragmentType.OWN) ? _activity.getInstagramApi().getAllOwn(
					_response, _minTimestamp, _maxTimestamp) : false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			try {
				_progressDialog.cancel();
			} catch (IllegalArgumentException e) {
				// the dialog may no longer be attached to a window
			}
			// On success the chain moves on to saving and carries _after along; on failure only
			// the toast is shown and _after never runs, so a failed own fetch also skips the liked
			// backup.
			if (res && _response != null) {

				new SaveTask(_activity, _type, _response, _after).execute();
			} else {
				Toast.makeText(_activity, R.string.instagram_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * SaveImagesTask that, once its own post-save step is done, starts the next fetch in the
	 * chain.
	 */
	private class SaveTask extends SaveImagesTask {
		private RequestTask _after;

		public SaveTask(Context c, BaseActivity.FragmentType type, InstagramResponse response) {
			super(c, type, response);
		}

		public SaveTask(Context c, BaseActivity.FragmentType type, InstagramResponse response, RequestTask after) {
			super(c, type, response);
			_after = after;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer res) {
			// The base class finishes its post-save step before the next fetch begins.
			super.onPostExecute(res);
			if (_after != null) {
				// Started from onPostExecute, which runs on the UI thread as AsyncTask.execute
				// requires.
				_after.execute();
			}
		}
	}
}
