/*
 * Robolectric UI tests for the calendar screens. Each test starts the app past the setup wizard,
 * seeds two clients and two price-list items, and opens the calendar from the navigation drawer.
 * It then acts as a user would, through clicks, touches, long-press context menus, pickers and
 * dialog buttons, and idles the main looper after each step so posted work runs before the
 * asserts. The fields db, menu and cal hold state shared by the helpers; cal always holds the
 * calendar activity the helpers act on. Results are checked both on the shown page and in the
 * database.
 */
package com.dordarel.nata.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.Ui;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.broadcastreceiver.NataBroadcastReceiver;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.history.AppointmentsHistoryActivity;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.pricelist.PriceListItem;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * The database is opened on the menu activity; it seeds data and reads results back
     * independent of the UI.
     */
    private NataDB db;
    private MenuActivityPhone menu;
    /**
     * Reassigned by fromMenu and by the notification test, which swaps in the activity its
     * notification opens. Helpers such as page, swipe and fab always act on the current value.
     */
    private Activity cal;

    /** The app's start with two clients and two price-list items, then the menu's Calendar entry. */
    private void openCalendar(boolean notifications) throws Exception {
        // The cast assumes the first screen after the wizard is the phone menu, and it throws
        // otherwise.
        menu = (MenuActivityPhone) AppHost.startAfterWizard();
        db = new NataDB(menu);
        // Anna is added first and Dina second. Later checks rely on the picker rows following that
        // order (row 0 is Anna, row 1 is Dina) and on Dina's client id being 2. Only Dina allows
        // SMS.
        db.clientsAdd(menu, new Client.Builder().firstName("Anna").lastName("Berg").phone1("0521234567").build());
        db.clientsAdd(menu, new Client.Builder().firstName("Dina").lastName("Cohen").phone1("0527654321").allowSMS(true).build());
        // Cut takes 30 min for 100 and Color 60 min for 200, so both together come to 90 min and
        // 300, as the totals asserted later show.
        db.priceListSaveItem(menu, new PriceListItem(-1, PriceListItem.Type.SINGLE, "Cut", 30, 100, 0, -1, 1));
        db.priceListSaveItem(menu, new PriceListItem(-1, PriceListItem.Type.SINGLE, "Color", 60, 200, 0, -1, 1));
        // This flag decides whether the add screen shows the notification checkbox, and so whether
        // alarms can be set at all.
        NataGeneralParams.getInstance(menu).setNotificationEnable(notifications);
        NataGeneralParams.getInstance(menu).save();
        fromMenu();
    }

    private void fromMenu() {
        // Selects the drawer's Calendar item as a tap would, then takes the activity it started.
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_calendar));
        cal = AppHost.next(menu);
    }

    /**
     * Clicks a view-type tab and idles the looper so the pager can rebuild its pages for the new
     * view.
     */
    private void show(int viewTab) {
        cal.findViewById(viewTab).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void viewsDatesAndMonthDayPopup() throws Exception {
        openCalendar(false);
        Calendar day = Calendar.getInstance();
        // Picks the 15th, or the 16th when today is the 15th, so the appointment falls on a day
        // other than today and the date label visibly changes. Both days exist in every month, so
        // the add of one month later keeps the day number unchanged.
        day.set(Calendar.DATE, day.get(Calendar.DATE) == 15 ? 16 : 15);
        day.set(Calendar.HOUR_OF_DAY, 10);
        db.appointmentAdd(cal, new AppointmentGeneral(day.getTimeInMillis(), "Dentist", "", 45));
        // A fresh start opens in month view.
        assertEquals(CalendarViewType.MONTH, NataGeneralParams.getInstance(cal).getCalendarViewType());
        assertEquals(date(Calendar.getInstance()), Ui.text(cal, R.id.text_date));
        // Touching a month cell both moves the selected date to that day and opens the day popup,
        // which lists the day's appointments.
        touch(cell(day.get(Calendar.DATE)), 5, 5);
        assertEquals(date(day), Ui.text(cal, R.id.text_date));
        Activity popup = AppHost.next(cal);
        assertTrue(popup instanceof CalendarFragmentMonthDayPopup);
        assertEquals(date(day), Ui.text(popup, R.id.text_title));
        assertTrue(texts(popup.findViewById(R.id.day_layout)).contains("Dentist"));
        Ui.click(popup, R.string.close);
        assertTrue(popup.isFinishing());
        // In month view a swipe moves one month. For example, the 15th of one month becomes the
        // 15th of the next.
        swipe();
        day.add(Calendar.MONTH, 1);
        assertEquals(date(day), Ui.text(cal, R.id.text_date));
        Ui.click(cal, R.string.calendar_today);
        assertEquals(date(Calendar.getInstance()), Ui.text(cal, R.id.text_date));

        // The chosen view type is stored in the general params, which is how a reopened calendar
        // comes back in the same view.
        show(R.id.text_select_day);
        assertEquals(CalendarViewType.DAY, NataGeneralParams.getInstance(cal).getCalendarViewType());
        day = Calendar.getInstance();
        assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime()), Ui.text(page(), R.id.title_day));
        // In day view a swipe moves one day, so today becomes tomorrow.
        swipe();
        day.add(Calendar.DATE, 1);
        assertEquals(date(day), Ui.text(cal, R.id.text_date));
        assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime()), Ui.text(page(), R.id.title_day));

        show(R.id.text_select_week);
        // Tapping the first column title selects that column's day, which is the first day of the
        // week holding tomorrow.
        page().findViewById(R.id.title_day_layout_1).performClick();
        ShadowLooper.idleMainLooper();
        // Steps back to the week's Monday: DAY_OF_WEEK is 2 for Monday, giving (2+5)%7 = 0 and no
        // shift; Sunday is 1, giving (1+5)%7 = 6 and six days back. Weeks therefore start on
        // Monday.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        assertEquals(date(day), Ui.text(cal, R.id.text_date));
        assertEquals(new SimpleDateFormat("d MMM", Locale.ENGLISH).format(day.getTime()), Ui.text(page(), R.id.title_date_1));

        cal.finish();
        // Reopening from the menu must restore the week view, and only a seven-column page has
        // title_date_7.
        fromMenu();
        assertEquals(CalendarViewType.WEEK, NataGeneralParams.getInstance(cal).getCalendarViewType());
        assertTrue(page().findViewById(R.id.title_date_7) != null);
    }

    @Test
    public void addEditDeleteAppointments() throws Exception {
        openCalendar(false);
        show(R.id.text_select_day);
        addTreatment();
        // The day view shows start, client and total duration on one line, and each treatment with
        // its own duration on a further line.
        assertTrue(texts(page()).contains("10:00 Dina Cohen 90 min"));
        assertTrue(texts(page()).contains("Color 60 min"));
        Appointment treatment = (Appointment) appointments().get(0);
        assertEquals("Dina Cohen", treatment.getClientName());
        assertEquals(2, treatment.getTreatments().size());
        // 300 is Color at 200 plus Cut at 100.
        assertEquals(300f, treatment.getTotalPrice(), 0);

        Activity add = fab();
        add.findViewById(R.id.appointment_type_all_day).performClick();
        ((TextView) add.findViewById(R.id.calendar_appointment_type_all_day_title_text)).setText("Holiday");
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        // All-day entries go to their own strip rather than the timed grid.
        assertTrue(texts(page().findViewById(R.id.all_day_events_layout)).contains("Holiday"));

        add = fab();
        add.findViewById(R.id.appointment_type_private).performClick();
        time(add, 12);
        ((TextView) add.findViewById(R.id.calendar_appointment_type_private_title_text)).setText("Dentist");
        ((TextView) add.findViewById(R.id.calendar_appointment_type_private_duration_text)).setText("45");
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        // The count is the treatment, the holiday and the new private appointment.
        assertEquals(3, appointments().size());
        assertTrue(texts(page()).contains("Dentist"));

        View dentist = view("Dentist");
        touch(dentist, 5, 5);
        // Edit opens the add screen filled with the appointment's fields; only the duration is
        // changed here.
        contextMenu(dentist, "Edit");
        add = AppHost.next(cal);
        assertEquals("Dentist", Ui.text(add, R.id.calendar_appointment_type_private_title_text));
        ((TextView) add.findViewById(R.id.calendar_appointment_type_private_duration_text)).setText("60");
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        // The third entry of the list is the Dentist entry, now 60 minutes instead of 45.
        AppointmentBase edited = appointments().get(2);
        assertEquals("Dentist", ((AppointmentGeneral) edited).getTitle());
        assertEquals(60, edited.getDurationReal());

        View holiday = view("Holiday");
        touch(holiday, 5, 5);
        contextMenu(holiday, "Edit");
        add = AppHost.next(cal);
        // Delete from the edit screen's own menu asks for confirmation first, and the deletion
        // happens only on the positive button.
        addScreenMenu(add, "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        Ui.back(add, cal);
        assertEquals(2, appointments().size());
        assertFalse(texts(page()).contains("Holiday"));
    }

    // SMS from the edit screen's menu saves first; the reminder shows the same duration
    @Test
    public void smsFromEditKeepsDuration() throws Exception {
        openCalendar(false);
        show(R.id.text_select_day);
        // The treatment is added on the next day's page, not today's.
        swipe();
        addTreatment();
        View app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Edit");
        Activity add = AppHost.next(cal);
        // Choosing SMS brings up a dialog; confirming it saves the edit first and then opens the
        // reminder screen.
        addScreenMenu(add, "SMS");
        press(DialogInterface.BUTTON_POSITIVE);
        String shown = texts(AppHost.next(add).getWindow().getDecorView());
        assertTrue(shown, shown.contains("10:00 Dina Cohen 90 min"));
        // The stored duration stays at the 90 minutes of both treatments.
        assertEquals(90, appointments().get(0).getDurationReal());
    }

    // In the week view the touched appointment is the selected one, the one Move drags
    @Test
    public void weekViewSelectsTouchedAppointment() throws Exception {
        openCalendar(false);
        show(R.id.text_select_week);
        addTreatment();
        View app = view("Dina Cohen");
        touch(app, 5, 5);
        // A touch in week view stores the touched view in the shared static field, which Move
        // later drags.
        assertSame(app, CalendarFragmentUtils.selectedTextView);
    }

    // A column freed by an ended appointment and taken again is not handed out twice
    @Test
    public void dayViewGivesOverlappingAppointmentsTheirOwnColumns() throws Exception {
        openCalendar(false);
        String[] titles = {"Early", "Long", "Third", "Fourth"};
        // In minutes from midnight: Early runs 540–600, Long 570–720, Third 615–675 and Fourth
        // 630–690. Early's column is free again at 600, so Third takes it at 615. Fourth at 630
        // overlaps both Long and Third and must get a column of its own.
        int[][] startAndDuration = {{540, 60}, {570, 150}, {615, 60}, {630, 60}};
        for (int i = 0; i < titles.length; i++) {
            Calendar start = Calendar.getInstance();
            // With the hour set to 0, setting MINUTE to 540 rolls over to 09:00 through Calendar's
            // lenient fields.
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, startAndDuration[i][0]);
            db.appointmentAdd(cal, new AppointmentGeneral(start.getTimeInMillis(), titles[i], "", startAndDuration[i][1]));
        }
        show(R.id.text_select_day);
        // A column handed out twice would give Fourth the same left edge as Third or Long.
        assertTrue(view("Third").getLeft() != view("Fourth").getLeft());
        assertTrue(view("Long").getLeft() != view("Fourth").getLeft());
    }

    // The add screen's own checks
    @Test
    public void saveChecks() throws Exception {
        openCalendar(false);
        Activity add = fab();
        add.findViewById(R.id.button_ok).performClick();
        // The checks run in a fixed order: client first, then treatment. The all-day and private
        // types then ask for a title, and the private type also asks for a duration.
        assertEquals("No client is selected.", ShadowToast.getTextOfLatestToast());
        pick(add, R.id.clients_button, 0);
        add.findViewById(R.id.button_ok).performClick();
        assertEquals("No treatment is selected.", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.appointment_type_all_day).performClick();
        add.findViewById(R.id.button_ok).performClick();
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.appointment_type_private).performClick();
        add.findViewById(R.id.button_ok).performClick();
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.calendar_appointment_type_private_title_text)).setText("Dentist");
        add.findViewById(R.id.button_ok).performClick();
        assertEquals("Please enter a duration.", ShadowToast.getTextOfLatestToast());
        // After a failed check the screen stays open and nothing is stored.
        assertFalse(add.isFinishing());
        assertTrue(appointments().isEmpty());
    }

    @Test
    public void contextMenuCopyCutMoveTrackingBalanceHistory() throws Exception {
        openCalendar(false);
        show(R.id.text_select_day);
        addTreatment();
        View app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Copy");
        swipe();
        ViewGroup day = page().findViewById(R.id.CalendarDayLayout);
        // Coordinates inside the day layout are one pixel per minute, so y = 8*60 targets 08:00 on
        // the next day's page.
        touch(day, 100, 8 * 60);
        contextMenu(day, "Paste");
        // Copy leaves the original in place, so there are now two appointments.
        assertEquals(2, appointments().size());
        assertTrue(texts(page()).contains("08:00 Dina Cohen"));

        app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Cut");
        // Cut followed by Paste moves the appointment rather than adding one, so the count stays
        // at two while the pasted one starts at 12:00.
        touch(day, 100, 12 * 60);
        contextMenu(day, "Paste");
        List<AppointmentBase> list = appointments();
        assertEquals(2, list.size());
        assertEquals(12, list.get(1).getHour());
        assertTrue(texts(page()).contains("12:00 Dina Cohen"));

        app = view("Dina Cohen");
        touch(app, 5, 5);
        // Move arms a drag that starts with the following touch on the same view.
        contextMenu(app, "Move");
        touch(app, 5, 5);
        ((View) day.getParent().getParent()).scrollTo(0, 13 * 60);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        day.getLocationInWindow(at);
        View root = cal.getWindow().getDecorView();
        // The four drag actions go in the order a real drag sends them, each through the root
        // window so they reach the calendar's drag listeners.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(at[0] + 100)
                    .setY(at[1] + 14 * 60 + app.getHeight() / 2).build());
        }
        ShadowLooper.idleMainLooper();
        list = appointments();
        assertEquals(14, list.get(1).getHour());
        assertTrue(texts(page()).contains("14:00 Dina Cohen"));

        app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Add to treatments tracking");
        press(DialogInterface.BUTTON_POSITIVE);
        // Tracking adds one row per treatment, so Dina (client id 2) gets two rows, and the toast
        // lists them as Color and Cut.
        assertEquals("Added to treatments tracking:\nDina Cohen\n\nColor\nCut", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "TREATMENTS_TRACKING_TABLE", "CLIENT_ID=2"));

        app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Move to balance");
        Activity balance = AppHost.next(cal);
        assertEquals("Dina Cohen", Ui.text(balance, R.id.move_to_balance_client_text));
        // The balance screen is prefilled with the client and the total price of 300.
        assertEquals("300", Ui.text(balance, R.id.move_to_balance_amount_text).trim());
        Ui.click(balance, R.string.ok);
        Ui.back(balance, cal);
        // After OK the appointment is flagged as moved, and exactly one movement with a credit of
        // 300 is stored.
        assertTrue(appointments().get(1).isMovedToBalance());
        List<Movement> movements = db.balanceGetMovements(new ArrayList<>(), 0, Long.MAX_VALUE);
        assertEquals(1, movements.size());
        assertEquals(300f, movements.get(0).getCredit(), 0);

        app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Call");
        // Call opens a dialog whose call button starts a dial intent with Dina's phone, without
        // placing the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_call).performClick();
        Intent dial = shadowOf(cal).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().endsWith("0527654321"));

        touch(app, 5, 5);
        // Once the appointment has been moved to balance, the menu stops offering Move to balance.
        assertFalse(contextMenu(app, "History").contains("Move to balance"));
        Activity history = AppHost.next(cal);
        assertTrue(history instanceof AppointmentsHistoryActivity);
        // History opens the history screen filtered to Dina's id, 2.
        assertEquals(2, history.getIntent().getLongExtra("CLIENT_ID", 0));
    }

    // Cancelling "Paste and edit" of a cut appointment keeps it on the clipboard for a later Paste
    @Test
    public void cutStaysPastableAfterPasteAndEditIsCancelled() throws Exception {
        openCalendar(false);
        show(R.id.text_select_day);
        addTreatment();
        View app = view("Dina Cohen");
        touch(app, 5, 5);
        contextMenu(app, "Cut");
        ViewGroup day = page().findViewById(R.id.CalendarDayLayout);
        touch(day, 100, 12 * 60);
        contextMenu(day, "Paste and edit");
        Activity add = AppHost.next(cal);
        // Cancelling the edit screen opened by Paste and edit must leave the cut appointment on
        // the clipboard.
        Ui.click(add, R.string.cancel);
        Ui.back(add, cal);
        touch(day, 100, 14 * 60);
        contextMenu(day, "Paste");
        List<AppointmentBase> list = appointments();
        // Still one appointment, now starting at 14:00: the cancelled paste neither duplicated nor
        // lost it.
        assertEquals(1, list.size());
        assertEquals(14, list.get(0).getHour());
        assertTrue(texts(page()).contains("14:00 Dina Cohen"));
    }

    // What the context menu offers, and the checks behind it
    @Test
    public void contextMenuRules() throws Exception {
        openCalendar(false);
        show(R.id.text_select_day);
        ViewGroup day = page().findViewById(R.id.CalendarDayLayout);
        // y = 9*60+20 is 09:20, and the new appointment starts at 09:15, the start of that quarter
        // hour.
        touch(day, 100, 9 * 60 + 20);
        // A long press on an empty slot offers New but no Edit.
        assertFalse(contextMenu(day, "New").contains("Edit"));
        Activity add = AppHost.next(cal);
        assertEquals("09:15", Ui.text(add, R.id.text_time));
        pick(add, R.id.clients_button, 0);
        pick(add, R.id.price_list_item_button, 1);
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        View app = view("Anna Berg");
        touch(app, 5, 5);
        contextMenu(app, "Add to treatments tracking");
        assertEquals("Added to treatments tracking:\nAnna Berg\n\nCut", ShadowToast.getTextOfLatestToast());
        touch(app, 5, 5);
        contextMenu(app, "Add to treatments tracking");
        // A second tracking attempt for the same appointment adds nothing and shows the
        // already-tracked message.
        assertEquals("Added to treatments tracking\n\nAlready in treatments tracking.", ShadowToast.getTextOfLatestToast());

        add = fab();
        add.findViewById(R.id.appointment_type_all_day).performClick();
        ((TextView) add.findViewById(R.id.calendar_appointment_type_all_day_title_text)).setText("Holiday");
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        View holiday = view("Holiday");
        touch(holiday, 5, 5);
        List<String> items = contextMenu(holiday, "Delete");
        assertTrue(items.contains("Copy"));
        // For an all-day entry the menu offers Copy but none of the client-related items.
        for (String absent : new String[] {"Move", "Call", "History", "Add to treatments tracking", "Move to balance"}) {
            assertFalse(absent, items.contains(absent));
        }
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the delete dialog keeps both Anna's appointment and the holiday.
        assertEquals(2, appointments().size());
        touch(holiday, 5, 5);
        contextMenu(holiday, "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, appointments().size());
        assertFalse(texts(page()).contains("Holiday"));
    }

    @Test
    public void notificationAlarmOpensCalendar() throws Exception {
        openCalendar(true);
        show(R.id.text_select_day);
        // Moves to tomorrow so the 10:00 appointment lies in the future.
        swipe();
        Activity add = fab();
        time(add, 10);
        pick(add, R.id.clients_button, 1);
        pick(add, R.id.price_list_item_button, 1);
        ((CheckBox) add.findViewById(R.id.enable_notification_check_box)).setChecked(true);
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 1);
        // The alarm is due 10 minutes before the 10:00 start. Times are compared in whole minutes
        // because the seconds of now carry into when.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 50);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(add);
        assertEquals(1, alarms.size());
        assertEquals(when.getTimeInMillis() / 60000, alarms.get(0).triggerAtTime / 60000);

        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        // Feeds the alarm's saved intent straight into the receiver, as the alarm firing would,
        // which posts the notification.
        new NataBroadcastReceiver().onReceive(AppHost.context(), fired);
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(plain(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)).contains("10:00 Dina Cohen"));
        // The notification's tap intent must open the calendar on the appointment's date with the
        // appointment shown.
        Activity opened = AppHost.launch(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertTrue(opened instanceof CalendarActivity);
        cal = opened;
        assertEquals(date(when), Ui.text(cal, R.id.text_date));
        assertTrue(texts(page()).contains("10:00 Dina Cohen"));
    }

    // Which appointments get an alarm, and when
    @Test
    public void notificationRules() throws Exception {
        openCalendar(true);
        Activity add = fab();
        add.findViewById(R.id.appointment_type_all_day).performClick();
        ((TextView) add.findViewById(R.id.calendar_appointment_type_all_day_title_text)).setText("Holiday");
        add.findViewById(R.id.text_date).performClick();
        ShadowLooper.idleMainLooper();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        press(DialogInterface.BUTTON_POSITIVE);
        // For an all-day entry the checkbox starts unchecked, so it is ticked by hand.
        assertFalse(((CheckBox) add.findViewById(R.id.enable_notification_check_box)).isChecked());
        ((CheckBox) add.findViewById(R.id.enable_notification_check_box)).setChecked(true);
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        // all day: at the settings' hour (09:00 by default) of that day
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 0);
        assertEquals(when.getTimeInMillis() / 60000, alarms(add).get(0).triggerAtTime / 60000);

        add = fab();
        add.findViewById(R.id.appointment_type_private).performClick();
        // 00:00 today is already past, so this appointment must not get an alarm.
        time(add, 0);
        ((TextView) add.findViewById(R.id.calendar_appointment_type_private_title_text)).setText("Past");
        ((TextView) add.findViewById(R.id.calendar_appointment_type_private_duration_text)).setText("30");
        ((CheckBox) add.findViewById(R.id.enable_notification_check_box)).setChecked(true);
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
        // The test expects the scheduled list to be empty after this save.
        assertTrue(alarms(add).isEmpty());

        // The add screen reads the flag when it opens, so the checkbox is hidden on the next one.
        NataGeneralParams.getInstance(cal).setNotificationEnable(false);
        add = fab();
        assertEquals(View.GONE, add.findViewById(R.id.enable_notification_check_box).getVisibility());
    }

    /**
     * Reads every stored appointment from time 0 to Long.MAX_VALUE, in the order the database
     * returns them.
     */
    private List<AppointmentBase> appointments() {
        return db.appointmentGet(0, Long.MAX_VALUE, true).getAppointmentList();
    }

    /**
     * Reads the alarms scheduled so far from Robolectric's shadow of the alarm service.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** A treatment appointment at 10:00 of the day shown: Dina Cohen, Color and Cut. */
    private void addTreatment() {
        // Each price item is picked and then added with the Add button; the total line checks that
        // both treatments are in before saving.
        Activity add = fab();
        time(add, 10);
        pick(add, R.id.clients_button, 1);
        pick(add, R.id.price_list_item_button, 0);
        Ui.click(add, R.string.add);
        pick(add, R.id.price_list_item_button, 1);
        Ui.click(add, R.string.add);
        assertEquals("Total price: 300.0$, Total duration: 90 min", Ui.text(add, R.id.total_treatment));
        add.findViewById(R.id.button_ok).performClick();
        Ui.back(add, cal);
    }

    /**
     * The floating button opens the add screen for the date being shown.
     */
    private Activity fab() {
        cal.findViewById(R.id.floating_action_button).performClick();
        return AppHost.next(cal);
    }

    /**
     * Sets the start hour through the real time picker dialog, with minutes always 0.
     */
    private static void time(Activity add, int hour) {
        add.findViewById(R.id.text_time).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, 0);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The add screen's menu button, then that item of its popup. */
    private static void addScreenMenu(Activity add, String item) {
        // The add screen's menu is a popup window whose content view is a list. The item's
        // position is looked up by its text, and the click is sent to that position.
        add.findViewById(R.id.Menu).performClick();
        ShadowLooper.idleMainLooper();
        ListView popupList = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popupList.performItemClick(null, items(popupList).indexOf(item), 0);
    }

    /**
     * Clicks a button of the latest alert dialog, then idles so its handler's work runs.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens a selection screen, taps a row by its position, and returns to the calling screen so
     * it receives the choice.
     */
    private static void pick(Activity from, int button, int row) {
        from.findViewById(button).performClick();
        Activity select = AppHost.next(from);
        ListView list = select.findViewById(R.id.select_item_list_view);
        list.performItemClick(list.getChildAt(row), row, row);
        Ui.back(select, from);
    }

    /**
     * The pager keeps neighbouring pages as children too; the shown page is the child whose left
     * edge equals the pager's scroll offset.
     */
    private View page() {
        ViewPager pager = cal.findViewById(R.id.calendar_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * A fake drag of one full width to the left moves the pager to its next page.
     */
    private void swipe() {
        ViewPager pager = cal.findViewById(R.id.calendar_view_pager);
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the 6x7 grid of month cells by their generated ids. Each cell's tag holds its day
     * number as an Integer, and a cell with any other tag never matches.
     */
    private View cell(int day) {
        for (int row = 1; row <= 6; row++) {
            for (int col = 1; col <= 7; col++) {
                View cell = page().findViewById(cal.getResources().getIdentifier("cell_wrapper_" + row + "_" + col, "id", cal.getPackageName()));
                if (Integer.valueOf(day).equals(cell.getTag())) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell " + day);
    }

    /**
     * Returns the first view on the shown page whose text contains the given text; it throws when
     * nothing matches.
     */
    private View view(String text) {
        ArrayList<View> found = new ArrayList<>();
        page().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** A long press, then the context menu's item; returns the items the menu showed. */
    private static List<String> contextMenu(View view, String item) {
        // The long click must be handled, or the test fails here before reading any dialog.
        assertTrue(view.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = items(dialog.getListView());
        // Clicks the item by its index among the shown items; indexOf gives -1 when the text is
        // absent.
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        ShadowLooper.idleMainLooper();
        return items;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * Sends a down event and, 50 ms later, an up event at the same point, in the view's own
     * coordinates, so the view sees a tap.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Every text shown under {@code view}, direction marks left out. */
    private static String texts(View view) {
        // Only visible text views count, each followed by a line break; anything else is searched
        // depth first through its children.
        if (view instanceof TextView && view.isShown()) {
            return plain(((TextView) view).getText()) + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String plain(CharSequence text) {
        // Removes the left-to-right and right-to-left marks, U+200E and U+200F, that the app may
        // insert in text, so plain comparisons work.
        return text.toString().replaceAll("[\u200e\u200f]", "");
    }

    private static String date(Calendar day) {
        // Formats a date the way the calendar's date label shows it, for example 15 March 2024.
        return new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(day.getTime());
    }
}
