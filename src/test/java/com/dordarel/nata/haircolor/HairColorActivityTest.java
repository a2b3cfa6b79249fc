/*
 * Drives the hair-colour screen from the client history screen, for a client whose booking holds a
 * hair-colour treatment and a plain cut. Each test builds its data with the Bookings helpers and
 * opens the screen from the appointment's row menu. It then works the screen's dialogs and buttons
 * as a user would. Rows are added through dialogs filled by fill; its error variant expects the
 * dialog to stay open and reads back the error shown. Results are checked on screen and in the
 * database through saved, which needs history to have set dana first.
 */
package com.dordarel.nata.haircolor;

import static com.dordarel.nata.history.Bookings.row;
import static com.dordarel.nata.history.Bookings.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.history.AppointmentsHistoryActivity;
import com.dordarel.nata.history.Bookings;
import com.dordarel.nata.menu.MenuActivityPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HairColorActivityTest {
    /**
     * Set by history and read by saved, so saved only works after history has run in the same
     * test.
     */
    private Client dana;

    /** The start; Dana's colour (a hair-colour treatment) and cut 2 days ago; her history. */
    private AppointmentsHistoryActivity history() throws Exception {
        MenuActivityPhone menu = Bookings.start();
        dana = Bookings.client("Dana");
        // Colour is booked with hair colour on and Cut with it off, so the screen's treatment list
        // is expected to hold only Colour.
        Bookings.book(Bookings.daysAgo(2), dana, Bookings.item("Colour", 200, true), Bookings.item("Cut", 100, false));
        return Bookings.history(menu);
    }

    @After
    public void settle() {
        // Runs the main-looper tasks due within the next second after each test, so work posted by
        // a test's last step still runs before teardown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A treatment's hair-colour formula: company and product line, comments, oxygen and colour rows; saved, reopened. */
    @Test
    public void hairColorFormula() throws Exception {
        AppointmentsHistoryActivity history = history();
        // The product lines are saved to the database before the screen opens, so the company
        // spinner has them when it is built.
        HairColorCompanyData companies = new HairColorCompanyData();
        companies.addProductLine("Wella", "Koleston");
        companies.addProductLine("Loreal", "Majirel");
        companies.saveToDB(AppHost.context(), Bookings.db());

        HairColorActivity screen = open(history);
        assertEquals("Hair colour - Dana Test", text(screen, R.id.hair_color_title));
        RecyclerView treatments = screen.findViewById(R.id.treatments_recycler_view);
        assertEquals(1, treatments.getAdapter().getItemCount());
        assertEquals("Colour", text(row(treatments, 0), R.id.itemTextView));
        Spinner company = screen.findViewById(R.id.colorCompanySpinner);
        // The spinner lists Loreal first although Wella was added first, so position 1 is "Wella -
        // Koleston", the line selected next.
        assertEquals(Arrays.asList("Loreal - Majirel", "Wella - Koleston"), Arrays.asList(company.getItemAtPosition(0), company.getItemAtPosition(1)));
        company.setSelection(1);
        ((TextView) screen.findViewById(R.id.colorCommentsEditText)).setText("Warm tone");
        screen.onOxygenAddClick(null);
        fill(ShadowDialog.getLatestDialog(), R.id.oxygenEditText, "6", R.id.amountEditText, "60");
        screen.onColorsAddClick(null);
        fill(ShadowDialog.getLatestDialog(), R.id.colorEditText, "7.1", R.id.amountEditText, "30", R.id.commentEditText, "roots");
        // Rows added but not yet saved enable Save, and saving turns it off again; with nothing
        // unsaved, Close then finishes the screen without asking.
        assertTrue(screen.findViewById(R.id.saveButton).isEnabled());
        screen.onSaveClick(null);
        assertFalse(screen.findViewById(R.id.saveButton).isEnabled());
        screen.onCloseClick(null);
        assertTrue(screen.isFinishing());
        HairColorData saved = saved();
        // Amounts come back as text with a decimal point: "6" typed is read back as "6.0" and "30"
        // as "30.0", while the colour "7.1" keeps its form.
        assertEquals("Wella Koleston Warm tone 6.0 60.0 7.1 30.0 roots", saved.getColorCompanyName() + " " + saved.getColorProductLine() + " "
                + saved.getComments() + " " + saved.getOxygenList().get(0).getOxygen() + " " + saved.getOxygenList().get(0).getAmount() + " "
                + saved.getColorsList().get(0).getColor() + " " + saved.getColorsList().get(0).getAmount() + " " + saved.getColorsList().get(0).getComments());

        // Reopening from the same history row restores each saved field, and Save stays off
        // because nothing has changed yet.
        screen = open(history);
        assertEquals("Wella - Koleston", ((Spinner) screen.findViewById(R.id.colorCompanySpinner)).getSelectedItem());
        assertEquals("Warm tone", text(screen, R.id.colorCommentsEditText));
        View oxygen = row(screen.findViewById(R.id.colorOxygenTableRecyclerView), 0);
        assertEquals("6.0 60.0", text(oxygen, R.id.oxygenTextView) + " " + text(oxygen, R.id.amountTextView));
        View colour = row(screen.findViewById(R.id.colorColorsTableRecyclerView), 0);
        assertEquals("7.1 30.0 roots", text(colour, R.id.colorTextView) + " " + text(colour, R.id.amountTextView) + " " + text(colour, R.id.commentsTextView));
        assertFalse(screen.findViewById(R.id.saveButton).isEnabled());
    }

    /** Empty and non-numeric rows are refused with the code's messages; a deleted row is gone once saved; unsaved changes are asked about. */
    @Test
    public void rowChecksDeleteAndDiscard() throws Exception {
        HairColorActivity screen = open(history());
        assertEquals(View.GONE, screen.findViewById(R.id.colorDataHeaderCardView).getVisibility());

        screen.onOxygenAddClick(null);
        Dialog add = ShadowDialog.getLatestDialog();
        // A rejected entry leaves the same dialog open, so the four bad entries are tried in turn
        // on one dialog before the valid entry closes it.
        assertEquals("Please enter the oxygen.", error(add, R.id.oxygenEditText, "", R.id.amountEditText, "60"));
        assertEquals("Please enter an amount.", error(add, R.id.oxygenEditText, "6", R.id.amountEditText, ""));
        assertEquals("The oxygen is not a number.", error(add, R.id.oxygenEditText, "x", R.id.amountEditText, "60"));
        assertEquals("The amount is not a number.", error(add, R.id.oxygenEditText, "6", R.id.amountEditText, "y"));
        fill(add, R.id.oxygenEditText, "6", R.id.amountEditText, "60");
        screen.onOxygenAddClick(null);
        fill(ShadowDialog.getLatestDialog(), R.id.oxygenEditText, "9", R.id.amountEditText, "40");
        screen.onColorsAddClick(null);
        add = ShadowDialog.getLatestDialog();
        assertEquals("Please enter a color.", error(add, R.id.colorEditText, "", R.id.amountEditText, "30"));
        assertEquals("Please enter an amount.", error(add, R.id.colorEditText, "7.1", R.id.amountEditText, ""));
        assertEquals("The amount is not a number.", error(add, R.id.colorEditText, "7.1", R.id.amountEditText, "z"));
        // The colour dialog is cancelled after its errors, so no colour row is added, while both
        // oxygen rows (6/60 and 9/40) are.
        add.findViewById(R.id.dialogButtonCancel).performClick();
        RecyclerView oxygen = screen.findViewById(R.id.colorOxygenTableRecyclerView);
        assertEquals(2, oxygen.getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.colorColorsTableRecyclerView)).getAdapter().getItemCount());
        // Saving here leaves the later delete as the only unsaved change, which is what Close then
        // asks about.
        screen.onSaveClick(null);

        // Tapping the first oxygen row selects it, and the selection is what enables the delete
        // button.
        Bookings.tap(oxygen, 0);
        assertTrue(screen.findViewById(R.id.colorOxygenDeleteButton).isEnabled());
        screen.onOxygenDeleteClick(null);
        screen.onCloseClick(null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Discard your changes?", text(ask.getWindow().getDecorView(), android.R.id.message));
        // button2 is the dialog's negative button; pressing it keeps the screen open, so the
        // deletion can still be saved.
        ask.findViewById(android.R.id.button2).performClick();
        assertFalse(screen.isFinishing());
        screen.onSaveClick(null);
        // The deleted first row was 6/60, so only the 9/40 row remains once saved.
        assertEquals(1, saved().getOxygenList().size());
        assertEquals("9.0", saved().getOxygenList().get(0).getOxygen());
    }

    private HairColorData saved() {
        // Takes the first appointment in Dana's history and its first treatment, Colour in these
        // tests, whose ID keys the stored formula; hairColorDataGet fills the object passed in.
        Appointment booked = (Appointment) Bookings.db().appointmentGetClientHistoryMap(dana.getID(), false).values().iterator().next();
        HairColorData saved = new HairColorData();
        Bookings.db().hairColorDataGet(booked.getTreatments().get(0).getID(), saved);
        return saved;
    }

    /** The appointment's row menu in the history, "Hair color". */
    private static HairColorActivity open(AppointmentsHistoryActivity history) {
        // Row 0 is the one appointment history booked; its menu button shows the popup, and
        // Bookings.popup clicks the "Hair color" entry.
        row(history.findViewById(R.id.clients_treatments_history_recycler_view), 0).findViewById(R.id.Menu).performClick();
        Bookings.popup("Hair color");
        return (HairColorActivity) AppHost.next(history);
    }

    /** Fills the dialog's fields (id, text pairs) and presses its OK. */
    private static void fill(Dialog dialog, Object... idsAndTexts) {
        // The arguments alternate a view id and its text, so they must come in pairs; an odd count
        // throws on the missing text.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        // Idles the main looper so work posted by the OK click, such as closing the dialog or
        // showing an error, is done before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Fills and OKs the dialog, which stays open; returns the error shown, which is dismissed. */
    private static String error(Dialog dialog, Object... idsAndTexts) {
        fill(dialog, idsAndTexts);
        // The dialog must still be showing after a bad entry; Bookings.yes then reads and confirms
        // the error dialog shown over it.
        assertTrue(dialog.isShowing());
        return Bookings.yes();
    }
}
