/*
 * Robolectric tests of the treatments-tracking screen. Before each test a NataDB gets two clients,
 * two single price-list items and two Haircut appointments for Anna, one a day before now and one
 * a day after. Then the screen opens, and its recycler view is kept in fields shared by the
 * helpers. The helpers drive the add and edit screens through the client and price-list pickers,
 * read the list back as text, and open a row's context menu. The tests check the rows and the
 * last/next markers, the call, go-to and schedule actions, the no-next-appointment filter, edit
 * and delete, the duplicate checks, and how scheduled group treatments join a group.
 */
package com.dordarel.nata.treatmentstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.Ui;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.CalendarActivity;
import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.pricelist.PriceListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TreatmentsTrackingActivityTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The 1000L makes the result a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private NataDB db;
    private Activity tracking;
    private RecyclerView list;
    /**
     * The times of Anna's two Haircut appointments: [0] is one day before setup and [1] is one day
     * after. The go-to tests compare against these.
     */
    private long[] visits;

    /** Clients Anna and Bella, items Color and Haircut; Anna had a haircut yesterday and has one tomorrow. */
    @Before
    public void openTracking() throws Exception {
        db = new NataDB(AppHost.context());
        Client anna = new Client.Builder().firstName("Anna").phone1("0501112222").build();
        db.clientsAdd(AppHost.context(), anna);
        db.clientsAdd(AppHost.context(), new Client.Builder().firstName("Bella").phone1("0523334444").build());
        db.priceListSaveItem(AppHost.context(), new PriceListItem(-1, PriceListItem.Type.SINGLE, "Haircut", 30, 80, 0, -1, 1));
        db.priceListSaveItem(AppHost.context(), new PriceListItem(-1, PriceListItem.Type.SINGLE, "Color", 60, 200, 0, -1, 1));
        // Both times are relative to the current time, so one visit is always in the past and one
        // in the future whenever the tests run.
        visits = new long[]{System.currentTimeMillis() - DAY, System.currentTimeMillis() + DAY};
        for (long time : visits) {
            Appointment visit = new Appointment(time, anna.getID(), anna.getFullName(), "");
            // The treatment is named like the Haircut price-list item. A tracked Haircut row for
            // Anna therefore shows both a last and a next date, while other rows show neither.
            visit.addTreatment(new Treatment(-1, -1, 0, "Haircut", 80, 30));
            db.appointmentAdd(AppHost.context(), visit);
        }
        tracking = Ui.open(R.id.navigation_treatments_tracking);
        list = tracking.findViewById(R.id.treatments_tracking_recycler_view);
    }

    /** Picks the row of the client or price-list picker that the button opens. */
    private static void pick(Activity screen, int button, int row) {
        screen.findViewById(button).performClick();
        // The picker is the activity the button started. The row is clicked with a null view and
        // id 0, then the test returns to the calling screen.
        Activity picker = AppHost.next(screen);
        ((ListView) picker.findViewById(R.id.select_item_list_view)).performItemClick(null, row, 0);
        Ui.back(picker, screen);
    }

    /**
     * Opens the add screen from the floating button and fills in the client and item by picker
     * row. It does not confirm, so callers can either save with ok or test the validation toasts.
     */
    private Activity add(int client, int item) {
        tracking.findViewById(R.id.add_floating_action_button).performClick();
        Activity add = AppHost.next(tracking);
        pick(add, R.id.clients_button, client);
        pick(add, R.id.price_list_item_button, item);
        return add;
    }

    private void ok(Activity screen) {
        Ui.click(screen, R.string.ok);
        // Only a saved screen finishes. When a toast rejects the input the screen stays open and
        // the test stays on it.
        if (screen.isFinishing()) {
            Ui.back(screen, tracking);
        }
    }

    /** The list's rows as "client phone item last next" (dates as yes / no). */
    private String shown() {
        // Idles the main looper first so pending list changes are laid out before the row views
        // are read. Example row: "Anna 0501112222 Haircut last next".
        ShadowLooper.idleMainLooper();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(Ui.text(row, R.id.clientNameTextView)).append(' ').append(Ui.text(row, R.id.phoneTextView)).append(' ')
                    .append(Ui.text(row, R.id.treatmentNameTextView))
                    .append(Ui.text(row, R.id.prevTreatmentDateTextView).isEmpty() ? "" : " last")
                    .append(Ui.text(row, R.id.nextTreatmentDateTextView).isEmpty() ? "" : " next").append('\n');
        }
        return rows.toString();
    }

    private void onRow(int row, int menuItem) {
        // The row is tapped before its name view opens the context menu, and the menu item is then
        // chosen.
        Ui.tap(list, row);
        Ui.contextMenu(Ui.row(list, row).findViewById(R.id.clientNameTextView), menuItem);
    }

    @Test
    public void trackCallGoScheduleFilterEditDelete() {
        ok(add(0, 1));
        ok(add(0, 0));
        // Color is listed before Haircut. Only Haircut gets last and next, from the two seeded
        // appointments.
        assertEquals("Anna 0501112222 Color\nAnna 0501112222 Haircut last next\n", shown());

        onRow(1, R.id.menu_clients_call);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_call).performClick();
        // The call dialog starts ACTION_DIAL, which opens the dialer with the number instead of
        // placing the call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(tracking).getNextStartedActivity().getAction());
        onRow(1, R.id.menu_go_to_next_appointment);
        Intent go = shadowOf(tracking).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), go.getComponent().getClassName());
        // The expected day uses the same "d MMMM" pattern and default locale as the calendar
        // header, for example "5 March". The launched calendar must open on tomorrow's visit.
        String day = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(visits[1]);
        assertTrue(Ui.text(AppHost.launch(go), R.id.text_date).startsWith(day));
        onRow(1, R.id.menu_go_to_last_appointment);
        // "Last appointment" passes the earlier visit's exact time in the "Date" extra.
        assertEquals(visits[0], shadowOf(tracking).getNextStartedActivity().getLongExtra("Date", 0));

        onRow(1, R.id.menu_schedule_appointment_this_treatment);
        Activity appointment = AppHost.next(tracking);
        assertEquals(CalendarAppointmentAddActivity.class, appointment.getClass());
        assertTrue(Ui.text(appointment, R.id.clients_button).contains("Anna"));
        assertTrue(Ui.text(appointment, R.id.price_list_item_button).contains("Haircut"));
        // On the Color row, "schedule treatments" first asks for confirmation. Confirming opens
        // one appointment for Anna with both of her tracked treatments, Color first.
        onRow(0, R.id.menu_schedule_appointment_treatments);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        appointment = AppHost.next(tracking);
        assertTrue(Ui.text(appointment, R.id.clients_button).contains("Anna"));
        RecyclerView treatments = appointment.findViewById(R.id.treatmentsTableRecyclerView);
        assertEquals("Color", Ui.text(Ui.row(treatments, 0), R.id.tvTreatment));
        assertEquals("Haircut", Ui.text(Ui.row(treatments, 1), R.id.tvTreatment));

        tracking.findViewById(R.id.no_next_appointment_radio_button).performClick();
        // With the filter on, only Color stays, because Haircut has tomorrow's appointment.
        assertEquals("Anna 0501112222 Color\n", shown());
        tracking.findViewById(R.id.all_treatments_radio_button).performClick();

        onRow(0, R.id.menu_edit);
        Activity edit = AppHost.next(tracking);
        // Editing only the client moves Color from Anna to Bella. The list then shows Anna's row
        // first.
        pick(edit, R.id.clients_button, 1);
        ok(edit);
        assertEquals("Anna 0501112222 Haircut last next\nBella 0523334444 Color\n", shown());
        onRow(1, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Anna 0501112222 Haircut last next\n", shown());
        assertEquals(1, TreatmentsTracking.getTreatmentsTrackingList(tracking, db).size());
    }

    /** Scheduling a group's treatment from its row twice adds both to the client's one active treatment group. */
    @Test
    public void scheduledGroupTreatmentsJoinTheClientsActiveGroup() {
        // A group item, Laser, with one child, Legs, is saved before the add screen opens, so its
        // picker can offer it as row 2.
        PriceListItem laser = new PriceListItem(-1, PriceListItem.Type.GROUP, "Laser", 0, 500, 0, -1, 1);
        laser.addChildPriceListItem(new PriceListItem("Legs", 30, 5, -1));
        db.priceListSaveItem(AppHost.context(), laser);
        ok(add(0, 2));
        for (int i = 0; i < 2; i++) {
            onRow(0, R.id.menu_schedule_appointment_this_treatment);
            ok(AppHost.next(tracking));
        }
        // The client id is read from the only tracked entry, because the Anna built in setup is
        // not visible here.
        long anna = TreatmentsTracking.getTreatmentsTrackingList(tracking, db).get(0).getClientID();
        // The two scheduled appointments share one active group. The second scheduling did not
        // open a new group.
        assertEquals(1, db.treatmentGroupGetActiveListByClientID(anna).size());
    }

    @Test
    public void addChecksAndMenuRules() {
        tracking.findViewById(R.id.add_floating_action_button).performClick();
        Activity add = AppHost.next(tracking);
        // With nothing chosen, the client is checked first. After a client is picked, the missing
        // treatment is reported.
        Ui.click(add, R.string.ok);
        assertEquals(tracking.getString(R.string.calendar_appointment_add_no_clients_selected), ShadowToast.getTextOfLatestToast());
        pick(add, R.id.clients_button, 1);
        Ui.click(add, R.string.ok);
        assertEquals(tracking.getString(R.string.calendar_appointment_add_no_treatments_selected), ShadowToast.getTextOfLatestToast());
        pick(add, R.id.price_list_item_button, 0);
        ok(add);
        add = add(1, 0);
        Ui.click(add, R.string.ok);
        // A client and item pair that is already tracked is refused. The screen stays open, so the
        // test closes it itself.
        assertEquals(tracking.getString(R.string.calendar_add_to_treatments_tracking_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        add.finish();
        ok(add(1, 1));

        onRow(0, R.id.menu_edit);
        Activity edit = AppHost.next(tracking);
        pick(edit, R.id.price_list_item_button, 1);
        Ui.click(edit, R.string.ok);
        // Editing an entry to an item the client already tracks is refused too. Picking the
        // original item back saves.
        assertEquals(tracking.getString(R.string.calendar_add_to_treatments_tracking_exists), ShadowToast.getTextOfLatestToast());
        pick(edit, R.id.price_list_item_button, 0);
        ok(edit);
        assertEquals("Bella 0523334444 Color\nBella 0523334444 Haircut\n", shown());

        ok(add(0, 0));
        // Here the "schedule treatments" item appears only on Bella's row, where she tracks two
        // treatments, and not on Anna's row with one.
        assertEquals("menu_clients_call menu_schedule_appointment_this_treatment menu_edit menu_delete", menu(0));
        assertEquals("menu_clients_call menu_schedule_appointment_this_treatment menu_schedule_appointment_treatments"
                + " menu_edit menu_delete", menu(1));
    }

    /** The context menu's shown items, by id. */
    private String menu(int row) {
        Ui.tap(list, row);
        // A long click opens the context menu. The test reads it from the latest dialog as an
        // AlertDialog list.
        Ui.row(list, row).findViewById(R.id.clientNameTextView).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            // Each entry is a MenuItem. Its id is turned into its resource entry name, such as
            // "menu_edit".
            ids.append(tracking.getResources().getResourceEntryName(((MenuItem) items.getItemAtPosition(i)).getItemId())).append(' ');
        }
        // Dismissing the menu keeps it from being read as the latest dialog by a later step.
        ShadowDialog.getLatestDialog().dismiss();
        return ids.toString().trim();
    }
}
