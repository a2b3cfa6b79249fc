/*
 * Drives the clients screen through its add, edit, delete, search and call flows, and checks what
 * the client dialog refuses to save. A stub contacts provider holding one contact (id 7) is
 * registered in @Before, and fromContacts hands that contact back as the picker's result. The add
 * helper opens the client dialog from the floating button, ok saves it, and error reads and
 * dismisses the alert that a failed save shows. Outcomes are read back from the database through
 * stored and from the screen's title.
 */
package com.dordarel.nata.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.Ui;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.db.NataDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClientsActivityTest {

    /** The device's contacts: Dana Levi (id 7) with a mobile number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            cursor.addRow(phones ? new Object[]{7, Phone.TYPE_MOBILE, "+972547654321"} : new Object[]{7, "Dana Levi", 1});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Activity clients;
    private RecyclerView list;

    @Before
    public void openClients() throws Exception {
        // Registered under the real contacts authority, so the app's contact lookups reach this
        // stub instead of the device's provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        clients = Ui.open(R.id.navigation_clients);
        Ui.allow(clients);
        list = clients.findViewById(R.id.clients_recycler_view);
    }

    private Activity add() {
        clients.findViewById(R.id.clients_floating_action_button).performClick();
        return AppHost.next(clients);
    }

    private static void type(Activity dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Presses "add from contacts" and answers the picker it started with RESULT_OK and the URI of
     * contact 7. The dialog then fills itself from the stub provider.
     */
    private Activity fromContacts() {
        Activity dialog = add();
        dialog.findViewById(R.id.dialogButtonAddFromContacts).performClick();
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        return dialog;
    }

    /**
     * A dialog that stays open, as after a failed check, is left as it is so its alert can still
     * be read with error().
     */
    private void ok(Activity dialog) {
        Ui.click(dialog, R.string.ok);
        if (dialog.isFinishing()) {
            Ui.back(dialog, clients);
        }
    }

    /**
     * Idles the looper so the alert is shown, then dismisses it so that the next call sees a fresh
     * dialog, and returns its message.
     */
    private static String error() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private List<Client> stored() {
        return new NataDB(clients).clientsGetAll(clients, true);
    }

    @Test
    public void addEditDeleteSearchCall() throws Exception {
        Activity dialog = add();
        type(dialog, R.id.first_name_text, "Anna");
        type(dialog, R.id.last_name_text, "Cohen");
        type(dialog, R.id.phone1_text, "050-111-2222");
        // Ticking "allow SMS" is what enables the reminder-language spinner, as the second test
        // shows, so it comes before the language choice.
        dialog.findViewById(R.id.allow_sms_checkbox).performClick();
        ((NataLanguageSpinner) dialog.findViewById(R.id.appointments_reminder_language_spinner)).selectLanguage(NataLanguage.HEBREW);
        dialog.findViewById(R.id.text_birthday).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 4 is May, which 370 reads back as 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ok(dialog);
        dialog = add();
        type(dialog, R.id.first_name_text, "Bella");
        type(dialog, R.id.phone1_text, "052-333-4444");
        ok(dialog);
        // The third client comes from the contact Dana Levi, which brings the title to three.
        ok(fromContacts());
        assertEquals("Clients (3)", Ui.text(clients, R.id.title_clients));

        // Row 1 is Bella, added second. Setting her last name yields "Bella Katz" in the stored
        // list.
        Ui.tap(list, 1);
        Ui.contextMenu(Ui.row(list, 1).findViewById(R.id.nameTextView), R.id.menu_edit);
        dialog = AppHost.next(clients);
        type(dialog, R.id.last_name_text, "Katz");
        ok(dialog);
        // Row 2 is Dana Levi, deleted by confirming the alert; only Anna and Bella remain at 365.
        Ui.tap(list, 2);
        Ui.contextMenu(Ui.row(list, 2).findViewById(R.id.nameTextView), R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<Client> stored = stored();
        assertEquals("[Anna Cohen, Bella Katz]", stored.toString());
        Client anna = stored.get(0);
        assertEquals("050-111-2222", anna.getPhone1());
        assertTrue(anna.isAllowSMS());
        assertEquals(NataLanguage.HEBREW, anna.getAppointmentsReminderLanguageReal());
        assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(anna.getBirthdayMillis()));

        ((SearchView) clients.findViewById(R.id.select_item_clear_search_view)).setQuery("katz", false);
        assertEquals("Clients (1)", Ui.text(clients, R.id.title_clients));
        Ui.row(list, 0).findViewById(R.id.phoneImageButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_call).performClick();
        Intent dial = shadowOf(clients).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number exactly as it was typed, dashes included.
        assertTrue(dial.getData().toString(), dial.getData().toString().endsWith("052-333-4444"));
    }

    @Test
    public void saveChecksAndContactLink() throws Exception {
        Activity dialog = add();
        ok(dialog);
        // With both name fields empty, the save is refused.
        assertEquals(clients.getString(R.string.clients_edit_names_are_empty), error());
        type(dialog, R.id.last_name_text, "Cohen");
        type(dialog, R.id.phone1_text, "abc");
        ok(dialog);
        // An invalid phone is reported by its slot and by the text that was entered.
        assertEquals("Phone 1 is invalid: abc", error());
        type(dialog, R.id.phone1_text, "");
        // Phone 2 is checked on its own even when phone 1 is empty.
        type(dialog, R.id.phone2_text, "abc");
        ok(dialog);
        assertEquals("Phone 2 is invalid: abc", error());
        // After three refused saves, the dialog is still open and nothing has been stored.
        assertFalse(dialog.isFinishing());
        assertTrue(stored().isEmpty());
        View language = dialog.findViewById(R.id.appointments_reminder_language_spinner);
        assertFalse(language.isEnabled());
        dialog.findViewById(R.id.allow_sms_checkbox).performClick();
        assertTrue(language.isEnabled());
        dialog.finish();

        dialog = fromContacts();
        // The contact's display name goes whole into the first-name field, and its number into
        // phone 1. Both fields are then locked.
        assertEquals("Dana Levi", Ui.text(dialog, R.id.first_name_text));
        assertEquals("+972547654321", Ui.text(dialog, R.id.phone1_text));
        assertFalse(dialog.findViewById(R.id.first_name_text).isEnabled());
        assertFalse(dialog.findViewById(R.id.phone1_text).isEnabled());
        ok(dialog);
        dialog = fromContacts();
        ok(dialog);
        // A second client linked to the same contact is refused, and the error names the existing
        // client.
        assertEquals("This contact already exists as client Dana Levi.", error());
        dialog.finish();
        assertEquals(1, stored().size());
        // The stored client keeps the contact's id 7 as its link.
        assertEquals(7, stored().get(0).getContactsID());

        Ui.tap(list, 0);
        Ui.contextMenu(Ui.row(list, 0).findViewById(R.id.nameTextView), R.id.menu_edit);
        dialog = AppHost.next(clients);
        // Editing a contact-linked client keeps the name locked and hides the contacts button.
        assertFalse(dialog.findViewById(R.id.last_name_text).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogButtonAddFromContacts).getVisibility());
        dialog.finish();
        Ui.contextMenu(Ui.row(list, 0).findViewById(R.id.nameTextView), R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, stored().size());
    }
}
