/*
 * Plain holder for one answer: user, time entry and question ids plus answer text.
 */
package com.elvivik.Meckano;

public class TimeEntryAnswer {
    public String userId;
    public String timeEntryId;
    public String qId;
    public String answer;
}
