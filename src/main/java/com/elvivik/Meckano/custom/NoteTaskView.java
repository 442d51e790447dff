/*
 * A note panel for typing a comment and sending it as a task-entry comment. The close button, and
 * the start of every send, call the listener given to setListener, so it must be set before either
 * button is used. Save rejects empty text with a dialog. Otherwise NoteTaskSendTask hides the
 * keyboard, closes the panel, shows a progress dialog, sends the comment in the background, then
 * clears the text and shows the result.
 */
package com.elvivik.Meckano.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;

public class NoteTaskView extends LinearLayout
{
	private TextView closeTextView;
	private TextView saveTextView;
	private EditText editText;

	/**
	 * Called with the tapped view on close, and with null when a send starts.
	 */
	private OnClickListener listener;
	
	public NoteTaskView(Context context, AttributeSet attrs)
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
				listener.onClick(v);
			}
		});
		
		saveTextView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String comment = editText.getText().toString();
				
				// Only an empty string is rejected. Text made only of spaces is sent.
				if (TextUtils.isEmpty(comment))
				{
					App.getInstance().showOkDialog(getContext(), R.string.error, "Comment must be provided in order to save it", R.string.ok);
				} else
				{
					// A new task is made for each tap, since an AsyncTask instance runs only once.
					new NoteTaskSendTask().execute(comment);
				}
			}
		});
	}
	
	public void setListener(OnClickListener listener)
	{
		this.listener = listener;
	}
	
	private class NoteTaskSendTask extends AsyncTask<String, Void, RequestStatus>
	{
		/**
		 * Captured on the UI thread when the task is created, and used for both the request and
		 * the progress dialog.
		 */
		final Context 															context			= getContext();
		private final MeckanoApi.UpdateTaskEntryCommentTask2 UPDATE_TASK_COMMENT 	= new MeckanoApi.UpdateTaskEntryCommentTask2();
		private ProgressDialog 													progressDialog 	= null;
		
		@Override
		protected RequestStatus doInBackground(String... params)
		{
			return UPDATE_TASK_COMMENT.execute(context, params[0]);
		}
		
		@Override
		protected void onPostExecute(RequestStatus ret)
		{
			super.onPostExecute(ret);
			
			// Safe to dismiss here because onPreExecute has already created it.
			progressDialog.dismiss();

			// The text is cleared on both success and failure.
			editText.setText("");
			String message = "";
			int title = 0;
			
			if (ret == RequestStatus.SUCCESS )
			{
				// If the server gives no message, a fixed success text is shown.
				message	= TextUtils.isEmpty(UPDATE_TASK_COMMENT.getMessage(App.getContext())) ? "Comment was sent" : UPDATE_TASK_COMMENT.getMessage(App.getContext());
				title 					= R.string.success;
			} 
			else
			{
				// A null status gets a fixed failure text. Any other failure shows the API
				// message, which may be empty.
				message = ret == null ? "Update Comment Failed" : UPDATE_TASK_COMMENT.getMessage(App.getContext());
				title					= R.string.error;
			}
			
			App.getInstance().showOkDialog(getContext(), title, message, R.string.ok);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			App.getInstance().closeKeyboard(editText);

			// Close the note view while the comment is sent
			listener.onClick(null);
			
			progressDialog = new ProgressDialog(context);
			
			progressDialog.setTitle("Send comment");
			progressDialog.setMessage("Please wait");
			progressDialog.setCancelable(false);
			
			progressDialog.show();
		}
	}
}
