/*
 * Shows the same searchable, server-loaded task list as ChooseTaskView, but reports the picked
 * task instead of checking in. A row tap passes its Task to TaskSelectionListener, and the close
 * button passes null. tasks backs the adapter and baseTasks holds the last loaded list, which the
 * filter rebuilds tasks from. refresh() loads only while AppState.TAB is TASKS, and a failed load
 * shows an error whose OK press is forwarded to the callback given to setDialogListener.
 * setListener must be called before any row or close tap.
 */
package com.elvivik.Meckano.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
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

import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.Task;
import com.elvivik.Meckano.fragments.ClockCardFragment;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChooseTaskView2 extends LinearLayout
{
	
	/**
	 * Holds a row's views and its bound Task; it is stored as the row's tag so the click handler
	 * can read the task.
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
		
		public void setTask(final Task task)
		{
			this.task = task;
			
			idTextView.setText(String.valueOf(task.getTaskId()));
			desctiptionTextView.setText(task.getDescription());
		}
	}
	
	/**
	 * Receives the user's choice; implementations must accept null, which means the view was
	 * closed.
	 */
	public interface TaskSelectionListener
	{
		/**
		 * @param selectedTask
		 *           the chosen task, or {@code null} when the view is closed
		 */
		public void onTaskSelected(Task selectedTask);
	}
	
	/**
	 * Same flow as in ChooseTaskView. The switcher shows its first child before the request and
	 * moves forward only on success.
	 */
	private class LoadTasksTask extends AsyncTask<Void, Void, RequestStatus>
	{
		/**
		 * A fresh request object for each load, because an AsyncTask can be executed only once.
		 */
		private final MeckanoApi.ListTasksTask LIST_TASKS = new MeckanoApi.ListTasksTask();
		final Context context;
		
		public LoadTasksTask()
		{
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
				
				// Both lists are replaced so the filter starts from the full set again.
				tasks.clear();
				baseTasks.clear();
				
				tasks.addAll(data);
				baseTasks.addAll(data);
				
				tasksArrayAdatpter.notifyDataSetChanged();
				
				viewSwitcher.showNext();
			}
			else
			{
				// The fixed text is used only when status is null; for any other failure the
				// server message is shown even if it is empty.
				final String message = status == null ? "Get tasks list has failed" : LIST_TASKS.getMessage(App.getContext());
				App.getInstance().showOkDialog(getContext(), R.string.error, message, 0, new App.DialogCallback()
				{
					
					@Override
					public void onDialogPositiveClicked(final DialogInterface dialog)
					{
						// The OK press is forwarded with a null dialog, and only if a callback was
						// set.
						if (dListener != null)
						{
							dListener.onDialogPositiveClicked(null);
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
					
					final String filter = constraint.toString().toLowerCase(Locale.US);
					// Runs on the filter's worker thread; CopyOnWriteArrayList iterates a
					// snapshot, so a reload at the same time does not break the loop.
					for (final Task task : baseTasks)
					{
						final String taskId = String.valueOf(task.getTaskId());
						
						// Case-insensitive substring match on the description, or a case-sensitive
						// prefix match on the id text; "7" keeps task 70 and any description
						// containing "7".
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
					// With no match the full list is shown; empty search text matches every task,
					// since any string contains "".
					tasks.addAll(results.count == 0 ? baseTasks : (ArrayList<Task>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			// Recycled rows reuse their holder; only new rows are inflated.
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
	 * Backs the adapter; changed only on the UI thread.
	 */
	private final List<Task> tasks = new ArrayList<Task>();
	private final List<Task> baseTasks = new CopyOnWriteArrayList<Task>();
	
	private ListView tasksListView;
	private EditText searchEditText;
	private TextView closeTextView;
	private ArrayAdapter<Task> tasksArrayAdatpter;
	
	protected final AppPreferences helper;
	private ViewSwitcher viewSwitcher;
	
	/**
	 * Must be set before any row or close tap.
	 */
	private TaskSelectionListener listener;
	private ClockCardFragment fragment;
	/**
	 * Optional; told when the load error dialog's OK is pressed.
	 */
	private App.DialogCallback dListener;

	public ChooseTaskView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_choose_task, this, true);
		helper = new AppPreferences(context);
		
		tasksListView = (ListView) findViewById(R.id.tasksListView);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		closeTextView = (TextView) findViewById(R.id.closeTextView);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		
		// Starts on the second child, and LoadTasksTask shows the first before each load.
		viewSwitcher.showNext();
		
		closeTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Null tells the listener that the view was closed without a choice.
				listener.onTaskSelected(null);
			}
		});
		
		tasksArrayAdatpter = new TaskAdapter(context, tasks);
		
		tasksListView.setAdapter(tasksArrayAdatpter);
		
		tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final TaskHolder holder = (TaskHolder) view.getTag();
				
				final Task task = holder.getTask();
				
				// The task is passed on directly, with no confirmation or request here.
				listener.onTaskSelected(task);
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher()
		{
			
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				tasksArrayAdatpter.getFilter().filter(s);
			}
			
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}
			
			public void afterTextChanged(final Editable s)
			{
			}
		});
	}
	
	public void refresh()
	{
		// Loads only while the tasks tab is current; otherwise the call does nothing.
		if (AppState.TAB == AppState.Tab.TASKS)
		{
			new LoadTasksTask().execute();
		}
	}
	
	public void setDialogListener(final App.DialogCallback dialogCallback)
	{
		this.dListener = dialogCallback;
	}
	
	public void setFragmentTask(final ClockCardFragment fragment)
	{
		this.fragment = fragment;
	}
	
	public void setListener(final TaskSelectionListener listener)
	{
		this.listener = listener;
	}
}
