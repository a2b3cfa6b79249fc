/*
 * Tests the balance screen: its month pages in a ViewPager, the movement list and totals, the
 * add/edit movement screen, and moving past appointments into the balance. open keeps the balance
 * activity's controller in a field. fill pauses and resumes that controller when the movement
 * screen closes, replaying the user's return. page finds the month page in view, and rows and
 * totals read it. An @After step idles the main looper between tests.
 */
package com.dordarel.nata.balance;

import static com.dordarel.nata.history.Bookings.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.history.Bookings;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {
    /**
     * Set by open; fill needs it, so open must run before add or fill.
     */
    private ActivityController<BalanceActivity> balance;

    /**
     * Runs a second of main-looper time after each test, so delayed posts from this test's screens
     * run before the next one starts.
     */
    @After
    public void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** This month's movements added (the code's checks on the way), edited, deleted; next month's page; last month's appointment moved in. */
    @Test
    public void movementsAddedEditedDeletedAndAppointmentMovedIn() throws Exception {
        MenuActivityPhone menu = Bookings.start();
        Client dana = Bookings.client("Dana");
        // Same day of month one month back at 10:00, giving an appointment in the past month that
        // can be moved in later.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.HOUR_OF_DAY, 10);
        Bookings.book(lastMonth.getTimeInMillis(), dana, Bookings.item("Cut", 120, false));
        BalanceActivity screen = open(menu);
        assertEquals("Balance ($)", text(screen, R.id.balance_title));

        // The first try has an empty amount, so the screen stays open with the amount toast; the
        // same screen is then filled again with 100.
        AddMovementActivity add = add(screen, "", true, "Tips");
        assertEquals("Please enter an amount.", ShadowToast.getTextOfLatestToast());
        fill(add, "100", true, "Tips");
        add(screen, "30", false, "Rent");
        // Each row joins details, credit and debit with spaces. An empty debit leaves a trailing
        // space ("Tips 100.00 "), and an empty credit leaves a double one ("Rent  30.00").
        assertEquals(Arrays.asList("Tips 100.00 ", "Rent  30.00"), rows(screen));
        // Totals read credit, debit, then profit: 100.00 - 30.00 = 70.00.
        assertEquals("100.00 30.00 70.00", totals(screen));

        // Row 1 is Rent; the tap selects it, then the edit item is chosen from the context menu.
        Bookings.tap(page(screen).findViewById(R.id.balance_table_recycler_view), 1);
        screen.onContextItemSelected(new RoboMenuItem(R.id.menu_edit));
        AddMovementActivity edit = (AddMovementActivity) AppHost.next(screen);
        // The edit screen shows its title and the current amount.
        assertEquals("Edit movement 30.00", text(edit, R.id.add_movement_text_title) + " " + text(edit, R.id.add_movement_amount_text));
        assertTrue(((RadioButton) edit.findViewById(R.id.add_movement_radio_debit)).isChecked());
        fill(edit, "45", false, "Rent");
        // After editing Rent to 45: 100.00 - 45.00 = 55.00.
        assertEquals("100.00 45.00 55.00", totals(screen));

        Bookings.tap(page(screen).findViewById(R.id.balance_table_recycler_view), 0);
        screen.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
        // Bookings.yes answers the confirmation and returns its message, which names the Tips
        // movement.
        assertEquals("Delete \"Tips 100.00$ Credit\"?", Bookings.yes());
        assertEquals(Arrays.asList("Rent  45.00"), rows(screen));
        // The range 0 to Long.MAX_VALUE covers all stored movements, so exactly one remains, with
        // debits of 45.
        List<Movement> stored = Bookings.db().balanceGetMovements(new ArrayList<>(), 0, Long.MAX_VALUE);
        assertEquals(1, stored.size());
        assertEquals(45f, stored.get(0).getDebits(), 0);

        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // The current month is the pager's middle page; going to position 2 shows the next month.
        swipe(screen, 2);
        assertEquals(monthTitle(nextMonth), text(screen, R.id.text_select_month));
        assertEquals(new ArrayList<>(), rows(screen));
        // The pager snaps back to its middle page after each swipe, so each swipe to 0 steps back
        // one month: next month to this month, then to last month.
        swipe(screen, 0);
        swipe(screen, 0);
        assertEquals(monthTitle(lastMonth), text(screen, R.id.text_select_month));
        // Last month's page counts one past appointment not yet moved into the balance.
        assertEquals("1", text(page(screen), R.id.balance_num_not_moved_text));
        page(screen).findViewById(R.id.balance_button_move).performClick();
        assertEquals("Move 1 past appointments to the balance?", Bookings.yes());
        // The moved appointment becomes a credit row named after the item and the client.
        assertEquals(Arrays.asList("Cut (Dana Test) 120.00 "), rows(screen));
        assertEquals("0", text(page(screen), R.id.balance_num_not_moved_text));
        assertFalse(page(screen).findViewById(R.id.balance_button_move).isEnabled());
        // The stored appointment is flagged as moved into the balance.
        assertTrue(((Appointment) Bookings.db().appointmentGetClientHistoryMap(dana.getID(), false).values().iterator().next()).isMovedToBalance());
    }

    /** The movement screen's checks in the code's order, an edit of a movement that is gone; today's appointment is not yet offered. */
    @Test
    public void movementChecksAndNotMovedCount() throws Exception {
        MenuActivityPhone menu = Bookings.start();
        Calendar today = Calendar.getInstance();
        // 00:01 puts the appointment earlier today; although its time has passed, it is not
        // counted.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 1);
        Bookings.book(today.getTimeInMillis(), Bookings.client("Dana"), Bookings.item("Cut", 120, false));
        BalanceActivity screen = open(menu);
        assertEquals("0", text(page(screen), R.id.balance_num_not_moved_text));
        assertFalse(page(screen).findViewById(R.id.balance_button_move).isEnabled());
        Rect plus = new Rect(), move = new Rect(), profit = new Rect(); // the + button covers neither
        screen.findViewById(R.id.balance_floating_action_button).getGlobalVisibleRect(plus);
        page(screen).findViewById(R.id.balance_button_move).getGlobalVisibleRect(move);
        page(screen).findViewById(R.id.balance_total_profit_text).getGlobalVisibleRect(profit);
        // The visible rectangles are in window coordinates, so an intersection means the button
        // covers part of the other view.
        assertFalse(Rect.intersects(plus, move) || Rect.intersects(plus, profit));

        screen.findViewById(R.id.balance_floating_action_button).performClick();
        AddMovementActivity add = (AddMovementActivity) AppHost.next(screen);
        ((TextView) add.findViewById(R.id.add_movement_amount_text)).setText("12");
        // An amount is set but neither radio button is checked, so the credit/debit check fires.
        add.onOKClick(null);
        assertEquals("Please select credit or debit.", ShadowToast.getTextOfLatestToast());
        // Credit is chosen but the details are empty.
        fill(add, "12", true, "");
        assertEquals("Please enter the details.", ShadowToast.getTextOfLatestToast());
        // "abc" is not a number.
        fill(add, "abc", true, "Tips");
        assertEquals("Invalid date or amount.", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.add_movement_date_text)).setText("17.12");
        fill(add, "12", true, "Tips");
        assertEquals("Invalid date or amount.", ShadowToast.getTextOfLatestToast());
        // Every failed check keeps the screen open and stores nothing.
        assertFalse(add.isFinishing());
        assertTrue(Bookings.db().balanceGetMovements(new ArrayList<>(), 0, Long.MAX_VALUE).isEmpty());

        // Editing movement id 99, which was never stored, finishes the screen at once with the
        // same toast.
        AddMovementActivity gone = AppHost.launch(new Intent(screen, AddMovementActivity.class).putExtra("EditMovementID", 99L));
        assertTrue(gone.isFinishing());
        assertEquals("Invalid date or amount.", ShadowToast.getTextOfLatestToast());
    }

    /** A date picked after the movement screen was recreated (a rotation) with the picker open fills the date field. */
    @Test
    public void aDatePickedAfterARotationFillsTheDate() throws Exception {
        BalanceActivity screen = open(Bookings.start());
        screen.findViewById(R.id.balance_floating_action_button).performClick();
        // The intent the + button started is built into its own controller so the test can
        // recreate the activity.
        ActivityController<AddMovementActivity> add = Robolectric.buildActivity(AddMovementActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // Opens the date picker fragment tagged "datePicker".
        add.get().onDateClick(null);
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity, and the fragment comes back with a new
        // dialog.
        add.recreate();
        ShadowLooper.idleMainLooper();
        // The restored fragment is found again through the new activity's fragment manager.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) add.get().getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(2026, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Calendar picked = Calendar.getInstance();
        picked.set(2026, Calendar.MARCH, 5);
        // The field on the recreated activity must show the picked date in the app's own date
        // format.
        assertEquals(NataGeneralParams.getSimpleDateFormat(screen).format(picked.getTime()), text(add.get(), R.id.add_movement_date_text));
    }

    /**
     * Selects Balance in the drawer and builds the started intent into the controller kept in
     * balance; the idle lets the first page's posted work run.
     */
    private BalanceActivity open(MenuActivityPhone menu) {
        NavigationView navigation = menu.findViewById(R.id.navigation_view);
        menu.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigation_balance));
        balance = Robolectric.buildActivity(BalanceActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return balance.get();
    }

    /** The + button, then the new movement's screen filled and OK'd. */
    private AddMovementActivity add(BalanceActivity screen, String amount, boolean credit, String details) {
        screen.findViewById(R.id.balance_floating_action_button).performClick();
        // The screen is returned even when a check fails, still open for another try.
        AddMovementActivity add = (AddMovementActivity) AppHost.next(screen);
        fill(add, amount, credit, details);
        return add;
    }

    /** Fills and OKs the movement screen; when it closes, the user is back on the balance. */
    private void fill(AddMovementActivity add, String amount, boolean credit, String details) {
        ((TextView) add.findViewById(R.id.add_movement_amount_text)).setText(amount);
        ((RadioButton) add.findViewById(credit ? R.id.add_movement_radio_credit : R.id.add_movement_radio_debit)).setChecked(true);
        ((TextView) add.findViewById(R.id.add_movement_details_text)).setText(details);
        // onOKClick runs the screen's checks; a failing one shows a toast and leaves the screen
        // open.
        add.onOKClick(null);
        // Only a screen that closed returns the user to the balance. Pausing and resuming the
        // balance controller replays that return, and idling runs what it posts.
        if (add.isFinishing()) {
            balance.pause().resume();
            ShadowLooper.idleMainLooper();
        }
    }

    /** A swipe to {@code position}: the pager scrolls frame by frame, then snaps back to its middle page. */
    private static void swipe(BalanceActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.balance_pager);
        // setCurrentItem animates, so the scroll advances only as looper time passes.
        pager.setCurrentItem(position);
        // Ten 50 ms steps give the animation half a second, and computeScroll moves the pager to
        // each frame's position.
        for (int frame = 0; frame < 10; frame++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    /** The month page on the screen. */
    private static View page(BalanceActivity screen) {
        ViewPager pager = screen.findViewById(R.id.balance_pager);
        ShadowLooper.idleMainLooper();
        // The page in view is the child whose left edge equals the pager's scroll offset; the loop
        // searches until one matches.
        for (int i = 0; ; i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
    }

    /** Each row as "details credit debit". */
    private static List<String> rows(BalanceActivity screen) {
        // Only rows the list has laid out are read, in child order.
        RecyclerView list = page(screen).findViewById(R.id.balance_table_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.detailsTextView) + " " + text(row, R.id.creditTextView) + " " + text(row, R.id.debitTextView));
        }
        return rows;
    }

    private static String totals(BalanceActivity screen) {
        View page = page(screen);
        // Credit, debit and profit totals of the page in view, joined by spaces.
        return text(page, R.id.balance_total_credit_text) + " " + text(page, R.id.balance_total_debit_text) + " "
                + text(page, R.id.balance_total_profit_text);
    }

    private static String monthTitle(Calendar month) {
        // English full month and year, such as "March 2026", to compare with the screen's month
        // title.
        return new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(month.getTime());
    }
}
