/*
 * Robolectric tests that drive the calendar screens and ReminderManager, then read the Firestore
 * "ScheduledItems" collection to see which reminder and birthday-greeting documents exist. The
 * first test saves, moves and deletes an appointment through the add/edit screen. The second
 * passes several appointments straight to addAppointmentReminderAsync and waits for the
 * dashboard's birthday greeting. Each test boots the app through AppHost and saves
 * NataGeneralParams before the main screen starts, because the reminder's header, e-mail and
 * sender come from those settings. The helpers date, time and pick fill the add screen by clicking
 * its fields and answering the dialog or select screen each one opens.
 */
package com.dordarel.nata.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;

import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.pricelist.PriceListItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {

    /**
     * Both tests read this one collection, where appointment reminders and birthday greetings are
     * both written.
     */
    private static final CollectionReference SCHEDULED = FirebaseFirestore.getInstance().collection("ScheduledItems");

    /**
     * Maps every document in the collection, whatever its kind, so the birthday greeting is
     * counted too, as the size-2 wait in the second test shows; getResult is called without
     * waiting, so the get task must already be complete.
     */
    private static List<AppointmentReminderData> reminders() {
        List<AppointmentReminderData> list = new ArrayList<>();
        for (DocumentSnapshot doc : SCHEDULED.get().getResult().getDocuments()) {
            AppointmentReminderData data = doc.toObject(AppointmentReminderData.class);
            // toObject leaves the id unset, so it is copied from the document; the tests compare
            // it with the doc id stored on the appointment.
            data.setId(doc.getId());
            list.add(data);
        }
        return list;
    }

    /** Saving an appointment adds its Firestore reminder, moving it updates it, deleting it removes it. */
    @Test
    public void appointmentReminderFollowsSaveMoveDelete() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        // Settings must be saved before startAfterWizard: the company name heads the reminder
        // text, the account becomes its e-mail and the app name its sender.
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setCompanyName("Salon Dana");
        p.setSmsCoinsAccount("salon@mail.example");
        p.setAppointmentsReminderSmsAutoSender(c.getString(R.string.app_name));
        p.save();
        Client dana = Fixture.client("Dana", "0501234567", true, 0);
        // The only price-list item, so pick's first row selects "Cut", which then appears in the
        // reminder text.
        new NataDB(c).priceListSaveItem(c, new PriceListItem(-1, PriceListItem.Type.SINGLE, "Cut", 30, 100, 0, -1, 1));
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_calendar));
        Activity calendar = AppHost.next(menu);
        calendar.findViewById(R.id.floating_action_button).performClick();
        Activity add = AppHost.next(calendar);
        // The appointment is three days ahead at 10:00, and its reminder is expected the evening
        // before, at 19:00.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        date(add, day);
        time(add, 10);
        pick(add, R.id.clients_button);
        pick(add, R.id.price_list_item_button);
        add.findViewById(R.id.button_ok).performClick();
        NataDB db = new NataDB(c);
        // The first saved appointment gets ID 1; the reminder is written asynchronously, so the
        // test waits until its Firestore doc id is stored.
        Fixture.await(() -> ((Appointment) db.appointmentGetByID(1)).getReminderFirestoreDocId() != null);
        AppointmentReminderData reminder = reminders().get(0);
        assertEquals(((Appointment) db.appointmentGetByID(1)).getReminderFirestoreDocId(), reminder.getId());
        // The number is rewritten from local to international form: 0501234567 loses its leading
        // zero and gains 972, giving 972501234567.
        assertEquals("salon@mail.example 1 972501234567 Nata", reminder.getEmail() + " " + reminder.getAppointmentId() + " " + reminder.getTo() + " " + reminder.getFrom());
        assertEquals("Salon Dana\nThis is a reminder of your appointment\nTomorrow at 10:00\nCut\n\nPlease confirm your arrival.", reminder.getText());
        assertEquals(at(day, -1, 19), reminder.getTime());

        // Reopens appointment 1 for editing and moves it one day later; the reminder time must
        // follow to the new day's eve.
        add = AppHost.launch(edit(calendar));
        day.add(Calendar.DAY_OF_YEAR, 1);
        date(add, day);
        add.findViewById(R.id.button_ok).performClick();
        Fixture.await(() -> reminders().get(0).getTime() == at(day, -1, 19));
        // The same document is updated in place rather than replaced.
        assertEquals(reminder.getId(), reminders().get(0).getId());

        add = AppHost.launch(edit(calendar));
        // Delete sits in a popup menu: the looper is idled so the popup exists, then its row is
        // found by its label.
        add.findViewById(R.id.Menu).performClick();
        ShadowLooper.idleMainLooper();
        ListView menuList = Fixture.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menuList.getAdapter().getCount(); i++) {
            if (menuList.getAdapter().getItem(i).toString().equals(c.getString(R.string.delete))) {
                menuList.performItemClick(null, i, 0);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete must remove the reminder document as well.
        Fixture.await(() -> reminders().isEmpty());
        assertEquals(0, reminders().size());
    }

    /**
     * Reminders only for a future reminder time of a client who allows SMS, never for all-day events; the dashboard adds
     * birthday greetings for clients who allow SMS.
     */
    @Test
    public void remindersSkipPastTimesAndRefusingClientsAndDashboardAddsBirthdays() throws Exception {
        // Besides the reminder settings, this enables SMS coins and a birthday template in which
        // YYY and XXX are replaced, per the assertion, by the client's full name and the company
        // name.
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setCompanyName("Salon Dana");
        p.setSmsCoinsEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        p.setBirthdayReminder(true);
        p.setBirthdayGreetings("Happy birthday YYY from XXX");
        p.setAppointmentsReminderSmsAutoSender(c.getString(R.string.app_name));
        p.save();
        Calendar born = Calendar.getInstance();
        born.set(1990, Calendar.MARCH, 15, 12, 0);
        // Dana allows SMS; Noa, created with false, does not, so Noa's appointment must get no
        // reminder.
        Client dana = Fixture.client("Dana", "0501234567", true, born.getTimeInMillis());
        Client noa = Fixture.client("Noa", "0501234568", false, born.getTimeInMillis());
        AppHost.startAfterWizard();
        NataDB db = new NataDB(c);
        ReminderManager.addAppointmentReminderAsync(c, Fixture.appointment(dana, 0, 10, "Cut"));
        ReminderManager.addAppointmentReminderAsync(c, Fixture.appointment(noa, 3, 10, "Cut"));
        // An all-day appointment, stored in the database before being passed in; per the rule
        // above it gets no reminder.
        AppointmentAllDay holiday = new AppointmentAllDay(UUID.randomUUID().toString(), false, at(Calendar.getInstance(), 3, 0), "Holiday", "");
        db.appointmentAdd(c, holiday);
        ReminderManager.addAppointmentReminderAsync(c, holiday);
        Appointment future = Fixture.appointment(dana, 3, 10, "Cut");
        ReminderManager.addAppointmentReminderAsync(c, future);
        // Only the future appointment for Dana is waited on, and it must be the single reminder
        // written.
        Fixture.await(() -> ((Appointment) db.appointmentGetByID(future.getID())).getReminderFirestoreDocId() != null);
        assertEquals(1, reminders().size());
        assertEquals(future.getID(), reminders().get(0).getAppointmentId());

        // The second document is the birthday greeting, which the dashboard adds after
        // startAfterWizard.
        Fixture.await(() -> reminders().size() == 2);
        // Greeting documents are picked out by their type field value of 3.
        BirthdayGreetingsData greeting = SCHEDULED.whereEqualTo("type", 3).get().getResult().getDocuments().get(0).toObject(BirthdayGreetingsData.class);
        assertEquals("Happy birthday Dana Levi from Salon Dana", greeting.getText());
        assertEquals(dana.getID(), greeting.getClientId());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(greeting.getTime());
        // Calendar months start at zero, so "2 15" is March 15: the greeting is set for 10:00 on
        // the birthday, and it must lie in the future.
        assertEquals("2 15 10:00", time.get(Calendar.MONTH) + " " + time.get(Calendar.DAY_OF_MONTH) + " " + String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
        assertTrue(time.getTimeInMillis() > System.currentTimeMillis());
    }

    /** The calendar's edit of the first appointment, as its day view opens it. */
    private static Intent edit(Activity calendar) {
        // ID 1 is the appointment saved earlier in the same test.
        return new Intent(calendar, CalendarAppointmentAddActivity.class)
                .putExtra("Type", CalendarAppointmentAddActivity.Type.EDIT.getVal()).putExtra("AppointmentID", 1L);
    }

    /**
     * Clones so the caller's day is left unchanged; only hour and minute are set, so the seconds
     * of "now" remain and are cut off by the integer division. For example, 19:00:37.512 becomes
     * 19:00:00.000.
     */
    private static long at(Calendar day, int days, int hour) {
        Calendar at = (Calendar) day.clone();
        at.add(Calendar.DAY_OF_YEAR, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        return at.getTimeInMillis() / 60000 * 60000;
    }

    /**
     * The looper is idled so the picker dialog opened by the click exists before it is fetched.
     */
    private static void date(Activity add, Calendar day) {
        add.findViewById(R.id.text_date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void time(Activity add, int hour) {
        add.findViewById(R.id.text_time).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first row of the select screen that the button opens. */
    private static void pick(Activity add, int button) {
        add.findViewById(button).performClick();
        Activity select = AppHost.next(add);
        ListView list = select.findViewById(R.id.select_item_list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(add).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
