/*
 * Checks two-way sync between the app's appointments and a stubbed Google Calendar server under
 * Robolectric. Each test calls start to put a Google account on the device, save the sync settings
 * and open the menu. It then writes or deletes events on the stub server with put and deleteEvent,
 * and fires the menu's sync alarm with fire. Sync runs in the background, so results are awaited:
 * waitFor drives the main looper until a condition holds, and settle only lets work run for a
 * fixed time when nothing is expected to change. Assertions read the stub server's stored events,
 * the app's database, the dashboard's text and the posted notification.
 */
package com.dordarel.nata.calendar.sync.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.ShadowDeviceAccountManager;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;
import com.dordarel.nata.calendar.AppointmentGeneral;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.stubs.ReplacementServers;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceAccountManager.class)
public class GoogleCalendarSyncTest {
    /**
     * One address serves as the account name, the main calendar's ID and its name, so both event()
     * and put() address the primary calendar with it.
     */
    private static final String ACCOUNT = "dana.salon@example.com";
    private static final long HOUR = 3600000L;
    /** Tomorrow, on a whole minute. */
    private static final long START = System.currentTimeMillis() / 60000 * 60000 + 24 * HOUR;

    /**
     * Polls up to 1000 rounds, each idling the main looper so posted callbacks run and then
     * sleeping 10 ms, which gives about ten seconds at most. It returns as soon as the condition
     * holds, and the final assert fails the test if it never does.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The device holds the user's Google account, which allowed the app its accounts; Settings saved the sync
     * (on or off) with the account's primary calendar as the main one. Returns the menu after the app's start.
     */
    private static Activity start(boolean sync) throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        // Google accounts are registered under the type "com.google", which is the account the
        // sync settings below name.
        shadowOf(AccountManager.get(c)).addAccount(new Account(ACCOUNT, "com.google"));
        // The permission is granted here so that a test can revoke it later, as the last test does
        // after a second start.
        shadowOf((Application) c).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setCalendarSyncEnable(sync);
        p.setCalendarSyncAccountName(ACCOUNT);
        p.setCalendarSyncCalendarID(ACCOUNT);
        p.setCalendarSyncCalendarName(ACCOUNT);
        p.save();
        // Starting the menu is what arms the sync alarm that fire() looks for.
        Activity menu = AppHost.startAfterWizard();
        ReplacementServers.calendarList(ACCOUNT);
        return menu;
    }

    /** The sync alarm that the menu armed fires. */
    private static void fire(Context menu) {
        // Alarms are told apart by the action of the intent saved in their PendingIntent. Only the
        // first match is fired.
        ShadowAlarmManager alarms = shadowOf(menu.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("GOOGLE_CALENDAR_SYNC_ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        // Failing loudly here means a test that expects no alarm must inspect the scheduled alarms
        // directly instead of calling fire.
        throw new AssertionError("sync alarm not armed");
    }

    /**
     * Builds the {"dateTime": RFC 3339} form the Calendar API uses for a timed event's start or
     * end. The test at 138 compares these strings for equality, so the format must match the one
     * the server stores.
     */
    private static JsonObject time(long millis) {
        JsonObject time = new JsonObject();
        time.addProperty("dateTime", new DateTime(millis).toStringRfc3339());
        return time;
    }

    /** An event as Google Calendar's own app writes it; added or changed (same id) on the server. */
    private static String put(String calendar, String id, String summary, long start, long end) {
        JsonObject event = new JsonObject();
        if (id != null) {
            event.addProperty("id", id);
        }
        event.addProperty("summary", summary);
        event.add("start", time(start));
        event.add("end", time(end));
        return ReplacementServers.putEvent(calendar, event).get("id").getAsString();
    }

    /**
     * Returns null until an event with that id exists on the server, which is what the first
     * waitFor in the first test polls for.
     */
    private static JsonObject event(String id) {
        return ReplacementServers.events(ACCOUNT).get(id);
    }

    /**
     * Searches depth-first through the view tree and matches any TextView whose text contains the
     * given string as a substring.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void appointmentsGoToTheCalendarAndItsEventsComeBack() throws Exception {
        Activity menu = start(true);
        NataDB db = new NataDB(menu);
        Appointment dana = new Appointment(START, 0, "Dana", "");
        // Adding the appointment is enough to push it: the event appears under the appointment's
        // UUID without fire() being called.
        db.appointmentAdd(menu, dana);
        waitFor(() -> event(dana.getUUID()) != null);
        // The summary is built from the client's name and a treatment count, here zero.
        assertEquals("Dana (0 treatments)", event(dana.getUUID()).get("summary").getAsString());
        dana.setStartTimeMillis(START + HOUR);
        db.appointmentUpdate(menu, dana, dana.getTreatments());
        // Moving the appointment by an hour moves the event's start by the same hour once the
        // update has been pushed.
        waitFor(() -> event(dana.getUUID()).getAsJsonObject("start").get("dateTime").equals(time(START + HOUR).get("dateTime")));
        db.appointmentCancel(menu, dana, true);
        // Cancelling keeps the event on the server and only sets its status to cancelled.
        waitFor(() -> event(dana.getUUID()).get("status").getAsString().equals("cancelled"));

        String meeting = put(ACCOUNT, null, "Team meeting", START + 2 * HOUR, START + 2 * HOUR + 30 * 60000);
        fire(menu);
        waitFor(() -> shows(menu.findViewById(R.id.dashboard_layout), "Team meeting"));
        // After a pull, the sync posts notification 2012, whose tap opens the phone menu.
        Notification synced = shadowOf(menu.getSystemService(NotificationManager.class)).getNotification(2012);
        assertEquals(MenuActivityPhone.class.getName(), shadowOf(synced.contentIntent).getSavedIntent().getComponent().getClassName());
        // The 30-minute event becomes an appointment with a real duration of 30, so the duration
        // is counted in minutes.
        assertEquals(30, db.appointmentGetByUUID(meeting).getDurationReal());

        // Reusing the event's id changes that event instead of adding a new one; the new title and
        // start must both reach the stored appointment.
        put(ACCOUNT, meeting, "Team lunch", START + 3 * HOUR, START + 4 * HOUR);
        fire(menu);
        waitFor(() -> ((AppointmentGeneral) db.appointmentGetByUUID(meeting)).getTitle().equals("Team lunch"));
        assertEquals(START + 3 * HOUR, db.appointmentGetByUUID(meeting).getStartTimeMillis());
        // An event deleted on the server cancels the local appointment; it stays in the database.
        ReplacementServers.deleteEvent(ACCOUNT, meeting);
        fire(menu);
        waitFor(() -> db.appointmentGetByUUID(meeting).isCanceled());
    }

    @Test
    public void aTimedEventStretchedToAWholeDayStillUpdatesItsAppointment() throws Exception {
        Activity menu = start(true);
        NataDB db = new NataDB(menu);
        String meeting = put(ACCOUNT, null, "Team meeting", START, START + HOUR);
        fire(menu);
        waitFor(() -> db.appointmentGetByUUID(meeting) != null);
        // Stretching the end to 24 hours after the start makes the event span a whole day. The
        // same appointment must still take the new title, so it must still read as an
        // AppointmentGeneral.
        put(ACCOUNT, meeting, "Team offsite", START, START + 24 * HOUR);
        fire(menu);
        waitFor(() -> ((AppointmentGeneral) db.appointmentGetByUUID(meeting)).getTitle().equals("Team offsite"));
    }

    @Test
    public void extraCalendarsComeInAsTheirOwnAndLongOrCancelledEventsStayOut() throws Exception {
        Activity menu = start(true);
        // The extra calendar gets its own ID and time zone from the stub server, and is then
        // listed in the settings as an additional calendar.
        String family = ReplacementServers.addCalendar(ACCOUNT, "Family", "Europe/Berlin").get("id").getAsString();
        NataGeneralParams p = NataGeneralParams.getInstance(menu);
        p.setCalendarSyncAdditionalIDs(family);
        p.setCalendarSyncAdditionalNames("Family");
        p.save();
        String dentist = put(family, null, "Dentist", START, START + HOUR);
        // A 72-hour event is too long to import; 189 checks that it stays out.
        String holiday = put(family, null, "Holiday", START, START + 72 * HOUR);
        // A 24-hour event on the main calendar comes in as an all-day appointment that is not
        // marked external, as 187 and 188 check.
        String day = put(ACCOUNT, null, "Inventory", START, START + 24 * HOUR);
        String old = put(ACCOUNT, null, "Old", START, START + HOUR);
        // Deleted before the first sync ever ran, so it must never appear locally.
        ReplacementServers.deleteEvent(ACCOUNT, old);
        fire(menu);
        NataDB db = new NataDB(menu);
        // The wait covers only the events that should arrive. The absent ones are checked
        // afterwards, once the same sync pass has clearly finished.
        waitFor(() -> db.appointmentGetByUUID(dentist) != null && db.appointmentGetByUUID(day) != null);
        // An event from an extra calendar is stored as an external appointment tagged with that
        // calendar's ID.
        assertEquals(family, ((AppointmentGeneralExternal) db.appointmentGetByUUID(dentist)).getExternalCalendarID());
        assertTrue(db.appointmentGetByUUID(day) instanceof AppointmentAllDay);
        assertFalse(db.appointmentGetByUUID(day).isExternal());
        assertNull(db.appointmentGetByUUID(holiday));
        assertNull(db.appointmentGetByUUID(old));
    }

    @Test
    public void nothingSyncsWhenTurnedOffOrWithoutTheAccountsPermission() throws Exception {
        Activity menu = start(false);
        Appointment dana = new Appointment(START, 0, "Dana", "");
        new NataDB(menu).appointmentAdd(menu, dana);
        // There is nothing to wait for while sync is off, so a fixed pause stands in for waitFor.
        settle();
        assertTrue(ReplacementServers.events(ACCOUNT).isEmpty());
        // With sync off, no alarm is armed either, which is why fire() is not used here.
        assertTrue(shadowOf(menu.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .noneMatch(a -> "GOOGLE_CALENDAR_SYNC_ACTION".equals(shadowOf(a.operation).getSavedIntent().getAction())));

        menu = start(true);
        // The permission is withdrawn after start, so the alarm is already armed and fire()
        // succeeds, yet the sync must import nothing.
        shadowOf((Application) menu.getApplicationContext()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        String meeting = put(ACCOUNT, null, "Team meeting", START, START + HOUR);
        fire(menu);
        settle();
        assertNull(new NataDB(menu).appointmentGetByUUID(meeting));
        // Dana, added while sync was off, must not reach the server after the restart either.
        assertFalse(ReplacementServers.events(ACCOUNT).containsKey(dana.getUUID()));
    }

    /** Lets the app's background work run a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
