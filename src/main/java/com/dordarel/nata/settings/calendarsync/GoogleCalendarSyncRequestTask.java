/*
 * Base for the calendar-sync background requests. It builds an authorized Google Calendar API
 * client for one account and handles failures when a subclass cancels itself. The constructor runs
 * on the caller's thread and creates an OAuth2 credential for the calendar scope with exponential
 * backoff, a trusted HTTP transport and the Gson JSON factory. Subclasses call service in
 * doInBackground, store any exception in lastError and call cancel(true). onCancelled then turns
 * that error into a Play Services dialog, an authorization activity or a log line.
 */
package com.dordarel.nata.settings.calendarsync;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

abstract class GoogleCalendarSyncRequestTask<Result> extends AsyncTask<Void, Void, Result> {

    private static final String TAG = "GoogleCalendarSyncTask";
    /**
     * The full CALENDAR scope covers both listing calendars and creating them, which the
     * subclasses need.
     */
    private static final String[] SCOPES = {CalendarScopes.CALENDAR};
    private final GoogleCalendarSyncConfigActivity googleCalendarSyncConfigActivity;
    Calendar service;
    /**
     * Written by subclasses in doInBackground before they cancel, and read in onCancelled on the
     * UI thread.
     */
    Exception lastError = null;
    GoogleCalendarSyncRequestTask(
            GoogleCalendarSyncConfigActivity googleCalendarSyncConfigActivity, String account)
            throws GeneralSecurityException, IOException {
        this.googleCalendarSyncConfigActivity = googleCalendarSyncConfigActivity;
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                googleCalendarSyncConfigActivity, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        // The token is fetched when a request executes in doInBackground, not here, so auth
        // failures arrive as exceptions there.
        credential.setSelectedAccountName(account);
        NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        // The root URL can be overridden through the nata.google.root system property and
        // otherwise uses the public API root.
        this.service = new Calendar.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("Google Calendar API Android Quickstart")
                .setRootUrl(System.getProperty("nata.google.root", "https://www.googleapis.com/"))
                .build();
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        // A null lastError means the task was cancelled without a recorded failure.
        if (lastError != null) {
            if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                googleCalendarSyncConfigActivity.showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) lastError)
                                .getConnectionStatusCode());
            } else if (lastError instanceof UserRecoverableAuthIOException) {
                // The authorization activity's result returns to the activity under
                // REQUEST_AUTHORIZATION.
                googleCalendarSyncConfigActivity.startActivityForResult(
                        ((UserRecoverableAuthIOException) lastError).getIntent(),
                        GoogleCalendarSyncConfigActivity.REQUEST_AUTHORIZATION);
            } else {
                Log.e(TAG, "The following error occurred:\n"
                        + lastError.getMessage());
            }
        } else {
            Log.e(TAG, "Request cancelled.");
        }
    }
}
