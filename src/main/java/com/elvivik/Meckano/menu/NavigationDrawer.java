/*
 * Fills an existing drawer view: a name and company line from stored preferences, a profile
 * picture and a list of eight fixed menu rows. The picture first comes from an optional supplied
 * stream. It is then replaced in the background by a download from Facebook when a "facebookId"
 * preference is set, otherwise from a stored "googlePic" URL. Each row shows its pressed colours
 * for 500 ms after a touch. A click passes the row's display name to the DrawerListener and then
 * runs the row's action(), which is empty for every action defined here. profileImageView is
 * shared by the constructor, both download tasks, refresh and setProfileImage.
 */
package com.elvivik.Meckano.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.AppPreferences;

import drawer.RefreshableDrawer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NavigationDrawer implements RefreshableDrawer {

	/**
	 * Text and background colours for a row at rest (OFF) and while pressed (ON); getView and the
	 * touch handler switch between these pairs.
	 */
	private static final int COLOR_TEXT_OFF = Color.parseColor("#363636");
	private static final int COLOR_TEXT_ON = Color.parseColor("#18C1E3");
	private static final int COLOR_ROW_OFF = Color.parseColor("#ffffff");
	private static final int COLOR_ROW_ON = Color.parseColor("#e8f7fa");
	private static final int COLOR_LOG_OUT_OFF = Color.parseColor("#9A9A9A");
	private static final int COLOR_SERTTINGS_OFF = Color.parseColor("#9A9A9A");

	private final LayoutInflater inflater;

	private final Context context;
	private final DrawerListener listener;
	private TextView titleTextView;
	private TextView comapnyTextView;
	private Employee user;
	/**
	 * Created in refreshUser, and only when both the title and company views were found.
	 */
	private AppPreferences helper;

	/**
	 * Target of every picture update: the constructor's stream, both download tasks, refresh and
	 * setProfileImage all draw here.
	 */
	private ImageView profileImageView;

	/**
	 * The view must contain drawerListView and profileImageView, because both are dereferenced
	 * without a null check.
	 */
	public NavigationDrawer(Context context, Employee user, View view, DrawerListener listener, InputStream image) {
		this.context = context;
		this.listener = listener;
		inflater = LayoutInflater.from(context);

		// Runs before the list is built, and fills the name and company only when the view has
		// both text views.
		refreshUser(view);
		ListView drawerListView = (ListView) view.findViewById(R.id.drawerListView);
		profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
		// The supplied stream is drawn as is, with no cropping; the downloaded pictures are later
		// replaced by 200x200 circles.
		if (image != null)
			profileImageView.setImageBitmap(BitmapFactory.decodeStream(image));


		// Load the profile picture from Facebook if linked, otherwise from the stored Google picture URL
		SharedPreferences prefs = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
		// The "" default means no linked Facebook account, so the Google branch runs; Facebook
		// wins when both are stored.
		String userID = prefs.getString("facebookId","");
		if (userID != null && !userID.isEmpty()) {
			new FacebookPictureTask(userID).execute();
		}
		else{
		    // A download starts only for a stored, non-empty URL, which is passed to
		    // GooglePictureTask as its first argument.
		    if(prefs.contains("googlePic")) {
                String picUrl = prefs.getString("googlePic", "");
                if (!picUrl.isEmpty())
					new GooglePictureTask(profileImageView).
							execute(context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getString("googlePic", ""));
			}
        }



		// The adapter and the click listener share this one list, so a clicked position maps to
		// the same action the row displays.
		final List<DrawerAction> drawerActions = initActions();
		// Resource -1 is passed because getView below inflates drawer_row itself, so
		// ArrayAdapter's default row inflation is never used.
		drawerListView.setAdapter(new ArrayAdapter<DrawerAction>( /* Context */ context, -1, drawerActions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;

				// A recycled row is reused as is, then reset to the OFF look below so it does not
				// keep a previous row's pressed colours.
				if (rowView == null) {
					rowView = inflater.inflate(R.layout.drawer_row, null);
				}

				final DrawerAction action = getItem(position);

				rowView.setTag(action);
				ImageView iconImageView = (ImageView) rowView.findViewById(R.id.iconImageView);
				TextView actionTextView = (TextView) rowView.findViewById(R.id.actionTextView);

				rowView.setBackgroundColor(COLOR_ROW_OFF);
				iconImageView.setImageResource(action.getIconOff());
				actionTextView.setTextColor(COLOR_TEXT_OFF);

				iconImageView.setImageResource(action.getIconOff());
				actionTextView.setText(action.getName());

				// The divider line shows only on the row whose name equals the logout string,
				// which is the last entry from initActions.
				boolean isLogout = action.getName().equalsIgnoreCase(context.getString(R.string.logout));
				rowView.findViewById(R.id.actionLine).setVisibility(isLogout ? View.VISIBLE : View.GONE);

				final View finalRow = rowView;
				// On ACTION_DOWN the row switches to its ON look. Returning false leaves the touch
				// unconsumed, so the ListView can still deliver onItemClick.
				rowView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							finalRow.setBackgroundColor(COLOR_ROW_ON);
							((ImageView) (finalRow.findViewById(R.id.iconImageView))).setImageResource(action.getIconOn());
							((TextView) (finalRow.findViewById(R.id.actionTextView))).setTextColor(COLOR_TEXT_ON);

							// Reverts to the OFF look 500 ms after the press, whether or not the
							// finger has lifted.
							finalRow.postDelayed(new Runnable() {
								@Override
								public void run() {
									finalRow.setBackgroundColor(COLOR_ROW_OFF);
									((ImageView) (finalRow.findViewById(R.id.iconImageView))).setImageResource(action.getIconOff());
									((TextView) (finalRow.findViewById(R.id.actionTextView))).setTextColor(COLOR_TEXT_OFF);
								}
							}, 500);
						}
						return false;
					}
				});
				return rowView;
			}
		});

		// The listener hears the row's display name before that action's action() runs.
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DrawerAction clickedAction = drawerActions.get(position);
				listener.onItemSelected(clickedAction.getName());
				clickedAction.action();
			}
		});
	}

	 /**
	  * Fetches the Facebook picture off the UI thread, keeps it in pic, then draws it circled at
	  * 200x200 in onPostExecute.
	  */
	 class FacebookPictureTask extends AsyncTask<Void,Void,Void>{
		 Bitmap pic;
		 String mUserId;
		 public FacebookPictureTask(String userId)
		 {
		 	mUserId = userId;
		 }

		@Override
		protected Void doInBackground(Void... voids) {
			// getFacebookProfilePicture blocks on network I/O, which is why it is only called here
			// in the background step.
			pic = getFacebookProfilePicture(context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getString("facebookId",""));
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// onPostExecute runs on the UI thread, so the shared ImageView can be updated here.
			profileImageView.setImageBitmap(AppHelper.getCircleBitmap(pic, 200, 200));
		}
	}

	/**
	 * Downloads the image at the URL passed to execute() and draws it into the given view as a
	 * 200x200 circle.
	 */
	private class GooglePictureTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public GooglePictureTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			// try-with-resources closes the stream; any failure is logged and leaves the result
			// null.
			try (InputStream in = new java.net.URL(urldisplay).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(AppHelper.getCircleBitmap(result, 200, 200));
		}
	}

	private class SettingsAction extends DrawerAction {

		public SettingsAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	/**
	 * Row order is list order: Settings first and Logout last. Settings and Logout pass the same
	 * drawable for both states, so pressing does not change their icon. Every action gets a null
	 * activity class.
	 */
	private ArrayList<DrawerAction> initActions() {
		ArrayList<DrawerAction> actions = new ArrayList<DrawerAction>();

		actions.add(new SettingsAction(R.drawable.menu_header_settings_icon_13, R.drawable.menu_header_settings_icon_13, context.getString(R.string.settings), null));
		actions.add(new ProfileAction(R.drawable.my_profile_icon_on_13, R.drawable.my_profile_icon_off_13, context.getString(R.string.my_profile), null));
		actions.add(new ReportsAction(R.drawable.reports_icon_on_13, R.drawable.reports_icon_off_13, context.getString(R.string.reports), null));
		actions.add(new HelpAction(R.drawable.need_help_icon_on_13, R.drawable.need_help_icon_off_13, context.getString(R.string.need_help), null));
		actions.add(new FriendAction(R.drawable.tell_a_friend_icon_on_13, R.drawable.tell_a_friend_icon_off_13, context.getString(R.string.tell_friend), null));
		actions.add(new WhoWeAreAction(R.drawable.who_we_are_icon_on_13, R.drawable.who_we_are_icon_off_13, context.getString(R.string.who_we_are), null));
		actions.add(new GuideAction(R.drawable.ic_video_guide_blue, R.drawable.ic_video_guide_gray, context.getString(R.string.guide_video), null));
		actions.add(new LogoutAction(R.drawable.logout, R.drawable.logout, context.getString(R.string.logout), null));

		return actions;

	}


	private class ProfileAction extends DrawerAction {

		public ProfileAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	private class ReportsAction extends DrawerAction {

		public ReportsAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	private class HelpAction extends DrawerAction {

		public HelpAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	private class FriendAction extends DrawerAction {

		public FriendAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	private class WhoWeAreAction extends DrawerAction {

		public WhoWeAreAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	private class GuideAction extends DrawerAction {

		public GuideAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	private class LogoutAction extends DrawerAction {

		public LogoutAction(int iconOn, int iconOff, String action, Class<?> activityClass) {
			super(iconOn, iconOff, action, activityClass);
		}

		@Override
		public void action() {
		}
	}

	/**
	 * Immutable description of one row: on and off drawable ids, a display name and an activity
	 * class. The name is also what DrawerListener receives, and it picks out the logout row.
	 */
	private abstract class DrawerAction {
		private final int iconOn;
		private final int iconOff;
		private final String name;

		private final Class<?> activityClass;

		public DrawerAction(int iconOn, int iconOff, String name, Class<?> activityClass) {
			this.iconOn = iconOn;
			this.iconOff = iconOff;
			this.name = name;
			this.activityClass = activityClass;
		}

		public Class<?> getActivityClass() {
			return activityClass;
		}

		public int getIconOff() {
			return iconOff;
		}

		public int getIconOn() {
			return iconOn;
		}

		public String getName() {
			return name;
		}

		/**
		 * Subclass hook, called after the listener has been told the row's name.
		 */
		public abstract void action();
	}

	/**
	 * The looked-up views replace the fields even when not found. helper, user and the texts
	 * change only when both views exist, reading the user from AppPreferences.
	 */
	private void refreshUser(View drawerLayout) {
		titleTextView = (TextView) drawerLayout.findViewById(R.id.titleTextView);
		comapnyTextView = (TextView) drawerLayout.findViewById(R.id.comapnyTextView);


		if (titleTextView != null && comapnyTextView != null) {
			helper = new AppPreferences(context);
			user = helper.getUser();
			titleTextView.setText(user.getFullName());
			comapnyTextView.setText(user.getCompanyName());
		}

	}

	/**
	 * Re-reads the stored user into the given layout, then resets the shared profile image through
	 * AppHelper.
	 */
	@Override
	public void refresh(View drawerLayout) {
		refreshUser(drawerLayout);
		AppHelper.setProfileImage(profileImageView, true, -1, -1);
	}

	/**
	 * Builds the Graph API URL for the user's large picture and decodes the response on the
	 * calling thread. An IOException is printed and yields null.
	 */
	public static Bitmap getFacebookProfilePicture(String userID){

		URL imageURL = null;
		Bitmap bitmap = null;
		try {
			imageURL = new URL("https://graph.facebook.com/" + userID + "/picture?type=large");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try (InputStream in = imageURL.openConnection().getInputStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	/**
	 * A null bitmap is ignored, so the current picture stays.
	 */
	public void setProfileImage(Bitmap profileImage)
	{
		if (profileImage == null)
			return;
		profileImageView.setImageBitmap(profileImage);
	}
}
