/*
 * Lets a user edit one task time entry: its check-in or check-out time, its task, its comment, or
 * the whole shift, with each change sent to the server by its own AsyncTask. initData parses the
 * "data" intent extra into taskReport, the record as loaded, and taskEntry, the editable copy that
 * every request sends. baseInit wires the views and postInit fills them from taskReport.
 * postCheckin and postCheckout check the picked time against the entry's bounds, write it into
 * taskEntry and call updateTask. After a successful save taskEntry is replaced by the server's
 * record; after a failure the switchers and labels fall back to taskReport's values.
 */
package com.elvivik.Meckano;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivik.Meckano.custom.ChooseTaskView2;
import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.AttendanceSnapshot;
import com.elvivik.Meckano.entity.Task;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUpdateTaskEntry extends ActivityUpdateEntry {

	private static final String TAG = "ActivityUpdateTaskEntry";
	/**
	 * Set only in initData; failed requests use it to restore the time labels, so it keeps the
	 * times as loaded.
	 */
	private AttendanceRecord taskReport;
	/**
	 * Editable copy sent by every request; replaced by the server's returned record after a
	 * successful save.
	 */
	private AttendanceSnapshot taskEntry;
	/**
	 * Null until a task is picked or initData finds a task name on the report; while null,
	 * isTaskSelected returns false and shows an error.
	 */
	private Task task = null;
	private ChooseTaskView2 chooseTaskView;
	private TextView chooseTextView;
	private LinearLayout uploadContainer;
	private View uploadContainerView;
	private TextView removeShiftTextView;
	/**
	 * True when the loaded report already has a task name; it lets updateTask use the task-change
	 * request and makes a new task choice save at once.
	 */
	private boolean isEditMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void updateTask() {
		// Only edit mode with isOut below zero changes the task itself; every other case saves
		// taskEntry's time through the generic entry save.
		if (isEditMode && isOut < 0) {
			new UpdateTaskWithCheckinTask().execute();
		} else {
			new UpdateTaskEntryTask().execute();
		}
	}

	/**
	 * Saves taskEntry's time, plus the task id if one was picked, and adopts the returned record
	 * as the new taskEntry.
	 */
	private class UpdateTaskEntryTask extends AsyncTask<Void, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		private final MeckanoApi.SaveTaskEntryDataTask UPDATE_TASK_ENTRY = new MeckanoApi.SaveTaskEntryDataTask();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The picker is closed before the finishing check, so it is hidden even when no
			// progress dialog follows.
			hideDatePicker(false);

			if (isFinishing())
				return;

			progressDialog = new ProgressDialog(ActivityUpdateTaskEntry.this);
			progressDialog.setTitle(getString(R.string.update_time_entry));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(Void... params) {

			// A task id of -1 leaves the entry's existing tid as it was.
			if (task.getId() != -1) {
				taskEntry.setTid(task.getId());
			}

			UPDATE_TASK_ENTRY.setEntry(taskEntry);
			return UPDATE_TASK_ENTRY.execute(ActivityUpdateTaskEntry.this);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			if (result == RequestStatus.SUCCESS) {
				// Later requests start from the server's copy, while taskReport keeps the times as
				// loaded.
				AttendanceRecord newTaskEntry = (AttendanceRecord) UPDATE_TASK_ENTRY.getData();
				taskEntry = new AttendanceSnapshot(newTaskEntry);
				commentEditText.setEnabled(true);
			} else {
				// isOut below 1 means the check-in side; the switcher that showed the picked time
				// goes back to its previous view.
				if (isOut < 1)
					inViewSwitcher.showPrevious();
				else
					outViewSwitcher.showPrevious();

				if (isFinishing())
					return;
				// Restoring the label from taskReport removes the rejected time from view.
				if (isOut < 1)
					inTextView.setText(taskReport.getCheckinTime());
				else
					outTextView.setText(taskReport.getCheckoutTime());
				App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, R.string.error, UPDATE_TASK_ENTRY.getMessage(App.getContext()), 0);
			}
		}
	}

	/**
	 * Changes the entry's task through UpdateTaskNameTask; updateTask picks it only in edit mode
	 * with isOut below zero.
	 */
	private class UpdateTaskWithCheckinTask extends AsyncTask<Void, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		private final MeckanoApi.UpdateTaskNameTask UPDATE_TASK = new MeckanoApi.UpdateTaskNameTask();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hideDatePicker(false);

			if (isFinishing())
				return;

			progressDialog = new ProgressDialog(ActivityUpdateTaskEntry.this);
			progressDialog.setTitle(getString(R.string.update_time_entry));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(Void... params) {

			if (task.getId() != -1) {
				taskEntry.setTid(task.getId());
				// Keep the report's check-in time for the new task.
				taskEntry.setTime(taskReport.getCheckinTime());
			}

			UPDATE_TASK.setTaskEntry(taskEntry);
			return UPDATE_TASK.execute(ActivityUpdateTaskEntry.this);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			if (result == RequestStatus.SUCCESS) {
				AttendanceRecord newTaskEntry = (AttendanceRecord) UPDATE_TASK.getData();
				taskEntry = new AttendanceSnapshot(newTaskEntry);
				commentEditText.setEnabled(true);
			} else {
				// Unlike the entry save, a failure here only flips the switcher back and leaves
				// the label text as it is.
				if (isOut < 1)
					inViewSwitcher.showPrevious();
				else
					outViewSwitcher.showPrevious();

				if (isFinishing())
					return;
				App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, R.string.error, UPDATE_TASK.getMessage(App.getContext()), 0);
			}
		}
	}

	@Override
	protected void postCheckout() {

		int hour = timePicker.getCurrentHour();
		int min = timePicker.getCurrentMinute();

		// The bounds arrive in seconds and are scaled to milliseconds for Calendar.
		long cOutMin = taskEntry.getCoutMin() * 1000L;
		long cOutMax = taskEntry.getCoutMax() * 1000L;
		int coutMinHour;
		int coutMinMin;

		// CALENDAR is shared with the rest of the activity; setting GMT here makes the bound's
		// hour and minute read in UTC, and the zone stays set afterwards.
		CALENDAR.setTimeZone(TimeZone.getTimeZone("GMT"));

		CALENDAR.setTimeInMillis(cOutMin);
		coutMinHour = CALENDAR.get(Calendar.HOUR_OF_DAY);
		coutMinMin = CALENDAR.get(Calendar.MINUTE);

		CALENDAR.setTimeInMillis(cOutMax);
		int coutMaxHour = CALENDAR.get(Calendar.HOUR_OF_DAY);
		int coutMaxMin = CALENDAR.get(Calendar.MINUTE);

		// Starting from the bound and then overriding only the hour and minute keeps the bound's
		// date, so just the time of day is compared.
		CALENDAR.setTimeInMillis(cOutMin);
		CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
		CALENDAR.set(Calendar.MINUTE, min);

		// A zero cOutMax skips the check entirely. The shown limit is cOutMin.
		if (cOutMax != 0 && CALENDAR.getTimeInMillis() < cOutMin) {
			// The hour is not padded and the minute is, so 8 and 5 give "8:05".
			String limit = coutMinHour + ":" + (coutMinMin < 10 ? "0" : "") + String.valueOf(coutMinMin);
			if (isFinishing())
				return;
			App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, R.string.error, getString(R.string.task_checkin_bigger) + " " + limit, R.string.ok);
		} else {
			// Both fields are padded for the saved value, so 7 and 5 give "07:05"; setOut records
			// which side is being saved.
			String time = (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + String.valueOf(min);
			taskEntry.setOut(isOut > 0);
			taskEntry.setTime(time);
			updateTask();
		}
	}

	@Override
	protected void postCheckin() {

		int hour = timePicker.getCurrentHour();
		int min = timePicker.getCurrentMinute();

		long cinMin = taskEntry.getCinMin() * 1000L;
		long cinMax = taskEntry.getCinMax() * 1000L;
		int cinMinHour;
		int cinMinMin;

		CALENDAR.setTimeZone(TimeZone.getTimeZone("GMT"));

		CALENDAR.setTimeInMillis(cinMin);
		cinMinHour = CALENDAR.get(Calendar.HOUR_OF_DAY);
		cinMinMin = CALENDAR.get(Calendar.MINUTE);

		CALENDAR.setTimeInMillis(cinMax);
		int cinMaxHour = CALENDAR.get(Calendar.HOUR_OF_DAY);
		int cinMaxMin = CALENDAR.get(Calendar.MINUTE);

		// The minimum bound supplies the date, so both bounds must fall on the same GMT day for
		// the comparison to be a plain time-of-day check.
		CALENDAR.setTimeInMillis(cinMin);
		CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
		CALENDAR.set(Calendar.MINUTE, min);

		if (CALENDAR.getTimeInMillis() > cinMax) {
			String limit = cinMaxHour + ":" + (cinMaxMin < 10 ? "0" : "") + String.valueOf(cinMaxMin);
			if (isFinishing())
				return;
			App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, R.string.error, getString(R.string.task_checkin_bigger) + " " + limit, R.string.ok);
		} else {
			String time = (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + String.valueOf(min);
			taskEntry.setOut(isOut > 0);
			taskEntry.setTime(time);
			updateTask();
		}
	}

	@Override
	protected void postInit() {
		// "X" marks an unset time; a set side shows its time label, and the flag records the flip
		// so showDatePicker does not flip it again.
		if (!"X".equalsIgnoreCase(taskReport.getCheckinTime())) {
			inViewSwitcher.showNext();
			isInViewSwitcherShowNext = true;
			inTextView.setText(taskReport.getCheckinTime());
		}
		if (!"X".equalsIgnoreCase(taskReport.getCheckoutTime())) {
			outViewSwitcher.showNext();
			isOutViewSwitcherShowNext = true;
			outTextView.setText(taskReport.getCheckoutTime());
		}

		try {
			// day is parsed with FORMAT_2 and shown with FORMAT; if parsing fails the date label
			// keeps its old text.
			Date date = FORMAT_2.parse(day);
			CALENDAR.setTime(date);
			String dateText = FORMAT.format(CALENDAR.getTime());
			dateTextView.setText(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// An empty comment and the literal text "null" both show as an empty field.
		commentEditText.setText(!TextUtils.isEmpty(taskReport.getComment()) && !"null".equalsIgnoreCase(taskReport.getComment()) ? taskReport.getComment() : "");
		// The comment can't be edited while neither check-in nor check-out is set.
		commentEditText.setEnabled(!("X".equalsIgnoreCase(taskReport.getCheckinTime()) && "X".equalsIgnoreCase(taskReport.getCheckoutTime())));
	}

	@Override
	protected void showDatePicker() {

		// Slides the picker in from below, starting one layout height down, over 500 ms; fillAfter
		// keeps it at the end position.
		TranslateAnimation animate = new TranslateAnimation(0, 0, datePickerLayout.getHeight(), 0);
		animate.setDuration(500);
		animate.setFillAfter(true);
		animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The task action row is hidden while the picker slides in.
				actionLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Once the picker is in place, both switchers are locked and the picker's current
				// time is previewed on the side being edited.
				datePickerLayout.setVisibility(View.VISIBLE);
				inViewSwitcher.setEnabled(false);
				outViewSwitcher.setEnabled(false);
				int hour = timePicker.getCurrentHour();
				int min = timePicker.getCurrentMinute();
				// The preview leaves the hour unpadded, so it reads "9:05", unlike the stored
				// "09:05".
				String time = hour + ":" + (min < 10 ? "0" : "") + String.valueOf(min);
				if (isOut < 1) {
					// Only an unset side gets the preview; a side with a recorded time keeps its
					// label.
					if ("X".equalsIgnoreCase(taskReport.getCheckinTime()))
						inTextView.setText(time);

					// The flag stops a second flip on a side that postInit already switched to its
					// time label.
					if (!isInViewSwitcherShowNext && inViewSwitcher.isPrevious())
						inViewSwitcher.showNext();
				} else {
					if ("X".equalsIgnoreCase(taskReport.getCheckoutTime()))
						outTextView.setText(time);

					if (!isOutViewSwitcherShowNext && outViewSwitcher.isPrevious())
						outViewSwitcher.showNext();
				}
			}
		});

		datePickerLayout.startAnimation(animate);
	}

	@Override
	protected void initData() {
		// Expects the extras "data", holding the entry as a JSON object, and "day"; the user id
		// comes from the logged-in user so that every request carries it.
		String data = getIntent().getExtras().getString("data");
		day = getIntent().getExtras().getString("day");

		updateAbsenceText(chooseTextView, getString(R.string.choose_task));

		JSONObject jsonEntry;
		try {
			jsonEntry = new JSONObject(data);
			taskReport = new AttendanceRecord(jsonEntry);
			taskEntry = new AttendanceSnapshot(taskReport);
			taskEntry.setUid(helper.getUser().getId());

			// For a task named "Assembly" the label becomes the prompt followed by " - Assembly";
			// an empty name, or one that contains "null", leaves just the prompt.
			String previousTextValue = getString(R.string.choose_task);

			// The suffix is skipped when the task name is empty or contains "null".
			String taskName = taskReport.getTaskName();
			String suffix = "";
			if (!(TextUtils.isEmpty(taskName) || taskName.contains("null"))) {
				suffix = " - " + taskName;
			}

			previousTextValue = previousTextValue + suffix;
			// Edit mode depends only on a non-empty name, so a name containing "null" still turns
			// it on even though no suffix is shown.
			if (!taskName.isEmpty()) {
				isEditMode = true;
			}
			updateAbsenceText(chooseTextView, previousTextValue);

			// Only the id is filled in, so a task restored this way has no description, yet it
			// already satisfies isTaskSelected.
			if (!TextUtils.isEmpty(taskReport.getTaskName())) {
				task = new Task();
				task.setTaskId(taskReport.getTid());
			}

		} catch (JSONException e) {
			// If the "data" string is not valid JSON, the stack trace is printed and taskReport
			// and taskEntry are left unset.
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isTaskSelected() {
		// The error dialog is skipped while finishing, but the result still reports whether a task
		// exists.
		if (task == null) {
			if (isFinishing())
				return false;
			App.getInstance().showOkDialog(this, R.string.error, getString(R.string.must_choose_task), R.string.ok, null);
		}
		return task != null;
	}

	@Override
	public void onBackPressed() {
		goBackToReports();
	}

	/**
	 * Opens the reports screen with "tasks" set and finishes this activity so it does not stay on
	 * the back stack; back and close both come here.
	 */
	private void goBackToReports() {
		Intent reports = new Intent(this, ActivityReports.class);
		reports.putExtra("tasks", true);
		startActivity(reports);
		finish();
	}

	@Override
	public void close() {
		goBackToReports();
	}

	@Override
	protected void baseInit() {
		setContentView(R.layout.activity_update_task_entry);
		uploadContainer = (LinearLayout) findViewById(R.id.uploadContainer);
		uploadContainerView = findViewById(R.id.uploadContainerView);

		removeShiftTextView = (TextView) findViewById(R.id.removeShiftTextView);

		// The upload area is always hidden on this screen
		uploadContainer.setVisibility(View.GONE);
		uploadContainerView.setVisibility(View.GONE);
		removeShiftTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showYesNoPopup();
			}
		});

		chooseTaskView = (ChooseTaskView2) findViewById(R.id.chooseTaskView);
		// The chosen task is stored at once; the UI work is posted to the chooser view's queue,
		// where the chooser closes, the label updates and the keyboard hides. In edit mode a
		// non-null choice is saved straight away through updateTask.
		chooseTaskView.setListener(new ChooseTaskView2.TaskSelectionListener() {

			@Override
			public void onTaskSelected(final Task task) {
				ActivityUpdateTaskEntry.this.task = task;
				chooseTaskView.post(new Runnable() {

					@Override
					public void run() {
						hideCustomView(chooseTaskView);
						// A null choice shows just the prompt text.
						chooseTextView.setText(getString(R.string.choose_task) + (task == null ? "" : " - " + task.getDescription()));
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(chooseTaskView.getWindowToken(), 0);
						if (isEditMode && task != null) {
							updateTask();
						}
					}
				});
			}
		});
		chooseTaskView.refresh();

		// The action row, its text and its icon share this listener, and each one opens the task
		// chooser.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCustomView(chooseTaskView);
			}
		};

		actionLayout = findViewById(R.id.actionLayout);
		actionLayout.setOnClickListener(clickListener);
		chooseTextView = (TextView) findViewById(R.id.actionTextView);
		ImageView chooseImageView = (ImageView) findViewById(R.id.actionImageView);

		chooseTextView.setText(getString(R.string.choose_task));
		chooseImageView.setImageResource(R.drawable.choose_task_icon);

		chooseTextView.setOnClickListener(clickListener);
		chooseImageView.setOnClickListener(clickListener);

		deleteTextView = (TextView) findViewById(R.id.deleteTextView);
		deleteTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty time in the entry save is what clears the side chosen by isOut.
				taskEntry.setTime("");
				new DeleteTaskEntryTask().execute();
			}
		});
	}

	/**
	 * Cancel only dismisses the dialog; Delete dismisses it and starts removeShift.
	 */
	private void showYesNoPopup() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.deleteShiftPopupTitle));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				removeShift();
			}
		});
		alertDialog.show();
	}

	private void removeShift() {
		// Both chain flags are reset before the first pass, so a new removal always starts with
		// the first side.
		remove = true;
		finfishRemoving = false;
		taskEntry.setTime("");
		new RemoveShiftTask().execute();
	}

	/**
	 * remove means the first pass is still pending; finfishRemoving means the second pass is
	 * running.
	 */
	private boolean remove;
	private boolean finfishRemoving;
	/**
	 * Deletes both sides of the shift as a chain of two runs. The first run deletes the side
	 * chosen by isOut. It then flips isOut and starts a second run for the other side. A failed
	 * first run ends the chain with its error; otherwise the second run's result decides whether
	 * the screen returns to the reports list.
	 */
	private class RemoveShiftTask extends AsyncTask<Void, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		private final MeckanoApi.SaveTaskEntryDataTask UPDATE_ENTRY = new MeckanoApi.SaveTaskEntryDataTask();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hideDatePicker(false);

			if (isFinishing())
				return;

			progressDialog = new ProgressDialog(ActivityUpdateTaskEntry.this);
			progressDialog.setTitle(getString(isOut < 1 ? R.string.delete_time_entry : R.string.delete_time_exit));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(Void... params) {
			// Both passes send the same taskEntry with an empty time and differ only in the out
			// flag.
			taskEntry.setOut(isOut > 0);
			taskEntry.setUid(helper.getUser().getId());

			UPDATE_ENTRY.setEntry(taskEntry);
			return UPDATE_ENTRY.execute(ActivityUpdateTaskEntry.this);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);

			// A failed first pass goes on below as the last one. The finfishRemoving flag stops
			// the chain after the second pass.
			if (remove && !finfishRemoving && result == RequestStatus.SUCCESS) {
				// Each pass shows its own dialog; the first one's is closed before the second.
				if (progressDialog != null)
					progressDialog.dismiss();
				remove = false;
				finfishRemoving = true;
				// The side is switched for the second pass: 0, or a negative value such as -1,
				// becomes 1, and a positive value becomes 0.
				if (isOut < 1) {
					isOut = 1;
				} else {
					isOut = 0;
				}
				// A new instance is needed because an AsyncTask can run only once.
				new RemoveShiftTask().execute();
			} else {
				// The last pass dismisses its own dialog here.
				try {
					// The exception is swallowed, so a dialog that was never created, because the
					// activity was finishing, does not stop the cleanup.
					progressDialog.dismiss();
				} catch (Exception e) {
				}

				// Only the side of the last pass is reset here; on success the screen then leaves
				// for the reports list.
				if (isOut < 1) {
					if (inViewSwitcher.isNext())
						inViewSwitcher.showPrevious();
				} else {
					if (outViewSwitcher.isNext())
						outViewSwitcher.showPrevious();
				}

				if (result == RequestStatus.SUCCESS) {
					goBackToReports();
				} else {
					if (isFinishing())
						return;
					App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, R.string.error, UPDATE_ENTRY.getMessage(App.getContext()), R.string.ok);
				}
			}
		}
	}

	/**
	 * Clears one side, chosen by isOut, by sending taskEntry with the empty time that the delete
	 * listener sets.
	 */
	private class DeleteTaskEntryTask extends AsyncTask<Void, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		private final MeckanoApi.SaveTaskEntryDataTask DELETE_TASK_ENTRY = new MeckanoApi.SaveTaskEntryDataTask();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Here the finishing check comes before hideDatePicker, so a finishing activity keeps
			// its picker state.
			if (isFinishing())
				return;

			hideDatePicker(false);

			progressDialog = new ProgressDialog(ActivityUpdateTaskEntry.this);
			progressDialog.setTitle(getString(R.string.delete_time_entry));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(Void... params) {
			taskEntry.setOut(isOut > 0);
			taskEntry.setUid(helper.getUser().getId());

			DELETE_TASK_ENTRY.setEntry(taskEntry);
			return DELETE_TASK_ENTRY.execute(ActivityUpdateTaskEntry.this);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			if (result == RequestStatus.SUCCESS) {
				if (isOut < 1) {
					if (inViewSwitcher.isNext())
						inViewSwitcher.showPrevious();
				} else {
					if (outViewSwitcher.isNext())
						outViewSwitcher.showPrevious();
				}
				// The comment stays editable while taskReport still has a non-empty time on either
				// side, as loaded.
				commentEditText.setEnabled(!TextUtils.isEmpty(taskReport.getCheckinTime()) || !TextUtils.isEmpty(taskReport.getCheckoutTime()));
			} else {
				if (isFinishing())
					return;
				// A failed delete puts the loaded time back into the label of the current side.
				if (isOut < 1)
					inTextView.setText(taskReport.getCheckinTime());
				else
					outTextView.setText(taskReport.getCheckoutTime());

				App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, R.string.error, DELETE_TASK_ENTRY.getMessage(App.getContext()), 0);
			}
		}
	}

	@Override
	protected void sendComment() {
		// The field text is read at call time and passed to the task as its only argument.
		String comment = commentEditText.getText().toString();
		new SendCommentTask().execute(comment);
	}

	private class SendCommentTask extends AsyncTask<String, Void, RequestStatus> {
		private ProgressDialog progressDialog = null;
		/**
		 * Built when the task object is created, so it uses taskEntry as it stands when
		 * sendComment runs.
		 */
		private final MeckanoApi.UpdateTaskCommentTask SEND_TASK_COMMENT = new MeckanoApi.UpdateTaskCommentTask(taskEntry);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isFinishing())
				return;

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);

			progressDialog = new ProgressDialog(ActivityUpdateTaskEntry.this);
			progressDialog.setTitle(getString(R.string.sending_comment));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected RequestStatus doInBackground(String... args) {
			String comment = args[0];
			return SEND_TASK_COMMENT.execute(ActivityUpdateTaskEntry.this, comment);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			if (isFinishing())
				return;

			// Success shows a confirmation; a failure prefers the server's message and falls back
			// to a generic one when that message is empty.
			int titleId = R.string.error;
			String message = "";
			if (result == RequestStatus.SUCCESS) {
				titleId = R.string.success;
				message = getString(R.string.comment_was_sent);
			} else {
				titleId = R.string.error;
				if (!TextUtils.isEmpty(SEND_TASK_COMMENT.getMessage(App.getContext()))) {
					message = SEND_TASK_COMMENT.getMessage(App.getContext());
				} else {
					message = getString(R.string.send_comment_failed);
				}
			}

			App.getInstance().showOkDialog(ActivityUpdateTaskEntry.this, titleId, message, 0);
		}
	}

}
