/*
 * Shows alert dialogs built from string resources with a positive button and an optional negative
 * button, each calling an optional callback. Dialogs shown with addToActionToAllList set are kept
 * in one static list. A click on a button of any dialog from showAlert goes to
 * performSameActionOnActionToAllList, which clicks the same button on every other listed dialog
 * and then empties the list. A propagated click is marked by selecting its button first, and
 * shouldPerformSameActionToOtherButtons reads that mark to stop the click from spreading again.
 */
package com.elvivik.Meckano.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class AlertHelper {

	/**
	 * Creates the shared list on first use; a dialog is added only after it has been shown without
	 * an exception.
	 */
	private static void addToActionToAllList(AlertDialog dialog) {
		if (actionToAllList == null) {
			actionToAllList = new ArrayList<AlertDialog>();
		}

		actionToAllList.add(dialog);

	}

	/**
	 * Matching buttons are collected and the list is cleared before any click runs. Callbacks that
	 * show and register new dialogs therefore neither change the list mid-loop nor have those
	 * dialogs cleared. Dialogs whose activity is finishing, and the clicked dialog itself, are
	 * dropped without a click.
	 */
	private static void performSameActionOnActionToAllList(DialogInterface clicked, int which) {
		if (actionToAllList == null) {
			return;
		}

		List<Button> btnList = new ArrayList<>();

		for (AlertDialog dialog : actionToAllList) {
			Button btn = dialog.getButton(which);

			if ((btn != null)
					&& (dialog != clicked)
					&& (dialog.getOwnerActivity() != null)
					&& (!dialog.getOwnerActivity().isFinishing())) {
				// Selecting the button before its click makes its own listener treat the click as
				// propagated, so that click does not spread again.
				btn.setSelected(true);
				btnList.add(btn);
			}
		}

		actionToAllList.clear();

		for (Button btn : btnList) {
			btn.performClick();
		}

		btnList.clear();
	}

	private static boolean shouldPerformSameActionToOtherButtons(Button btn) {
		if (btn == null) {
			return false;
		}
		else {
			// True only for an unselected button, meaning the user clicked it; a button selected
			// by performSameActionOnActionToAllList returns false.
			return (btn.isSelected() ? false : true);
		}
	}

	public static void showAlert(Context context, int msgResId, int btnPosResId, int btnNegResId,
			final Listeners.ResultCallback2 positiveCallback, final Listeners.ResultCallback2 negativeCallback, Object...args) {
		showAlert(context, false, msgResId, btnPosResId, btnNegResId, positiveCallback, negativeCallback, args);
	}

	public static void showAlert(Context context, boolean addToActionToAllList, int msgResId, int btnPosResId, int btnNegResId,
			final Listeners.ResultCallback2 positiveCallback, final Listeners.ResultCallback2 negativeCallback, Object...args) {
		if (context == null) {
			return;
		}

		Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message = res.getString(msgResId, args);
		// A positive-button id below 1 falls back to the platform OK label.
		String btnPos = res.getString(btnPosResId < 1 ? android.R.string.ok : btnPosResId);
		String btnNeg;
		AlertDialog alertDialog;

		builder.setMessage(message).setPositiveButton(btnPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (shouldPerformSameActionToOtherButtons(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE))) {
					performSameActionOnActionToAllList(dialog, AlertDialog.BUTTON_POSITIVE);
				}

				if (positiveCallback != null) {
					positiveCallback.result(dialog);
				}
			}
		});

		// A negative button is added only for an id above 0; showAlertWithPositiveButton passes -1
		// to get a single-button dialog.
		if (btnNegResId > 0) {
			btnNeg = res.getString(btnNegResId);
			
			builder.setNegativeButton(btnNeg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (shouldPerformSameActionToOtherButtons(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE))) {
						performSameActionOnActionToAllList(dialog, AlertDialog.BUTTON_NEGATIVE);
					}

					if (negativeCallback != null) {
						negativeCallback.result(dialog);
					}
				}
			});
		}

		// Back presses and outside taps do not close the dialog; it closes through its buttons.
		builder.setCancelable(false);

		// Only show the dialog on a live activity
		if ((!(context instanceof Activity)) || (((Activity)context).isFinishing())) {
			return;
		}

		// A failure while showing is swallowed and the dialog is not registered, so the list holds
		// only dialogs that were shown.
		try {
			alertDialog = builder.show();
		}
		catch(Exception e) {
			return;
		}

		if (addToActionToAllList) {
			addToActionToAllList(alertDialog);
		}
	}

	public static void showAlertWithPositiveButton(Context context, int msgResId, int btnPosResId,
			final Listeners.ResultCallback2 positiveCallback) {
		showAlertWithPositiveButton(context, false, msgResId, btnPosResId, positiveCallback);
	}

	public static void showAlertWithPositiveButton(Context context, boolean addToActionToAllList, int msgResId, int btnPosResId,
			final Listeners.ResultCallback2 positiveCallback) {
		showAlert(context, addToActionToAllList, msgResId, btnPosResId, -1, positiveCallback, null);
	}

	/**
	 * Static and shared by every call; it lives until a propagated click clears it, and dialogs
	 * closed some other way stay listed until then.
	 */
	private static List<AlertDialog> actionToAllList;

}
