/*
 * Lets the user edit one day's attendance from the JSON in the "data" extra and the date in the
 * "day" extra, sending each change through a MeckanoApi task run as an AsyncTask. initData must
 * set report and day before postInit reads them, so an override of either hook must keep that
 * order. Tapping a side opens the time picker and sets isOut to that side. Save builds entry from
 * report and runs UpdateEntryTask, which replaces report with the server's reply. Comment and
 * absence changes update report in place, document changes reread the day through ReloadDayTask,
 * and each successful edit sets RESULT_OK.
 */
package com.elvivik.Meckano;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvivik.Meckano.custom.AbsenseView;
import com.elvivik.Meckano.custom.CustomViewSwitcher;
import com.elvivik.Meckano.entity.AttendanceSummary;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;
import com.elvivik.Meckano.util.ImageUploadTask;
import com.elvivik.Meckano.util.Listeners;
import com.elvivik.Meckano.util.RemoveDocumentTask;

import java.io.File;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one day's shift entry: its check-in and check-out times, its comment, its absence and its
 * document (a picture from the gallery or the camera).
 * onCreate runs baseInit, looks up the shared views, then initData and postInit, and wires the
 * shared views last; ActivityUpdateTaskEntry overrides the hooks for a task entry.
 */
public class ActivityUpdateEntry extends ImagePickerActivity {

	/**
	 * SimpleDateFormat is not thread-safe; in this class both shared instances are used only from
	 * postInit on the UI thread.
	 */
	@SuppressLint("SimpleDateFormat")
	static final SimpleDateFormat FORMAT = new SimpleDateFormat("EEEE dd/MM/yyyy");
	/**
	 * Parses the "day" extra, which is day/month/year with slashes.
	 */
	@SuppressLint("SimpleDateFormat")
	static final SimpleDateFormat FORMAT_2 = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Holds the parsed day once postInit runs; each instance has its own Calendar in the default
	 * time zone.
	 */
	protected final Calendar CALENDAR = Calendar.getInstance();

	/**
	 * The side being edited: 0 check-in, 1 check-out, -1 none yet.
	 */
	protected int isOut = -1;
	/**
	 * Kept in dd/MM/yyyy; ReloadDayTask swaps its slashes for dashes before the request.
	 */
	protected String day;
	/**
	 * Source of the logged-in user, the session key and the saved photo path.
	 */
	protected AppPreferences helper;

	protected TextView dateTextView;
	protected TextView inTextView;
	protected TextView outTextView;
	protected CustomViewSwitcher inViewSwitcher;
	protected CustomViewSwitcher outViewSwitcher;
	/**
	 * Set by showReport once that side has a time and never reset to false here; on cancel,
	 * hideDatePicker only flips back a side whose flag is still false.
	 */
	protected boolean isInViewSwitcherShowNext;
	protected boolean isOutViewSwitcherShowNext;
	protected EditText commentEditText;
	protected TimePicker timePicker;
	protected View datePickerLayout;
	protected View actionLayout;
	protected TextView deleteTextView;

	/**
	 * Read by the absence view, the document controls and every request built here;
	 * UpdateEntryTask and ReloadDayTask replace it with fresh server data.
	 */
	private DailyAttendance report;
	/**
	 * Built by postCheckin on the UI thread and read by UpdateEntryTask in the background, so it
	 * must be set before updateTask runs.
	 */
	private AttendanceSummary entry;
	private AbsenseView absenseView;
	private TextView absenceTextView;
	private TextView documentTextView;
	private View removeDocumentTextView;

	/**
	 * After an upload or a removal the day is read back, so the entry knows its document.
	 */
	private final Listeners.JobListener reloadDay = new Listeners.JobListener() {
		@Override
		public void onJobDone() {
			new ReloadDayTask().execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before baseInit and initData so their handlers and any overrides can read it.
		helper = new AppPreferences(this);

		// baseInit sets the content view, so it must run before the findViewById calls below.
		baseInit();

		dateTextView = (TextView) findViewById(R.id.dateTextView);
		inViewSwitcher = (CustomViewSwitcher) findViewById(R.id.inViewSwitcher);
		outViewSwitcher = (CustomViewSwitcher) findViewById(R.id.outViewSwitcher);
		inTextView = (TextView) findViewById(R.id.inTextView);
		outTextView = (TextView) findViewById(R.id.outTextView);
		commentEditText = (EditText) findViewById(R.id.commentEditText);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		// The picker shows hours 0 to 23, matching the "HH:mm" text that pickedTime sends.
		timePicker.setIs24HourView(true);
		datePickerLayout = findViewById(R.id.datePickerLayout);

		// The listeners below are attached only after the screen shows the loaded day.
		initData();
		postInit();

		inViewSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isTaskSelected is always true here; an override can keep the picker closed until
				// a task is chosen.
				if (isTaskSelected()) {
					isOut = 0;
					showDatePicker();
				}
			}
		});
		outViewSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTaskSelected()) {
					isOut = 1;
					showDatePicker();
				}
			}
		});
		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isOut of -1, meaning no side was tapped, falls into the check-in branch together
				// with 0.
				if (isOut < 1)
					postCheckin();
				else
					postCheckout();
			}
		});
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDatePicker(true);
			}
		});
		findViewById(R.id.sendCommentTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		findViewById(R.id.exitTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	/**
	 * Sets the layout and wires the absence and document controls; an override must still set a
	 * layout with the ids that onCreate looks up.
	 */
	protected void baseInit() {
		setContentView(R.layout.activity_update_entry);

		absenseView = (AbsenseView) findViewById(R.id.absenseView);
		absenseView.setListener(new AbsenseView.AbsenceListener() {

			// The absence is set on this day's entry (updateAbsence).
			@Override
			public DailyAttendance onAbsenceViewCurrentReportRequest() {
				return report;
			}

			@Override
			public void onAbsenceViewStatusUpdated(String statusMessage) {
				// Storing the text on report lets getAbsenceLabel show it, and RESULT_OK tells the
				// caller that the day changed.
				report.setAbsenceText(statusMessage);
				updateAbsenceText(absenceTextView, getAbsenceLabel());
				setResult(RESULT_OK);
			}

			@Override
			public void onAbsenceViewCloseRequest() {
				// Posting defers the hide until the absence view's current callback has returned.
				absenseView.post(new Runnable() {
					@Override
					public void run() {
						hideCustomView(absenseView);
					}
				});
			}
		});

		actionLayout = findViewById(R.id.actionLayout);
		absenceTextView = (TextView) findViewById(R.id.actionTextView);
		actionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomView(absenseView);
			}
		});

		documentTextView = (TextView) findViewById(R.id.documentTextView);
		findViewById(R.id.galleryTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPictureFromGallery();
			}
		});
		findViewById(R.id.cameraTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPictureFromCamera();
			}
		});
		removeDocumentTextView = findViewById(R.id.removeDocumentTextView);
		removeDocumentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the user id and the report's file id; when the job is done, reloadDay
				// rereads the day so showDocument matches the result.
				new RemoveDocumentTask(String.valueOf(helper.getUser().getId()), report.getFileId(), reloadDay).execute();
			}
		});
	}

	/**
	 * Uploads the picked picture for this day's entry: its check-in id, or the day when it has none.
	 */
	@Override
	protected void onImageSelected(File imageFile) {
		// The upload reads the path back from preferences, so it is saved first.
		helper.savePhotoPath(imageFile.getAbsolutePath());
		AttendanceSummary document = new AttendanceSummary(report);
		document.setUserId(helper.getUser().getId());
		try {
			// Arguments are photo path, entry JSON and session key; after the upload, reloadDay
			// refreshes report so the new file id is shown.
			new ImageUploadTask(this, reloadDay).execute(helper.getPhotoPath(), document.toJSON().toString(), helper.getSessionKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showDocument() {
		// The literal text "null" counts as no document, the same as an empty id.
		boolean attached = !TextUtils.isEmpty(report.getFileId()) && !"null".equalsIgnoreCase(report.getFileId());
		documentTextView.setText(attached ? R.string.document_attached : R.string.no_document);
		removeDocumentTextView.setVisibility(attached ? View.VISIBLE : View.GONE);
	}

	private class ReloadDayTask extends AsyncTask<Void, Void, RequestStatus> {
		private final MeckanoApi.UserReportTask USER_REPORT = new MeckanoApi.UserReportTask();

		@Override
		protected RequestStatus doInBackground(Void... params) {
			// The same day is both start and end, so the reply holds only that day's rows.
			String date = day.replace('/', '-');
			return USER_REPORT.execute(ActivityUpdateEntry.this, date, date);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			if (result == RequestStatus.SUCCESS) {
				// The day's row of this entry; a day without a shift has one row, with no check-in id.
				for (DailyAttendance row : (List<DailyAttendance>) USER_REPORT.getData()) {
					// TextUtils.equals treats two nulls as equal, so a day with no check-in id
					// matches its own row; if no row matches, report stays as it was.
					if (TextUtils.equals(row.getCheckinId(), report.getCheckinId()))
						report = row;
				}
				showDocument();
			} else if (!isFinishing()) {
				// No dialog is shown once the activity is finishing.
				App.getInstance().showOkDialog(ActivityUpdateEntry.this, R.string.error, USER_REPORT.getMessage(App.getContext()), R.string.ok);
			}
		}
	}

	protected void initData() {
		// The caller puts both extras: the day's JSON and its dd/MM/yyyy date.
		String data = getIntent().getExtras().getString("data");
		day = getIntent().getExtras().getString("day");
		try {
			report = new DailyAttendance(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void postInit() {
		showReport();

		try {
			// The header then reads the weekday name followed by dd/MM/yyyy; a parse error leaves
			// the header as laid out.
			CALENDAR.setTime(FORMAT_2.parse(day));
			dateTextView.setText(FORMAT.format(CALENDAR.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// An empty comment or the literal "null" shows an empty field.
		commentEditText.setText(!TextUtils.isEmpty(report.getComment()) && !"null".equalsIgnoreCase(report.getComment()) ? report.getComment() : "");
		updateAbsenceText(absenceTextView, getAbsenceLabel());
		showDocument();
	}

	/**
	 * "X" marks a side with no time; a side with a time shows it in its switcher's second view.
	 */
	private void showReport() {
		if (!"X".equalsIgnoreCase(report.getCheckinTime())) {
			inTextView.setText(report.getCheckinTime());
			// Flipping only from the first view means a repeated call, such as the one after an
			// update, leaves the time showing.
			if (inViewSwitcher.isPrevious())
				inViewSwitcher.showNext();
			isInViewSwitcherShowNext = true;
		}
		if (!"X".equalsIgnoreCase(report.getCheckoutTime())) {
			outTextView.setText(report.getCheckoutTime());
			if (outViewSwitcher.isPrevious())
				outViewSwitcher.showNext();
			isOutViewSwitcherShowNext = true;
		}
		// A day without times has no entry to comment on.
		commentEditText.setEnabled(!("X".equalsIgnoreCase(report.getCheckinTime()) && "X".equalsIgnoreCase(report.getCheckoutTime())));
	}

	/**
	 * Returns the bare absence label, or the label plus " - " and the report's absence text when
	 * that text is neither empty nor "null".
	 */
	private String getAbsenceLabel() {
		String absence = report.getAbsenceText();
		return getString(R.string.absence) + (TextUtils.isEmpty(absence) || "null".equalsIgnoreCase(absence) ? "" : " - " + absence);
	}

	/**
	 * Protected so an override can render the label differently; here it only sets the text.
	 */
	protected void updateAbsenceText(TextView textView, String text) {
		textView.setText(text);
	}

	protected boolean isTaskSelected() {
		return true;
	}

	/**
	 * Hides the absence action while the picker is up and disables both switchers, so the edited
	 * side cannot change during the edit.
	 */
	protected void showDatePicker() {
		actionLayout.setVisibility(View.GONE);
		showCustomView(datePickerLayout);
		inViewSwitcher.setEnabled(false);
		outViewSwitcher.setEnabled(false);
	}

	/**
	 * On cancel, the edited side goes back to its prompt if it had no time before the picker
	 * opened.
	 */
	protected void hideDatePicker(boolean cancel) {
		if (cancel) {
			if (isOut < 1) {
				// A side flips back only if it is showing its second view and showReport never
				// marked it as having a time.
				if (!isInViewSwitcherShowNext && inViewSwitcher.isNext())
					inViewSwitcher.showPrevious();
			} else {
				if (!isOutViewSwitcherShowNext && outViewSwitcher.isNext())
					outViewSwitcher.showPrevious();
			}
		} else if (isOut >= 0) {
			// The side being saved shows the picked time.
			(isOut < 1 ? inTextView : outTextView).setText(pickedTime());
		}
		// Runs on both cancel and save, undoing everything showDatePicker changed.
		hideCustomView(datePickerLayout);
		actionLayout.setVisibility(View.VISIBLE);
		inViewSwitcher.setEnabled(true);
		outViewSwitcher.setEnabled(true);
	}

	/**
	 * Both sides send the picked "HH:mm" for this day; isOut tells which side it is.
	 */
	protected void postCheckin() {
		// Built anew from report on every save, so values from an earlier attempt do not carry
		// over.
		entry = new AttendanceSummary(report);
		entry.setUserId(helper.getUser().getId());
		entry.setOut(isOut);
		entry.setTime(pickedTime());
		updateTask();
	}

	/**
	 * The picker's time as "HH:mm", e.g. "07:05".
	 */
	private String pickedTime() {
		// getCurrentHour returns 0 to 23 whatever the picker's display mode.
		int hour = timePicker.getCurrentHour();
		int min = timePicker.getCurrentMinute();
		return (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min;
	}

	/**
	 * Overridable; here check-out takes the same path, with isOut already set to 1.
	 */
	protected void postCheckout() {
		postCheckin();
	}

	protected void updateTask() {
		new UpdateEntryTask().execute();
	}

	private class UpdateEntryTask extends AsyncTask<Void, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		private final MeckanoApi.UpdateEntryTask UPDATE_ENTRY = new MeckanoApi.UpdateEntryTask();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Writes the picked time into the edited side's label on the UI thread before the
			// request starts.
			hideDatePicker(false);

			progressDialog = new ProgressDialog(ActivityUpdateEntry.this);
			progressDialog.setTitle(getString(R.string.update_time_entry));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(Void... params) {
			// entry was set by postCheckin before execute, so the background thread reads a
			// completed object.
			UPDATE_ENTRY.setEntry(entry);
			return UPDATE_ENTRY.execute(ActivityUpdateEntry.this);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			// Dismissed first, for success and failure alike.
			progressDialog.dismiss();

			if (result == RequestStatus.SUCCESS) {
				// The reply is the updated day.
				report = (DailyAttendance) UPDATE_ENTRY.getData();
				// Refreshes the time labels and the comment field's enabled state from the reply.
				showReport();
				setResult(RESULT_OK);
			} else {
				// The labels go back to the day as it was loaded.
				showReport();
				// The labels are reset above even when the activity is finishing; only the dialog
				// is skipped.
				if (isFinishing())
					return;
				App.getInstance().showOkDialog(ActivityUpdateEntry.this, R.string.error, UPDATE_ENTRY.getMessage(App.getContext()), R.string.ok);
			}
		}
	}

	protected void sendComment() {
		// Sends the field's text as it is at the moment of the tap, empty text included.
		new SendCommentTask().execute(commentEditText.getText().toString());
	}

	private class SendCommentTask extends AsyncTask<String, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		/**
		 * Built when the task is created, from report as it is then, so the comment goes to the
		 * entry the screen shows.
		 */
		private final MeckanoApi.UpdateCommentTask SEND_COMMENT = new MeckanoApi.UpdateCommentTask(new AttendanceSummary(report));
		private String comment;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The keyboard is hidden before the modal progress dialog appears.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);

			progressDialog = new ProgressDialog(ActivityUpdateEntry.this);
			progressDialog.setTitle(getString(R.string.sending_comment));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(String... args) {
			// Kept in a field so onPostExecute can store it on report.
			comment = args[0];
			return SEND_COMMENT.execute(ActivityUpdateEntry.this, comment);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (isFinishing())
				return;

			if (result == RequestStatus.SUCCESS) {
				// report keeps the sent text, so a summary built from it later carries the new
				// comment.
				report.setComment(comment);
				setResult(RESULT_OK);
				App.getInstance().showOkDialog(ActivityUpdateEntry.this, R.string.success, getString(R.string.comment_was_sent), R.string.ok);
			} else {
				String message = SEND_COMMENT.getMessage(App.getContext());
				// Falls back to a generic failure string when the API gives no message.
				App.getInstance().showOkDialog(ActivityUpdateEntry.this, R.string.error, TextUtils.isEmpty(message) ? getString(R.string.send_comment_failed) : message, R.string.ok);
			}
		}
	}

	/**
	 * Slides the view up into place; it is visible from the start of the slide.
	 */
	protected void showCustomView(View view) {
		view.setVisibility(View.VISIBLE);
		// Starts one view height below its place and ends in place; a height of 0 before layout
		// gives no visible slide.
		TranslateAnimation slide = new TranslateAnimation(0, 0, view.getHeight(), 0);
		slide.setDuration(1000);
		slide.setFillAfter(true);
		view.startAnimation(slide);
	}

	protected void hideCustomView(final View view) {
		// Clears the fill-after of showCustomView so the slide starts from the resting position.
		view.clearAnimation();
		// Slides from its place down by its own height over one second.
		TranslateAnimation slide = new TranslateAnimation(0, 0, 0, view.getHeight());
		slide.setDuration(1000);
		slide.setFillAfter(false);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE rather than GONE keeps the view's space in the layout.
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(slide);
	}

	@Override
	public void onBackPressed() {
		// Back goes through close, so the reports screen is started when nothing is waiting for a
		// result.
		close();
	}

	/**
	 * The time report opens this screen for a result and is still behind it. Other callers
	 * finished themselves, so the reports screen is started, as ActivityUpdateTaskEntry does.
	 */
	public void close() {
		if (getCallingActivity() == null) {
			startActivity(new Intent(this, ActivityReports.class));
		}
		finish();
	}
}
