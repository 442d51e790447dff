/*
 * Share screen that supplies its texts to the ActivityAction base and, on a button press, sends a
 * fixed multi-line message through an ACTION_SEND chooser; helpers can also aim a share at one
 * package or component.
 */
package com.elvivik.Meckano;

import android.content.Intent;
import android.view.View;

public class ActivityTellFriend extends ActivityAction {



	@Override
	protected String getActionTitle() {
		return getString(R.string.tell_friend_msg);
	}


	@Override
	protected String getButtonTitle() {
		return getString(R.string.tell_friend_button);
	}


	@Override
	protected String getFooterText() {
		return null;
	}


	@Override
	protected String getHeaderTitle() {
		return getString(R.string.title_activity_tell_friend);
	}


	/**
	 * The subject extra is added only for a non-null, non-empty title.
	 */
	public Intent newShareIntent(String action, String type, String title) {

		Intent intent = new Intent();
		intent.setAction(action);
		if (title != null && !title.equals("")) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		intent.setType(type);
		return intent;

	}


	@Override
	protected void onActionButtonClick(View v) {
		// Arguments fill placeholders in the listed order, so the text reads body_5 body_7: body_6
		// and body_8 body_10: body_9 on its last two lines.
		String body = String.format("%s\n%s\n%s\n\n%s\n%s %s: %s\n\n%s %s: %s",
				getString(R.string.share_body_1),
				getString(R.string.share_body_2),
				getString(R.string.share_body_3),
				getString(R.string.share_body_4),
				getString(R.string.share_body_5),
				getString(R.string.share_body_7),
				getString(R.string.share_body_6),
				getString(R.string.share_body_8),
				getString(R.string.share_body_10),
				getString(R.string.share_body_9));

		share(getString(R.string.share_subject), body, getHeaderTitle());
	}


	public boolean share(String title, String text, String chooserTitle)
	{
		return shareContent("text/plain", title, text, chooserTitle, null, null);
	}


	public boolean shareContent(String type, String title, String text, String chooserTitle, String packagee, String className) {
		return shareContent(type, title, text, chooserTitle, packagee, className, true);
	}


	public boolean shareContent(String type, String title, String text, String chooserTitle, String packagee, String className, boolean expanded) {

		Intent intent;

		intent = newShareIntent(Intent.ACTION_SEND, type, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		// A class name is used only together with a package; a package alone limits resolution to
		// that app; a class name without a package is ignored.
		if (packagee != null && className != null) {
			intent.setClassName(packagee, className);
		} else if (packagee != null) {
			intent.setPackage(packagee);
		}

		// Any exception from building the chooser or starting it, such as no app matching the
		// intent, makes the method return false.
		try {
			if (expanded) {
				intent = Intent.createChooser(intent, chooserTitle);
			}

			startActivity(intent);

		} catch (Exception e) {

			return false;
		}

		return true;
	}

}
