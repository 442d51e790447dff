/*
 * Callbacks through which the fragments pass user requests to their host: manual entries,
 * location, notes, task check-in, reports and absences.
 */
package com.elvivik.Meckano.fragments;

import androidx.core.util.Pair;

public interface FragmentsListener {
    void onAddManuallyRequest();

    Pair<Boolean, String[]> onRequestHasLocation();

    void onRequestLocation(boolean addAutoNote);

    void onMyTeamClicked();

    void onReportsRequest();

    void onAddNote();

    void onTaskCheckIn();

    void onAddTaskNote();

    void onAddAbsense();
}
