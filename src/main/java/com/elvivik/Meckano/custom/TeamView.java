/*
 * A team panel that lists the current user's employees, filters them by a typed name prefix, and
 * lets a moderator check an employee in or out. refresh runs LoadEmployeesTask. That task shows
 * the switcher's first child while loading, replaces the shared users list, applies the filter
 * again and switches forward. Tapping a row asks for confirmation, then CheckInOutTask updates
 * that row's Employee and views in place. The listener from setListener runs on close and on a
 * failed check, so it must be set first.
 */
package com.elvivik.Meckano.custom;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;

import java.util.ArrayList;
import java.util.List;

public class TeamView extends LinearLayout
{
	private TextView		closeTextView;
	private TextView 		saveTextView;
	private ListView		employeeListView;

	private EditText inputEt;

	private ViewSwitcher viewSwitcher;

	private OnClickListener 	listener;
	/**
	 * The full employee list. Only LoadEmployeesTask replaces its contents. Filtered lists share
	 * the same Employee objects, so a change made through a row shows in both.
	 */
	private final List<Employee>users 					= new ArrayList<Employee>();
	/**
	 * The adapter most recently built by getAdapter. Both callers put it on the list at once, so
	 * CheckInOutTask notifies the adapter that is on screen.
	 */
	ArrayAdapter<Employee> 		employeeArrayAdatpter;

	public TeamView(final Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_my_team, this, true);

		employeeListView			= (ListView) findViewById(R.id.employeeListView);
		inputEt						= (EditText) findViewById(R.id.inputEt);
		inputEt.setVisibility(View.VISIBLE);
		saveTextView				= (TextView) findViewById(R.id.saveTextView);
		closeTextView				= (TextView) findViewById(R.id.closeTextView);
		viewSwitcher				= (ViewSwitcher) findViewById(R.id.viewSwitcher);

		// Starts on the switcher's second child. LoadEmployeesTask goes back to child 0 while
		// loading and moves forward again on success.
		viewSwitcher.showNext();

		closeTextView.setOnClickListener(new View.OnClickListener()
		{


			@Override
			public void onClick(View v)
			{
				listener.onClick(v);
			}
		});

		saveTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

			}
		});

		// The first adapter wraps users itself. A reload refills users and filters them again by
		// the typed name.
		employeeListView.setAdapter(getAdapter(users));

		initSearch();


		employeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The holder was attached in getView and points to the Employee bound to this row.
				final EmployeeViewHolder	holder	= (EmployeeViewHolder)view.getTag();
				final Employee 				user 	= holder.getUser();

				// The action comes from the current state: an employee in shift is offered out,
				// and one out of shift is offered in.
				String action	= (user.isInShift()) ? context.getString(R.string.action_out) : context.getString(R.string.action_in);
				String message 	= context.getString(R.string.team_report_in_out, action, user.getFullName());


				App.getInstance().showDialog(context, 0, message, R.string.confirm, R.string.cancel, false, true, null, new App.DialogCallback()
				{

					@Override
					public void onDialogPositiveClicked(DialogInterface dialog)
					{
						// The check starts only after confirmation, with a new task for each
						// confirmation. Cancel does nothing.
						new CheckInOutTask(holder).execute(user);
					}

					@Override
					public void onDialogNegativeClicked(DialogInterface dialog)
					{

					}
				});
			}
		});
	}

	private void initSearch()
	{
		inputEt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Keep employees whose name starts with the typed text
				List<Employee> filteredEmployeeList =  new ArrayList<>();
				for(int i = 0; i < users.size(); i++)
				{
					// Case-insensitive prefix match. Typing "an" keeps "Ann Lee" but not "Lee
					// Ann". Empty text keeps every user.
					if(users.get(i).getFullName().toLowerCase().startsWith(s.toString().toLowerCase())){
						filteredEmployeeList.add(users.get(i));
					}

				}

				// Each keystroke builds a new adapter over a new list, and it becomes
				// employeeArrayAdatpter.
				employeeListView.setAdapter(getAdapter(filteredEmployeeList));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}

	public ArrayAdapter<Employee> getAdapter(List<Employee> employeeList)
	{
		employeeArrayAdatpter  = new ArrayAdapter<Employee>(getContext(), R.layout.adapter_absence, employeeList)
		{

			final LayoutInflater inflater = LayoutInflater.from(getContext());

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				EmployeeViewHolder holder;
				// A new view is inflated and given a holder only when none is recycled. A recycled
				// view keeps its holder, which is then bound to the new user.
				if(convertView == null)
				{
					convertView = inflater.inflate(R.layout.adapter_user, null);

					holder = new EmployeeViewHolder(convertView);

					convertView.setTag(holder);
				}

				holder = (EmployeeViewHolder)convertView.getTag();

				Employee user = getItem(position);

				holder.setUser(user);

				holder.titleTv.setText(user.getDepartmentName());

				// Show the department title only on the first employee of each department
				if (position > 0 && user.getDepartmentId().equals(getItem(position - 1).getDepartmentId()))
				{
					// For departments A, A, B, the title shows at rows 0 and 2 and is hidden at
					// row 1. Rows of one department that are not next to each other each show the
					// title again.
					holder.titleTv.setVisibility(View.GONE);
				}
				else
				{
					holder.titleTv.setVisibility(View.VISIBLE);
				}

				return convertView;
			}

		};

		return employeeArrayAdatpter;
	}

	/**
	 * Loads the team again from the server. It can be called more than once, and each call starts
	 * a new task.
	 */
	public void refresh()
	{
		new LoadEmployeesTask().execute();
	}

	public void setListener(OnClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Links a row's views to its Employee, so a check result can update both without rebinding the
	 * list.
	 */
	private static class EmployeeViewHolder
	{
		private final TextView textView;
		private final TextView isInWorkTextView;
		private final TextView inTime;
		private final TextView titleTv;
		private final ProgressBar progressBar;
		private final ImageView imageView;

		private Employee user;

		public EmployeeViewHolder(View v)
		{

			this.imageView				= (ImageView)	v.findViewById(R.id.imageView);
			this.textView				= (TextView)	v.findViewById(R.id.textView);
			this.isInWorkTextView 		= (TextView)	v.findViewById(R.id.textView2);
			this.inTime					= (TextView)	v.findViewById(R.id.inTime);
			this.progressBar			= (ProgressBar)	v.findViewById(R.id.progressBar);
			this.titleTv				= (TextView)	v.findViewById(R.id.titleTv);
		}

		public Employee getUser()
		{
			return user;
		}

		/**
		 * Updates the model and the label together. Null or empty shows nothing.
		 */
		public void setInTime(String inTime)
		{
			user.setInTime(inTime);
			this.inTime.setText(TextUtils.isEmpty(inTime) ? "" : inTime);
		}

		/**
		 * isOut true clears the in-shift flag and shows the play icon. False sets the flag and
		 * shows the stop icon.
		 */
		public void setIsOut(boolean isOut)
		{
			this.user.setInShift(!isOut);
			this.imageView.setImageResource(isOut ? R.drawable.play : R.drawable.stop);
		}

		/**
		 * Shows either the icon or the spinner in the same place, never both.
		 */
		public void setProgress(boolean inProgress)
		{
			this.imageView.setVisibility(inProgress ? View.GONE : View.VISIBLE);
			this.progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		}

		public void setUser(Employee user)
		{
			this.user = user;
			// The stop icon means the employee is in shift, so the available action is out. The
			// play icon means out of shift.
			imageView.setImageResource(user.isInShift() ? R.drawable.stop : R.drawable.play);
			String atWork = imageView.getContext().getString(R.string.at_work);

			this.isInWorkTextView.setText(!user.isInShift() ? "" : atWork);
			this.textView.setText(user.getFullName());
			// The in time is shown only while in shift and only when it is known.
			this.inTime.setText(user.isInShift() && !TextUtils.isEmpty(user.getInTime()) ? user.getInTime() : "");
		}
	}

	private class LoadEmployeesTask extends AsyncTask<Void, Void, RequestStatus>
	{
		final Context context = getContext();
		private final MeckanoApi.GetUserDetailsTask GET_USER_DETAILS 				= new MeckanoApi.GetUserDetailsTask();

		@Override
		protected RequestStatus doInBackground(Void... params)
		{
			return GET_USER_DETAILS.execute(context);
		}

		@Override
		protected void onPostExecute(RequestStatus status)
		{
			super.onPostExecute(status);

			if(status == RequestStatus.SUCCESS)
			{
				// The returned user's employee list holds the team.
				Employee user = (Employee) GET_USER_DETAILS.getData();

				List<Employee> employeesList = user.getEmployeesList();

				// Cleared before refilling. A null list leaves the team empty.
				users.clear();
				if (employeesList != null)
					users.addAll(employeesList);

				// Runs the typed name filter again over the new users.
				inputEt.setText(inputEt.getText());
				// Puts the cursor back after the typed text once it has been set again.
				inputEt.setSelection(inputEt.length());

				// Moves from child 0, set in onPreExecute, to child 1.
				viewSwitcher.showNext();
			}
			else
			{
				// On failure the switcher stays on child 0. A fixed text is used when the API
				// gives no message.
				String message = TextUtils.isEmpty(GET_USER_DETAILS.getMessage(App.getContext())) ? "Get employees list has failed" : GET_USER_DETAILS.getMessage(App.getContext());
				App.getInstance().showOkDialog(getContext(), R.string.error, message, R.string.ok);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Child 0 is shown for the whole load.
			viewSwitcher.setDisplayedChild(0);
		}
	}

	private class CheckInOutTask extends AsyncTask<Employee, Void, RequestStatus>
	{
		final Context context = getContext();
		private final MeckanoApi.AddCheckByModeratorTask ADD_CHECK_BY_MKODERATOR 	= new MeckanoApi.AddCheckByModeratorTask();

		private final EmployeeViewHolder holder;

		public CheckInOutTask(EmployeeViewHolder holder)
		{
			this.holder = holder;
		}

		@Override
		protected RequestStatus doInBackground(Employee... params)
		{
			Employee user 		= params[0];

			final String	userId		= String.valueOf(user.getId());
			// Sends the employee's current state as "true" or "false", and the result data says
			// whether the employee is now out.
			final String	isIn		= String.valueOf(user.isInShift());

			return ADD_CHECK_BY_MKODERATOR.execute(context, userId, isIn);
		}

		@Override
		protected void onPostExecute(RequestStatus ret)
		{
			super.onPostExecute(ret);

			// The spinner is hidden on both success and failure.
			holder.setProgress(false);

			// Only used to build the error dialog.
			AlertDialog.Builder builder= new AlertDialog.Builder(getContext(), android.R.style.Theme_Dialog);

			if(ret == RequestStatus.SUCCESS)
			{
				// Unboxed from the result data, which must be a Boolean here.
				boolean isOut = (Boolean) ADD_CHECK_BY_MKODERATOR.getData();

				holder.setIsOut(isOut);
				holder.setInTime(ADD_CHECK_BY_MKODERATOR.getInTime());

				// Makes the list rebind its rows from the updated Employee objects.
				employeeArrayAdatpter.notifyDataSetInvalidated();
			}
			else
			{
				builder.setTitle("Error")
						.setMessage(ADD_CHECK_BY_MKODERATOR.getMessage(App.getContext()))
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Called with a null view, which closes the panel the same way as
								// the close button.
								listener.onClick(null);
							}
						})
						.setCancelable(false)
						.create().show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Only the tapped row shows a spinner. Other rows stay usable.
			holder.setProgress(true);
		}
	}
}
