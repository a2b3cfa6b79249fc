/*
 * Tests the client history screen, which lists one client's appointments and treatment groups
 * together with their payments. start builds the shared data: a single cut, and a massage taken
 * from a 300 $ course. It keeps the course's group ID so the tests can look up that group's
 * balance movements directly. Each test then opens the history and acts through the row menus and
 * the screens they start. It hands their results back with Bookings.returnResult and checks both
 * the list and the database.
 */
package com.dordarel.nata.history;

import static com.dordarel.nata.history.Bookings.db;
import static com.dordarel.nata.history.Bookings.popup;
import static com.dordarel.nata.history.Bookings.row;
import static com.dordarel.nata.history.Bookings.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.balance.AddMovementActivity;
import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.pricelist.PriceListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsHistoryTest {
    /**
     * Set by start and read by both tests to find the course group and its payments in the
     * database.
     */
    private long groupID;

    /** The start; Dana's cut 3 days ago and massage 6 days ago from the 300 $ course (a treatment group). */
    private MenuActivityPhone start(boolean cutHasHairColor) throws Exception {
        MenuActivityPhone menu = Bookings.start();
        Client dana = Bookings.client("Dana");
        // The massage is a child of the Course group item; the 5 passed as its last argument is
        // what later shows as "Massage (5)".
        PriceListItem massage = new PriceListItem(-1, PriceListItem.Type.CHILD, "Massage", 30, 0, 0, -1, 5);
        Bookings.item("Course", 300, false, massage);
        // cutHasHairColor decides whether the cut's row menu offers "Hair color".
        Bookings.book(Bookings.daysAgo(3), dana, Bookings.item("Cut", 120, cutHasHairColor));
        Bookings.book(Bookings.daysAgo(6), dana, massage);
        // Booking the course's massage is expected to create Dana's treatment group, and the first
        // group listed is taken as the course.
        groupID = db().treatmentGroupGetListByClientID(dana.getID(), false).get(0).getID();
        return menu;
    }

    @After
    public void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A client's history: appointments, a treatment group, its payment into the balance, deletes, an appointment edited. */
    @Test
    public void clientHistory() throws Exception {
        AppointmentsHistoryActivity history = Bookings.history(start(true));
        RecyclerView list = history.findViewById(R.id.clients_treatments_history_recycler_view);
        assertEquals("Client history - Dana Test", text(history, R.id.clients_treatments_history_title));
        // The newer appointment comes first: row 0 is the cut from 3 days ago, and row 1 the
        // course with its massage from 6 days ago.
        assertEquals("Cut", text(row(list, 0), R.id.treatmentsTextView));
        View group = row(list, 1);
        assertEquals(Arrays.asList("Course", "Active", "300 $", "Massage (5)", "Massage"),
                Arrays.asList(text(group, R.id.nameTextView), text(group, R.id.statusTextView), text(group, R.id.priceTextView),
                        text(group, R.id.treatmentsListTextView), text(group, R.id.treatmentsTextView)));

        group.findViewById(R.id.Menu).performClick();
        assertEquals(Arrays.asList("Edit", "Get payment", "Delete"), popup("Get payment"));
        TreatmentGroupMoveToBalanceActivity pay = (TreatmentGroupMoveToBalanceActivity) AppHost.next(history);
        // With nothing paid yet, the payment screen offers the full 300.
        assertEquals("300", text(pay, R.id.move_to_balance_amount_text));
        ((TextView) pay.findViewById(R.id.move_to_balance_amount_text)).setText("100");
        pay.onOKClick(null);
        // The payment screen has finished; passing its result back makes the history reload and
        // show the payment.
        Bookings.returnResult(pay, history);
        assertEquals(100f, db().balanceGetMovementByTreatmentGroupID(groupID).get(0).getCredit(), 0);
        // Row 1 is fetched again after the reload instead of reusing the view taken before it.
        group = row(list, 1);
        assertEquals("Course payment 1 (Dana Test) 100 $", text(group.findViewById(R.id.paymentsRecyclerView), R.id.treatmentsTextView));
        assertEquals("100 $", text(group, R.id.totalPaidTextView));

        row(group.findViewById(R.id.paymentsRecyclerView), 0).findViewById(R.id.Menu).performClick();
        assertEquals(Arrays.asList("Edit", "Delete"), popup("Delete"));
        // Confirms the delete question; with the only payment gone, the group row's payments label
        // is hidden.
        Bookings.yes();
        assertTrue(db().balanceGetMovementByTreatmentGroupID(groupID).isEmpty());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.paymentsLabel).getVisibility());

        row(list, 0).findViewById(R.id.Menu).performClick();
        // This cut was booked with hair colour on, so its menu offers "Hair color" next to "Edit".
        assertEquals(Arrays.asList("Edit", "Hair color"), popup("Edit"));
        CalendarAppointmentAddActivity edit = (CalendarAppointmentAddActivity) AppHost.next(history);
        ((TextView) edit.findViewById(R.id.comments_text)).setText("Short");
        edit.onOKClick(null);
        Bookings.returnResult(edit, history);
        assertEquals("Comments: Short", text(row(list, 0), R.id.commentsTextView));

        row(list, 1).findViewById(R.id.Menu).performClick();
        popup("Delete");
        assertEquals("Delete treatment Course?", Bookings.yes());
        assertNull(db().treatmentGroupGetByID(groupID));
        // Deleting the course removes its group but not the massage appointment, so two rows
        // remain and row 1 now shows that massage.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Massage", text(row(list, 1), R.id.treatmentsTextView));
    }

    /** A second payment is offered the rest; bad amounts keep it open; a payment edits as a credit only; hair colour only where it applies. */
    @Test
    public void paymentsAndMenus() throws Exception {
        MenuActivityPhone menu = start(false);
        // A 100 $ payment is written straight to the balance before the history opens, so the
        // screen starts with it already paid.
        db().balanceAddFromTreatmentGroup(db().treatmentGroupGetByID(groupID), 100, "Course payment 1 (Dana Test)");
        AppointmentsHistoryActivity history = Bookings.history(menu);
        RecyclerView list = history.findViewById(R.id.clients_treatments_history_recycler_view);
        row(list, 0).findViewById(R.id.Menu).performClick();
        // With hair colour off, the cut's menu has only "Edit"; popup(null) lists the entries
        // without clicking any.
        assertEquals(Arrays.asList("Edit"), popup(null));

        row(list, 1).findViewById(R.id.Menu).performClick();
        popup("Get payment");
        TreatmentGroupMoveToBalanceActivity pay = (TreatmentGroupMoveToBalanceActivity) AppHost.next(history);
        assertEquals("Course\nPrice: 300 $\nAlready paid: 100 $", text(pay, R.id.move_to_balance_treatments_text));
        // The amount offered is the rest of the price: 300 − 100 = 200.
        assertEquals("200", text(pay, R.id.move_to_balance_amount_text));
        // Empty, zero, negative and non-numeric amounts are each refused: the screen stays open
        // and no second movement is written.
        for (String amount : new String[] {"", "0", "-5", "abc"}) {
            ((TextView) pay.findViewById(R.id.move_to_balance_amount_text)).setText(amount);
            pay.onOKClick(null);
        }
        assertFalse(pay.isFinishing());
        assertEquals(1, db().balanceGetMovementByTreatmentGroupID(groupID).size());

        row(row(list, 1).findViewById(R.id.paymentsRecyclerView), 0).findViewById(R.id.Menu).performClick();
        popup("Edit");
        AddMovementActivity edit = (AddMovementActivity) AppHost.next(history);
        // The debit option is disabled, so a group payment can only be edited as a credit.
        assertFalse(edit.findViewById(R.id.add_movement_radio_debit).isEnabled());
        ((TextView) edit.findViewById(R.id.add_movement_amount_text)).setText("150");
        edit.onOKClick(null);
        Bookings.returnResult(edit, history);
        // The edit replaces the 100 credit instead of adding another, so the total paid becomes
        // 150.
        assertEquals(150f, db().balanceGetMovementByTreatmentGroupID(groupID).get(0).getCredit(), 0);
        assertEquals("150 $", text(row(list, 1), R.id.totalPaidTextView));
    }
}
