/*
 * A note panel that sends a time-entry comment and, before sending, can mark the stored time entry
 * as out. On save with non-empty text, the optional NoteViewListener decides what is stored. A
 * listener that answers true sets the out flag. No listener sets the task-out flag. A listener
 * that answers false stores nothing. NoteViewSendTask then sends the comment, and the panel closes
 * through the listener only after the user confirms the result dialog.
 */
package com.elvivik.Meckano.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

public class NoteView extends LinearLayout
{
	private TextView closeTextView;
	private TextView saveTextView;
	private EditText editText;
	/**
	 * Optional. Every use checks it for null.
	 */
	private NoteViewListener mListener;
	
	public NoteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_note, this, true);
		
		editText			= (EditText)	findViewById(R.id.editText);
		saveTextView		= (TextView)	findViewById(R.id.saveTextView);
		closeTextView		= (TextView)	findViewById(R.id.closeTextView);
		
		closeTextView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				triggerListener();
			}
		});
		
		saveTextView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String comment = editText.getText().toString();
				
				if (TextUtils.isEmpty(comment))
				{
					App.getInstance().showOkDialog(getContext(), R.string.error, "Comment must be provided in order to save it", R.string.ok);
				} else
				{
					// Mark the stored time entry as out before sending the comment
					if(mListener != null && mListener.onNoteViewIsSetOut())
					{
						// Each branch opens its own AppPreferences and reads, changes and saves
						// back the stored entry.
						AppPreferences prefs = new AppPreferences(getContext());
						prefs.setIsOut(1);
						SyncStatus timeEntry = prefs.getTimeEntry();
						timeEntry.setOut(true);
						prefs.saveTimeEntry(timeEntry);
					} 
					else if(mListener == null)
					{
						// Without a listener, the task-out flag is set instead of setIsOut. The
						// entry itself is still marked out.
						AppPreferences prefs = new AppPreferences(getContext());
						prefs.setIsTaskOut(true);
						SyncStatus timeEntry = prefs.getTimeEntry();
						timeEntry.setOut(true);
						prefs.saveTimeEntry(timeEntry);
					}
					
					// The comment is sent in every case, even when the listener answers false and
					// nothing is stored.
					new NoteViewSendTask().execute(comment);
				}
			}
		});
	}
	
	/**
	 * The null check lets close and the result dialogs work when no listener was set.
	 */
	private void triggerListener()
	{
		if (mListener != null)
		{
			mListener.onNoteViewClose();
		}
	}
	
	public void setListener(NoteViewListener listener)
	{
		this.mListener = listener;
	}
	
	/**
	 * onNoteViewIsSetOut is asked at save time, and true means the out state is stored.
	 * onNoteViewClose runs on close and after OK on a result dialog.
	 */
	public interface NoteViewListener
	{
		public boolean onNoteViewIsSetOut();
		public void onNoteViewClose();
	}
	
	private class NoteViewSendTask extends AsyncTask<String, Void, RequestStatus>
	{
		final Context 													context			= getContext();
		private final MeckanoApi.UpdateTimeEntryCommentTask 			UPDATE_COMMENT 	= new MeckanoApi.UpdateTimeEntryCommentTask();
		private ProgressDialog 											progressDialog 	= null;
		
		@Override
		protected RequestStatus doInBackground(String... params)
		{
			return UPDATE_COMMENT.execute(context, params[0]);
		}
		
		@Override
		protected void onPostExecute(RequestStatus ret)
		{
			super.onPostExecute(ret);
			
			// Created in onPreExecute, which runs first, so it is not null here.
			progressDialog.dismiss();

			editText.setText("");
			String message = "";
			
			if (ret == RequestStatus.SUCCESS )
			{
				// If the server gives no message, a fixed success text is shown.
				message	= TextUtils.isEmpty(UPDATE_COMMENT.getMessage(App.getContext())) ? "Comment was sent" : UPDATE_COMMENT.getMessage(App.getContext());
				
				// The panel stays open until OK is pressed. Negative does nothing.
				App.getInstance().showOkDialog(getContext(), R.string.success, message, R.string.ok, new App.DialogCallback()
				{
					
					@Override
					public void onDialogPositiveClicked(DialogInterface dialog)
					{
						triggerListener();
					}
					
					@Override
					public void onDialogNegativeClicked(DialogInterface dialog)
					{
						
					}
				});
			} 
			else
			{
				// A null status gets a fixed failure text. Otherwise the API message is shown.
				message = ret == null ? "Update Comment Failed" : UPDATE_COMMENT.getMessage(App.getContext());
				App.getInstance().showOkDialog(getContext(), R.string.error, message, R.string.ok, new App.DialogCallback()
				{
					
					@Override
					public void onDialogPositiveClicked(DialogInterface dialog)
					{
						triggerListener();
					}
					
					@Override
					public void onDialogNegativeClicked(DialogInterface dialog)
					{
						
					}
				});
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			App.getInstance().closeKeyboard(editText);
			
			// Unlike NoteTaskView, the panel is not closed at the start. It stays behind the
			// progress dialog.
			progressDialog = new ProgressDialog(context);
			
			progressDialog.setTitle("Send comment");
			progressDialog.setMessage("Please wait");
			progressDialog.setCancelable(false);
			
			progressDialog.show();
		}
	}
}
