/*
 * Builds and starts intents for email, SMS and content sharing. Most share methods funnel into
 * shareContent, which can pin the intent to a package or activity from a ShareTarget. It either
 * opens a chooser or targets the app directly, and it reports whether the start succeeded.
 * shareTwitter uses that result to try two targets in turn before falling back to a web page.
 */
package com.elvivik.Meckano.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
	
	public static void composeEmail(Context context,
                                    String[] email, String subject, String message, boolean isHtml) {
		if (context == null) {
			return;
		}
		
		// ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the recipients
		// go in EXTRA_EMAIL, which takes an array.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));

		if (email != null) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
		}

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (isHtml) {
		    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message + ""));
		}
		else {
		    emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		}

		// Unlike shareContent, a failure to start the activity is not caught here and reaches the
		// caller.
		context.startActivity(emailIntent);
	}

	/**
	 * Returns the first text/plain share target whose activity class name contains namePart.
	 * Returns null when no app handles the share or none of their names contains namePart.
	 */
	public static ResolveInfo getShareAppInfo(Context context, String namePart) {
		if (context == null) {
			return null;
		}

		ResolveInfo ai;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		String shareBody = "share text";
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		ai = null;

		for (int i = 0, len = activityList.size(); i < len; ++i) {
			ai = activityList.get(i);

			// This is a substring match on the class name, so the first matching entry in
			// PackageManager's order wins.
			if (ai.activityInfo.name.contains(namePart)) {
				return ai;
			}
		}

		return null;
	}

	public static Intent newShareIntent(Context context, String action, String type, String subject) {
		Intent intent = new Intent();

		intent.setAction(action);

		// A null or empty subject is left out, so callers such as shareTwitter can pass "" to send
		// none.
		if ((subject != null) && (!subject.equals(""))) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		intent.setType(type);
		
		return intent;
	}

	public static void sendSmsIntent(Context context, String phone, String msg) {
		if (context == null) {
			return;
		}

		// A null phone yields a bare smsto: URI, which leaves the recipient for the user to pick
		// in the messaging app.
		Uri uri = Uri.parse("smsto:" + (phone != null ? phone : ""));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

		intent.putExtra("sms_body", msg);
		context.startActivity(intent);
	}

	public static void shareByMail(Context context, String email, String subject, String content,
                                   String title, boolean isHtml) {
		Intent intent = newShareIntent(context, Intent.ACTION_SEND, "message/rfc822", subject);

		// Set again without a check, so a null or empty subject that newShareIntent skipped is
		// still put here.
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (email != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });

		}

		if (isHtml) {
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content + ""));
		}
		else {
			// Plain text replaces the message/rfc822 type, which widens the apps the chooser can
			// list beyond mail clients.
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}

		context.startActivity(Intent.createChooser(intent, title));		
	}

	public static void shareByMail(Context context, String subject, String content, String title, boolean isHtml) {
		shareByMail(context, null, subject, content, title, isHtml);
	}
	
	public static boolean shareContent(Context context, String type, String subject,
                                       String content, String title, String packageName, String className) {
		return shareContent(context, type, subject, content, title, packageName, className, true);
	}
		
	public static boolean shareContent(Context context, String type, String subject,
			String content, String title, String packageName, String className, boolean useChooser) {
		if (context == null) {
			return false;
		}

		Intent intent = newShareIntent(context, Intent.ACTION_SEND, type, subject);

		intent.putExtra(Intent.EXTRA_TEXT, content);

		// Both names give an explicit component, and a package alone restricts resolution to that
		// app. With neither, any matching app is eligible; ShareTarget.UNDEFINED gives neither.
		if ((packageName != null) && (className != null)) {
			intent.setClassName(packageName, className);

		}
		else if (packageName != null) {
			intent.setPackage(packageName);
		}
		
		// Any exception from starting, such as no activity for a pinned component, becomes false;
		// shareTwitter relies on this by passing useChooser false.
		try {
			context.startActivity(useChooser ? Intent.createChooser(intent, title) : intent);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}
	
	public static boolean shareHtmlContent(Context context, String subject,
			String content, String title) {
		return shareHtmlContent(context, subject, content, title, null, null);
	}

	public static boolean shareHtmlContent(Context context, String subject, String content, String title, ShareTarget target) {
		// target must be non-null; UNDEFINED leaves the share open to any app.
		return shareHtmlContent(context, subject, content, title, target.getPackageName(), target.getClassName());
	}

	public static boolean shareHtmlContent(Context context, String subject,
			String content, String title, String packageName, String className) {
		return shareContent(context, "text/html", subject, content, title, packageName, className);
	}
	
	public static boolean shareImageContent(Context context, String subject, Uri imageURI, String title) {
		try {
			Intent intent = newShareIntent(context, Intent.ACTION_SEND, "image/jpeg", subject);

			// EXTRA_STREAM carries the image as a URI, and the type is fixed to image/jpeg.
			intent.putExtra(Intent.EXTRA_STREAM, imageURI);
			context.startActivity(Intent.createChooser(intent, title));			
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static boolean shareImagesContent(Context context, String subject, ArrayList<Uri> imageURIs, String title) {
		try {
			Intent intent = newShareIntent(context, Intent.ACTION_SEND_MULTIPLE, "image/*", subject);

			// ACTION_SEND_MULTIPLE expects the URIs as a parcelable list under EXTRA_STREAM, and
			// the wildcard type covers mixed image formats.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageURIs);
			context.startActivity(Intent.createChooser(intent, title));			
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}

	public static boolean shareTextContent(Context context, String subject, String content, String title) {
		return shareTextContent(context, subject, content, title, null, null);
	}

	public static boolean shareTextContent(Context context, String subject, String content, String title, ShareTarget target) {
		return shareTextContent(context, subject, content, title, target, true);
	}

	public static boolean shareTextContent(Context context, String subject, String content, String title, ShareTarget target, boolean useChooser) {
		return shareTextContent(context, subject, content, title, target.getPackageName(), target.getClassName(), useChooser);
	}

	public static boolean shareTextContent(Context context, String subject,
			String content, String title, String packageName, String className) {
		return shareTextContent(context, subject, content, title, packageName, className, true);
	}

	public static boolean shareTextContent(Context context, String subject,
			String content, String title, String packageName, String className, boolean useChooser) {
		return shareContent(context, "text/plain", subject, content, title, packageName, className, useChooser);
	}

	public static boolean shareTwitter(Context context, String content, String title, boolean doOpenTwitterPage) {
		if (context == null) {
			return false;
		}

		boolean isFound;
		ShareTarget target = ShareTarget.TWITTER;
		
		// useChooser is false, so a missing target activity comes back as false rather than going
		// through a chooser.
		isFound = shareContent(context, "text/plain", "", content, title, target.getPackageName(), target.getClassName(), false);

		if (!isFound) {
			ShareTarget oldTarget = ShareTarget.TWITTER_OLD;
			isFound = shareContent(context, "text/plain", "", content, title, oldTarget.getPackageName(), oldTarget.getClassName(), false);
		}
		
		// The web fallback uses TWITTER's post URL template, and only spaces and newlines are
		// encoded. For example, "hi there" followed by a newline and "yo" becomes hi%20there%20yo
		// in the %s slot. The method still returns false when the page is opened.
		if ((!isFound) && (doOpenTwitterPage)) {
			Intent intent = new Intent();

			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.setAction(Intent.ACTION_VIEW);

			if (content != null) {
				content = content.replace(" ", "%20" );
				content = content.replace("\n", "%20" );
			}

			intent.setData(Uri.parse(String.format(target.getPostUrl(), content)));
			context.startActivity(intent);
		}

		return isFound;
	}

	/**
	 * Each target holds a package, an optional activity class for an explicit component, and an
	 * optional URL template with one %s slot for the text. A null class makes shareContent
	 * restrict by package only.
	 */
	public static enum ShareTarget {
		UNDEFINED(null, null, null),
		WHATSAPP("com.whatsapp", null, null),
		FACEBOOK("com.facebook.katana", "com.facebook.katana.ShareLinkActivity", null),
		TWITTER_OLD("com.twitter.android", "com.twitter.android.PostActivity", "https://mobile.twitter.com/compose/tweet?tweet[text]=%s"),
		TWITTER("com.twitter.android", "com.twitter.android.composer.ComposerActivity", "https://mobile.twitter.com/compose/tweet?tweet[text]=%s");

		private final String packageName;
		private final String className;
		private final String postUrl;

		private ShareTarget(String packageName, String className, String postUrl) {
			this.packageName = packageName;
			this.className = className;
			this.postUrl = postUrl;
		}

		public String getClassName() {
			return this.className;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getPostUrl() {
			return postUrl;
		}
	}
}
