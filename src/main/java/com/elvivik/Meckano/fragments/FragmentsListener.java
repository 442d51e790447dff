package com.elvivik.Meckano.fragments;

import c0.d_2;

/**
 * Callbacks that fragments use to ask the host activity for screens, notes and location.
 */
public interface FragmentsListener {
    void onAddManuallyRequest();

    d_2<Boolean, String[]> onRequestHasLocation();

    /**
     * addAutoNote says whether a note should follow once location is obtained.
     */
    void onRequestLocation(boolean addAutoNote);

    void onMyTeamClicked();

    void onReportsRequest();

    void onAddNote();

    void onTaskCheckIn();

    void onAddTaskNote();

    void onAddAbsense();
}
