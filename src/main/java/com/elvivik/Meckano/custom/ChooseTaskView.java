/*
 * Shows a searchable list of tasks inside a layout, loads the list from the server in the
 * background and starts a check-in for the task the user picks. Two lists are shared: tasks is
 * what the adapter shows, and baseTasks holds the full result of the last successful load, which
 * the filter reads to rebuild tasks. Nothing is shown until refresh() is called. setListener must
 * be called before the close button is tapped or a check-in starts, and setFragmentTask before a
 * check-in succeeds. After the user confirms a row, CheckInTask sends the request, stores the
 * result in preferences and hands it to the fragment.
 */
package com.elvivik.Meckano.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.entity.Task;
import com.elvivik.Meckano.entity.TaskState;
import com.elvivik.Meckano.fragments.ClockCardFragment;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChooseTaskView extends LinearLayout
{

	/**
	 * Records which server action is under way; startTaskCheckIn sets it to CheckIn before the
	 * request starts.
	 */
	public static enum PendingAction
	{
		None, CheckIn, CheckOut
	}

	/**
	 * Keeps a row's views together with the Task bound to them; it is stored as the row's tag so a
	 * click can read the task back.
	 */
	private static class TaskHolder
	{
		private final TextView idTextView;
		private final TextView desctiptionTextView;

		private Task task;

		public TaskHolder(final View view)
		{
			idTextView = (TextView) view.findViewById(R.id.idTextView);
			desctiptionTextView = (TextView) view.findViewById(R.id.desctiptionTextView);
		}

		public Task getTask()
		{
			return task;
		}

		/**
		 * The task must be non-null; the row shows getTaskId, not the getId value that the
		 * check-in request sends.
		 */
		public void setTask(final Task task)
		{
			this.task = task;

			idTextView.setText(String.valueOf(task.getTaskId()));
			desctiptionTextView.setText(task.getDescription());
		}
	}

	/**
	 * Loads the full task list. The switcher shows its first child before the request and steps
	 * forward again only on success, so after a failure it stays on the child shown while loading.
	 */
	private class LoadTasksTask extends AsyncTask<Void, Void, RequestStatus>
	{
		/**
		 * An AsyncTask runs only once, so each load gets its own request object, and its data and
		 * message are read back after execute returns.
		 */
		private final MeckanoApi.ListTasksTask LIST_TASKS = new MeckanoApi.ListTasksTask();
		private final Context context;

		public LoadTasksTask()
		{
			// The context is captured on the UI thread when the task is built and is then used by
			// the background request.
			context = getContext();
		}

		@Override
		protected RequestStatus doInBackground(final Void... params)
		{
			return LIST_TASKS.execute(context);
		}

		@Override
		protected void onPostExecute(final RequestStatus status)
		{
			super.onPostExecute(status);
			if (status == RequestStatus.SUCCESS)
			{
				// Assumes that on success the request data is a List of Task.
				final List<Task> data = (List<Task>) LIST_TASKS.getData();

				// Both lists get the same data, so the filter starts from the full set, and the
				// list shows every task even if search text is present.
				tasks.clear();
				baseTasks.clear();

				tasks.addAll(data);
				baseTasks.addAll(data);

				// Needed because the adapter's backing list was changed directly and not through
				// the adapter's own methods.
				tasksArrayAdatpter.notifyDataSetChanged();

				viewSwitcher.showNext();
			}
			else
			{
				// TextUtils.isEmpty is true for both null and empty, so either case shows the
				// fixed text instead of the server's message.
				final String message = TextUtils.isEmpty(LIST_TASKS.getMessage(App.getContext()))
						? "Get tasks list has failed"
						: LIST_TASKS.getMessage(App.getContext());
				App.getInstance().showOkDialog(getContext(), R.string.error, message, R.string.ok);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			viewSwitcher.setDisplayedChild(0);
		}

	}

	private class TaskAdapter extends ArrayAdapter<Task>
	{

		final LayoutInflater inflater = LayoutInflater.from(getContext());

		public TaskAdapter(final Context context, final List<Task> tasks)
		{
			super(context, R.layout.adapter_task, tasks);
		}

		@Override
		public Filter getFilter()
		{
			return new Filter()
			{
				@Override
				protected FilterResults performFiltering(final CharSequence constraint)
				{
					final String constraintString = constraint.toString();

					final FilterResults results = new FilterResults();

					final ArrayList<Task> filteredList = new ArrayList<Task>();

					// Descriptions match case-insensitively as substrings, but ids match as a
					// case-sensitive prefix of the raw text; typing "12" keeps task 123 and any
					// task whose description contains "12".
					final String filter = constraint.toString().toLowerCase(Locale.US);
					// This runs on the filter's worker thread, and CopyOnWriteArrayList iterates a
					// snapshot, so a reload at the same time does not break the loop.
					for (final Task task : baseTasks)
					{
						final String taskId = String.valueOf(task.getTaskId());

						// getDescription must be non-null for every task or the filter throws.
						if (task.getDescription().toLowerCase(Locale.US).contains(filter) || taskId.startsWith(constraintString))
						{
							filteredList.add(task);
						}
					}

					results.count = filteredList.size();
					results.values = filteredList;

					return results;
				}

				@Override
				protected void publishResults(final CharSequence constraint, final FilterResults results)
				{
					tasks.clear();
					// When nothing matches, the full list is shown, not an empty one; searching
					// "zzz" with no match lists every task.
					tasks.addAll(results.count == 0 ? baseTasks : (ArrayList<Task>) results.values);
					notifyDataSetChanged();
				}
			};
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			// Rows are recycled; a row is inflated and given a holder only the first time.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.adapter_task, null);
				convertView.setTag(new TaskHolder(convertView));
			}

			final TaskHolder taskHolder = (TaskHolder) convertView.getTag();
			taskHolder.setTask(getItem(position));

			return convertView;
		}

	}

	/**
	 * Sends a check-in for one task while a dialog that cannot be cancelled covers the screen.
	 */
	private class CheckInTask extends AsyncTask<Task, Void, RequestStatus>
	{
		private final MeckanoApi.TaskCheckinTask TASK_CHECKIN = new MeckanoApi.TaskCheckinTask();
		private final Context context;
		private final TaskHolder holder;
		private final ProgressDialog progressDialog;

		public CheckInTask(final TaskHolder holder)
		{
			this.holder = holder;
			context = getContext();
			progressDialog = new ProgressDialog(getContext());
		}

		@Override
		protected RequestStatus doInBackground(final Task... params)
		{
			final Task task = params[0];
			// The request uses the task's getId, while the row shows getTaskId.
			final String id = String.valueOf(task.getId());
			return TASK_CHECKIN.execute(context, id);
		}

		@Override
		protected void onPostExecute(final RequestStatus status)
		{
			super.onPostExecute(status);
			// The dialog is dismissed before the result is handled, on success and on failure
			// alike.
			progressDialog.dismiss();

			if (status == RequestStatus.SUCCESS)
			{
				// The result is a TaskState that is read through its SyncStatus type.
				final SyncStatus data = (TaskState) TASK_CHECKIN.getData();

				// The out flag is saved to preferences before the fragment gets the result;
				// fragment must already be set.
				helper.setIsTaskOut(data.isOut());
				fragment.checkin(data);
			}
			else
			{
				App.getInstance().showOkDialog(
						getContext(),
						R.string.error,
						TASK_CHECKIN.getMessage(App.getContext()),
						R.string.ok,
						new App.DialogCallback()
						{
							@Override
							public void onDialogPositiveClicked(final DialogInterface dialog)
							{
								// Pressing OK on the error calls the listener with a null view,
								// the same signal that startTaskCheckIn sends.
								if (listener != null)
								{
									listener.onClick(null);
								}
							}

							@Override
							public void onDialogNegativeClicked(final DialogInterface dialog)
							{
							}
						});
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Title and message are set before show; with setCancelable(false) the dialog stays up
			// until onPostExecute.
			progressDialog.setTitle(getContext().getString(R.string.begin_task));
			progressDialog.setMessage(holder.getTask().getDescription());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * Backs the adapter; changed only on the UI thread by loads and by the filter's
	 * publishResults.
	 */
	private final List<Task> tasks = new ArrayList<Task>();
	/**
	 * Full list from the last load; the filter reads it on a worker thread.
	 */
	private final List<Task> baseTasks = new CopyOnWriteArrayList<Task>();

	private ListView tasksListView;
	private EditText searchEditText;
	private TextView closeTextView;
	private ArrayAdapter<Task> tasksArrayAdatpter;

	private ProgressDialog serviceProgressDialog = null;

	protected final AppPreferences helper;
	private ViewSwitcher viewSwitcher;

	/**
	 * Receives close clicks and a null-view call when a check-in starts or fails.
	 */
	private OnClickListener listener;
	/**
	 * This field and taskBackup are set on every startTaskCheckIn call, even when the arguments
	 * are null.
	 */
	private TaskHolder holderBackup = null;
	private Task taskBackup = null;
	private PendingAction pendingMethod = PendingAction.None;

	/**
	 * Receives the check-in result on success.
	 */
	private ClockCardFragment fragment;

	public ChooseTaskView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_choose_task, this, true);
		helper = new AppPreferences(context);

		tasksListView = (ListView) findViewById(R.id.tasksListView);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		closeTextView = (TextView) findViewById(R.id.closeTextView);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

		// Starts on the second child, and each LoadTasksTask shows the first before loading.
		viewSwitcher.showNext();

		closeTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Forwards the tap to listener, which must already be set.
				listener.onClick(view);
			}
		});

		// The adapter wraps the tasks list itself, so later changes to tasks show after
		// notifyDataSetChanged.
		tasksArrayAdatpter = new TaskAdapter(context, tasks);

		tasksListView.setAdapter(tasksArrayAdatpter);

		tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Reads back the holder that getView stored as the row's tag.
				final TaskHolder holder = (TaskHolder) view.getTag();

				final Task task = holder.getTask();
				// Asks for confirmation with the task description; check-in starts only on the
				// positive button.
				App.getInstance().showDialog(getContext(), R.string.begin_task,
						task.getDescription(), R.string.ok, R.string.cancel, false, true, null,
						new App.DialogCallback()
						{
							@Override
							public void onDialogPositiveClicked(final DialogInterface dialog)
							{
								startTaskCheckIn(holder, task);
							}

							@Override
							public void onDialogNegativeClicked(final DialogInterface dialog)
							{
							}
						});
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				tasksArrayAdatpter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
			}
		});
	}

	/**
	 * Does nothing beyond recording the arguments when either is null; otherwise it marks the
	 * check-in as pending, signals listener with a null view and only then starts the request.
	 */
	private void startTaskCheckIn(final TaskHolder holder, final Task task)
	{
		holderBackup = holder;
		taskBackup = task;

		if (holder != null && task != null)
		{
			pendingMethod = PendingAction.CheckIn;
			listener.onClick(null);
			new CheckInTask(holder).execute(task);
		}

	}

	/**
	 * Each call starts a new load; the list stays empty until the first one succeeds.
	 */
	public void refresh()
	{
		new LoadTasksTask().execute();
	}

	public void setFragmentTask(final ClockCardFragment fragment)
	{
		this.fragment = fragment;
	}

	public void setListener(final OnClickListener listener)
	{
		this.listener = listener;
	}
}
