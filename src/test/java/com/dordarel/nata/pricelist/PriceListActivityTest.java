/*
 * Tests the price list screen through its UI. Items and item groups are added and edited in the
 * edit activity the floating button opens, and group sub-items are added in a dialog. Rows are
 * edited or deleted from a context menu. Helpers type into fields, press OK, and return to the
 * list only when the edit screen closed. The rendered rows are flattened into one string, and the
 * results are compared both with that string and with what NataDB stores, including validation
 * messages and search.
 */
package com.dordarel.nata.pricelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.Ui;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.db.NataDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PriceListActivityTest {
    private Activity priceList;
    private RecyclerView list;

    @Before
    public void openPriceList() throws Exception {
        // Every test starts on the price list screen opened from its drawer entry, with the list
        // view kept for reading rows.
        priceList = Ui.open(R.id.navigation_price_list);
        list = priceList.findViewById(R.id.price_list_recycler_view);
    }

    /**
     * Opens the edit screen from the floating button and fills name, duration and price without
     * saving; the caller decides when to press OK.
     */
    private Activity add(String name, String duration, String price) {
        priceList.findViewById(R.id.price_list_floating_action_button).performClick();
        Activity dialog = AppHost.next(priceList);
        type(dialog.findViewById(R.id.item_text), name);
        type(dialog.findViewById(R.id.duration_text), duration);
        type(dialog.findViewById(R.id.price_text), price);
        return dialog;
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /** The group's "add" dialog: a sub-item. */
    private static void subItem(Activity dialog, String name, String duration, String count) {
        // The dialog's OK adds one sub-item to the group being edited; an empty count is allowed.
        Ui.click(dialog, R.string.add);
        Dialog item = ShadowDialog.getLatestDialog();
        type(item.findViewById(R.id.item_text), name);
        type(item.findViewById(R.id.duration_text), duration);
        type(item.findViewById(R.id.count_text), count);
        item.findViewById(R.id.dialogButtonOK).performClick();
    }

    private void ok(Activity dialog) {
        Ui.click(dialog, R.string.ok);
        // A rejected save leaves the edit screen open, so the helper returns to the list only when
        // the screen is finishing.
        if (dialog.isFinishing()) {
            Ui.back(dialog, priceList);
        }
    }

    private static String error() {
        ShadowLooper.idleMainLooper();
        // The looper must run before the check, because the validation alert is shown through it.
        // The alert is dismissed so the next error() reads a new dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The list's rows as "name price duration [sub-items]". */
    private String shown() {
        // Only rows already laid out are read, after the looper has run; sub-items are read from
        // each row's nested list.
        ShadowLooper.idleMainLooper();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(Ui.text(row, R.id.itemTextView)).append(' ').append(Ui.text(row, R.id.priceTextView)).append(' ')
                    .append(Ui.text(row, R.id.durationTextView));
            RecyclerView children = row.findViewById(R.id.priceListChildrenRecyclerView);
            for (int j = 0; j < children.getChildCount(); j++) {
                rows.append(" [").append(Ui.text(children.getChildAt(j), R.id.itemTextView)).append(']');
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    private void onRow(int row, int menuItem) {
        // The row is tapped before its context menu is opened on the name text.
        Ui.tap(list, row);
        Ui.contextMenu(Ui.row(list, row).findViewById(R.id.itemTextView), menuItem);
    }

    @Test
    public void addEditDeleteSearch() {
        ok(add("Haircut", "30", "80"));
        ok(add("Manicure", "45", "60.5"));
        Activity group = add("Color", "", "200");
        group.findViewById(R.id.radio_items_group).performClick();
        subItem(group, "Roots", "40", "2");
        subItem(group, "Full", "90", "");
        ok(group);
        // Rows are sorted by name. The group shows no duration, hence two spaces, sub-items print
        // their count as "(2)" only when one was given, and 60.5 prints as 60.50.
        assertEquals("Color 200 $  [Roots (2)] [Full]\nHaircut 80 $ 30 min\nManicure 60.50 $ 45 min\n", shown());

        // Row 1 is Haircut; row 2, deleted below, is Manicure.
        onRow(1, R.id.menu_edit);
        Activity edit = AppHost.next(priceList);
        assertEquals("Haircut", Ui.text(edit, R.id.item_text));
        type(edit.findViewById(R.id.price_text), "85");
        ok(edit);
        onRow(2, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Color 200 $  [Roots (2)] [Full]\nHaircut 85 $ 30 min\n", shown());

        List<PriceListItem> stored = new NataDB(priceList).priceListGetAllItems();
        // Stored items come back in ID order, with IDs given in insertion order: Haircut 1,
        // Manicure 2 (deleted), Color 3, then the sub-items 4 and 5.
        assertEquals("[Haircut (ID: 1) Price: 85.0, Duration: 30, Color (ID: 3) Price: 200.0, Duration: 0]", stored.toString());
        // Sub-items are stored with price 0, and their text shows the group name on a line before
        // their own.
        assertEquals("[Color\nRoots (ID: 4) Price: 0.0, Duration: 40, Color\nFull (ID: 5) Price: 0.0, Duration: 90]",
                stored.get(1).getChildrenList().toString());

        ((SearchView) priceList.findViewById(R.id.select_item_clear_search_view)).setQuery("roo", false);
        assertEquals("Color 200 $  [Roots (2)] [Full]\n", shown());
    }

    @Test
    public void saveChecksAndGroupSubItems() {
        Activity dialog = add("", "", "");
        // Each OK press raises the next error. The loop then fills try i, so the next press finds
        // the next fault: empty name, empty duration, duration 1.5 rejected as not a number, empty
        // price, and price "12,5" rejected as not a number.
        String[][] tries = {{"Nails", "", ""}, {"Nails", "1.5", ""}, {"Nails", "20", ""}, {"Nails", "20", "12,5"}};
        int[] errors = {R.string.price_list_edit_item_cannot_be_empty, R.string.price_list_edit_duration_cannot_be_empty,
                R.string.price_list_edit_duration_is_not_a_number, R.string.price_list_edit_price_cannot_be_empty,
                R.string.price_list_edit_price_is_not_a_number};
        for (int i = 0; i < errors.length; i++) {
            ok(dialog);
            assertEquals(priceList.getString(errors[i]), error());
            // There are five errors but four tries, so after the last error nothing more is typed.
            if (i < tries.length) {
                type(dialog.findViewById(R.id.item_text), tries[i][0]);
                type(dialog.findViewById(R.id.duration_text), tries[i][1]);
                type(dialog.findViewById(R.id.price_text), tries[i][2]);
            }
        }
        // Failed saves never close the screen or store anything; the test closes it itself.
        assertFalse(dialog.isFinishing());
        dialog.finish();
        assertTrue(new NataDB(priceList).priceListGetAllItems().isEmpty());

        Activity group = add("Color", "", "100");
        group.findViewById(R.id.radio_items_group).performClick();
        // Choosing a group hides the duration field of the group itself.
        assertEquals(View.GONE, group.findViewById(R.id.duration_group).getVisibility());
        Ui.click(group, R.string.add);
        // The sub-item dialog checks its fields in order: empty name, empty duration, then a count
        // that is not a number.
        Dialog item = ShadowDialog.getLatestDialog();
        item.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(priceList.getString(R.string.price_list_edit_item_cannot_be_empty), error());
        type(item.findViewById(R.id.item_text), "Roots");
        item.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(priceList.getString(R.string.price_list_edit_duration_cannot_be_empty), error());
        type(item.findViewById(R.id.duration_text), "40");
        type(item.findViewById(R.id.count_text), "x");
        item.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(priceList.getString(R.string.price_list_edit_count_is_not_a_number), error());
        item.dismiss();
        subItem(group, "Roots", "40", "");
        subItem(group, "Full", "90", "");
        ok(group);

        onRow(0, R.id.menu_edit);
        Activity edit = AppHost.next(priceList);
        RecyclerView items = edit.findViewById(R.id.itemsTableRecyclerView);
        // The first sub-item (Roots) is selected and removed, then Toner is added; the stored
        // group then lists Toner before Full.
        Ui.tap(items, 0);
        edit.findViewById(R.id.button_item_remove).performClick();
        subItem(edit, "Toner", "15", "");
        ok(edit);
        PriceListItem color = new NataDB(priceList).priceListGetAllItems().get(0);
        assertEquals("[Toner, Full]", names(color.getChildrenList()));

        onRow(0, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("", shown());
        // Deleting the group also removes its sub-items from the database.
        assertNull(new NataDB(priceList).priceListGetItemByID(color.getChildrenList().get(0).getID()));
    }

    /** With German chosen a decimal price shows a comma; its edit screen keeps it unchanged. */
    @Test
    public void decimalPriceEditsInGerman() {
        ok(add("Manicure", "45", "35.5"));
        // The language is changed after the item was saved, so only the edit screen sees German
        // formatting.
        NataGeneralParams.getInstance(priceList).setLanguage(NataLanguage.GERMAN);
        onRow(0, R.id.menu_edit);
        Activity edit = AppHost.next(priceList);
        assertEquals("35,50", NataComponent.getPriceFormattedString(35.5f, false));
        ok(edit);
        assertTrue(edit.isFinishing());
        // Pressing OK with the comma-formatted price left as it is still saves 35.5 exactly.
        assertEquals(35.5f, new NataDB(priceList).priceListGetAllItems().get(0).getPrice(), 0);
    }

    /**
     * Joins the item names with ", " inside brackets, so an empty list gives "[]".
     */
    private static String names(List<PriceListItem> items) {
        StringBuilder names = new StringBuilder();
        for (PriceListItem item : items) {
            names.append(names.length() == 0 ? "" : ", ").append(item.getItemName());
        }
        return "[" + names + "]";
    }
}
