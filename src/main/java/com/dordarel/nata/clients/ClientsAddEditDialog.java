/*
 * Runs a dialog-styled activity that adds a new client or edits an existing one, returning the
 * built Client to the caller in the result intent. onCreate reads the launch type, fills the form
 * from the database in edit mode, and wires every button. In add mode the contacts picker result
 * flows through onActivityResult, updateFromActivityResult and contactReadPhone, which copy the
 * name and phones into the form and lock them. The OK handler validates, calls finish(int, String,
 * Client), then adjusts birthday reminders on a background thread. selectedContactID and the
 * birthday text are carried across activity recreation through the saved-instance bundle.
 */
package com.dordarel.nata.clients;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataDatePickerFragment;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.settings.NataPhoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pub.devrel.easypermissions.EasyPermissions;

public class ClientsAddEditDialog extends NataFragmentActivity {

    /**
     * Any INTENT_TYPE value other than INTENT_TYPE_ADD, including a missing extra, opens the
     * screen in edit mode.
     */
    public static final String INTENT_TYPE = "Type";
    public static final String INTENT_TYPE_ADD = "Add";
    public static final String INTENT_TYPE_EDIT = "Edit";
    /**
     * Long extra read only in edit mode; 0 is treated as no ID.
     */
    public static final String INTENT_CLIENTS_ITEM_ID = "ClientID";
    //Request code
    public static final int INTENT_REQUEST_UPDATE = 27;
    public static final int INTENT_REQUEST_ADD = 28;
    //Result extras
    public static final String INTENT_RESULT_KEY = "RESULT";
    public static final String INTENT_RESULT_CLIENT_KEY = "RESULT_CLIENT";
    public static final String INTENT_RESULT_UPDATED_VAL = "RESULT_UPDATED";
    public static final String INTENT_RESULT_ADDED_VAL = "RESULT_ADDED";
    /**
     * The OK handler recognises "no birthday" by comparing the displayed text with this string, so
     * the clear button and the initial state must both set exactly this resource.
     */
    public static final int BIRTHDAY_NOT_SELECTED_RES_ID = R.string.select;
    private static final String TAG = "ClientsAddEditDialog";
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phone1EditText;
    private EditText phone2EditText;
    private CheckBox allowSMSCheckBox;
    private TextView birthdayTextView;
    private EditText commentsEditText;
    private TextView noteClientConnectedTextView;
    private NataLanguageSpinner appointmentsReminderLanguageSpinner;
    /**
     * ID of the linked phone contact; 0 means not linked. When it is non-zero the name and phone
     * fields are disabled because their values come from the contact.
     */
    private int selectedContactID = 0;
    /**
     * Set only in edit mode and passed to Client.Builder.withId so the save targets the existing
     * record.
     */
    private long editClientID;
    private boolean isAdd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_clients_add_dialog);
        // Touches outside the dialog do not dismiss it, so typed input is not lost by accident.
        setFinishOnTouchOutside(false);
        removeBackgroundDrawable();

        String birthdayText = null;
        // Only a positive contact ID overrides the default 0. The saved birthday text is applied
        // only in add mode; in edit mode the stored birthday replaces it.
        if (savedInstanceState != null) {
            int savedSelectedContactID = savedInstanceState.getInt("selectedContactID", 0);
            if (savedSelectedContactID > 0) {
                selectedContactID = savedSelectedContactID;
            }

            birthdayText = savedInstanceState.getString("birthdayTextView");
        }

        Intent parentIntent = getIntent();
        String type = parentIntent.getStringExtra(INTENT_TYPE);
        // isAdd is true only when the extra exactly equals INTENT_TYPE_ADD.
        isAdd = !Strings.isNullOrEmpty(type) && type.equals(INTENT_TYPE_ADD);
        String title = getString(isAdd ? R.string.clients_edit_title_add : R.string.clients_edit_title_edit);

        firstNameEditText = findViewById(R.id.first_name_text);
        lastNameEditText = findViewById(R.id.last_name_text);
        phone1EditText = findViewById(R.id.phone1_text);
        phone2EditText = findViewById(R.id.phone2_text);
        allowSMSCheckBox = findViewById(R.id.allow_sms_checkbox);
        birthdayTextView = findViewById(R.id.text_birthday);
        commentsEditText = findViewById(R.id.comments_text);

        noteClientConnectedTextView = findViewById(R.id.noteClientConnected);
        appointmentsReminderLanguageSpinner = findViewById(R.id.appointments_reminder_language_spinner);

        TextView addEditTextView = findViewById(R.id.add_client_text_title);
        Button buttonImport = findViewById(R.id.dialogButtonAddFromContacts);

        firstNameEditText.requestFocus();

        final Activity activity = this;
        // Checked once here; the result enables the import button, is passed to both database
        // lookups, and is captured by the OK handler.
        final boolean isContactsPermitted = EasyPermissions.hasPermissions(activity,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);

        if (isContactsPermitted) {
            buttonImport.setEnabled(true);
        }

        addEditTextView.setText(title);

        // Hold the stored values in edit mode; in add mode they stay 0, null and false, so any
        // chosen birthday or checked SMS box counts as a change when reminders are compared after
        // saving.
        long birthdayMillis = 0;
        String birthdayFirestoreDocId = null;
        boolean allowSMS = false;

        //Initialize view
        if (!isAdd) {
            editClientID = parentIntent.getLongExtra(INTENT_CLIENTS_ITEM_ID, 0);
            // Returning here skips everything below, so none of the button or birthday handlers
            // get attached.
            if (editClientID == 0) {
                //Impossible state
                return;
            }

            // If no client is found, the fields stay empty but the handlers below are still
            // attached and a save still uses editClientID.
            Client client = nataDB.clientsGetByID(this, isContactsPermitted, editClientID);
            if (client != null) {
                selectedContactID = client.getContactsID();

                firstNameEditText.setText(client.getFirstName());
                lastNameEditText.setText(client.getLastName());
                phone1EditText.setText(client.getPhone1());
                phone2EditText.setText(client.getPhone2());
                allowSMSCheckBox.setChecked(client.isAllowSMS());
                commentsEditText.setText(client.getComments());

                NataLanguage language = client.getAppointmentsReminderLanguageReal();
                appointmentsReminderLanguageSpinner.selectLanguage(language);

                birthdayMillis = client.getBirthdayMillis();
                birthdayFirestoreDocId = client.getBirthdayFirestoreDocId();
                allowSMS = client.isAllowSMS();

                // A birthdayMillis of 0 means no birthday is stored.
                if (birthdayMillis == 0) {
                    birthdayTextView.setText(BIRTHDAY_NOT_SELECTED_RES_ID);
                } else {
                    String dateStr = client.getBirthdayDisplayString(this);
                    birthdayTextView.setText(dateStr);
                }

                // Unlinked clients stay editable and the cursor moves to the end of the first
                // name. Linked clients get the name and phone fields locked, and the note switches
                // to the empty-contact text when the contact's data no longer exists.
                if (selectedContactID == 0) {
                    noteClientConnectedTextView.setVisibility(View.GONE);
                    firstNameEditText.setSelection(firstNameEditText.getText().length());
                } else {
                    if (!client.isContactDataExists()) {
                        noteClientConnectedTextView.setText(R.string.clients_edit_taken_from_contacts_empty);
                    }

                    firstNameEditText.setEnabled(false);
                    lastNameEditText.setEnabled(false);
                    phone1EditText.setEnabled(false);
                    phone2EditText.setEnabled(false);

                    noteClientConnectedTextView.setVisibility(View.VISIBLE);
                }
            }

            // Import is offered only when adding.
            buttonImport.setVisibility(View.GONE);
        } else {
            appointmentsReminderLanguageSpinner.selectNotSelected();
            // A date picked before recreation survives through the saved bundle; otherwise the
            // "select" placeholder is shown.
            if (birthdayText != null) {
                birthdayTextView.setText(birthdayText);
            } else {
                birthdayTextView.setText(BIRTHDAY_NOT_SELECTED_RES_ID);
            }

            noteClientConnectedTextView.setVisibility(View.GONE);

            buttonImport.setOnClickListener(v -> {
                try {
                    Uri uriContactPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setDataAndType(uriContactPhone, ContactsContract.Contacts.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, ClientsActivity.PICK_CONTACT);
                } catch (Exception e) {
                    Log.e(TAG, ": ", e);
                    this.showErrorMessage(title, R.string.clients_edit_cannot_open_contacts_picker);
                }
            });

            // After recreation the restored contact ID means the form was filled from a contact,
            // so the same fields are locked again.
            if (selectedContactID != 0) {
                noteClientConnectedTextView.setVisibility(View.VISIBLE);

                firstNameEditText.setEnabled(false);
                lastNameEditText.setEnabled(false);
                phone1EditText.setEnabled(false);
                phone2EditText.setEnabled(false);
            }
        }

        // The reminder language is editable only while SMS is allowed; the initial state follows
        // the checkbox, which edit mode has already set from the client.
        appointmentsReminderLanguageSpinner.setEnabled(allowSMSCheckBox.isChecked());
        allowSMSCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Log.d(TAG, "allowSMS: " + isChecked);
            appointmentsReminderLanguageSpinner.setEnabled(isChecked);
        });

        Button clearDateButton = findViewById(R.id.birthday_clear_button);
        // Resetting to the placeholder text makes the OK handler save a birthday of 0.
        clearDateButton.setOnClickListener(view -> birthdayTextView.setText(BIRTHDAY_NOT_SELECTED_RES_ID));

        // Snapshots of the values before editing, captured by the OK handler to decide which
        // reminder call to make.
        long prevBirthdayMillis = birthdayMillis;
        boolean prevAllowSMS = allowSMS;
        String prevBirthdayFirestoreDocId = birthdayFirestoreDocId;

        //Save client
        Button buttonOK = findViewById(R.id.dialogButtonOK);
        buttonOK.setOnClickListener(v -> {
            boolean allowSMSNew = allowSMSCheckBox.isChecked();
            String comments = commentsEditText.getText().toString();
            String birthday = birthdayTextView.getText().toString();
            String selectStr = getText(R.string.select).toString();

            NataLanguage appointmentsReminderLanguage = appointmentsReminderLanguageSpinner.getSelectedLanguage();

            long birthdayMillisNew = 0;
            // The displayed date is parsed with the same format the date picker writes. A parse
            // failure is only logged, leaving birthdayMillisNew at 0, which is saved as no
            // birthday.
            if (!birthday.equals(selectStr)) {
                SimpleDateFormat sdf = NataGeneralParams.getSimpleDateFormat(activity);
                try {
                    Date birthdayDate = sdf.parse(birthday);
                    if (birthdayDate != null) {
                        birthdayMillisNew = birthdayDate.getTime();
                    }
                } catch (ParseException e) {
                    Log.e(TAG, ": " + e.getMessage());
                }
            }

            String firstName = firstNameEditText.getText().toString();
            String lastName = lastNameEditText.getText().toString();

            // At least one of first or last name is required.
            if (firstName.length() == 0 && lastName.length() == 0) {
                this.showErrorMessage(title, R.string.clients_edit_names_are_empty);
                return;
            }

            String phone1 = phone1EditText.getText().toString();
            String phone2 = phone2EditText.getText().toString();

            // Empty phones are allowed; a non-empty one must pass validation. Phone 1 is checked
            // first, so only one error is shown per press.
            if ((!phone1.isEmpty() && !NataPhoneUtil.isValidPhoneNumber(phone1))) {
                this.showErrorMessage(title,
                        R.string.clients_edit_invalid, getString(R.string.clients_edit_phone1), phone1);
                return;
            }

            if ((!phone2.isEmpty() && !NataPhoneUtil.isValidPhoneNumber(phone2))) {
                this.showErrorMessage(title,
                        R.string.clients_edit_invalid, getString(R.string.clients_edit_phone2), phone2);
                return;
            }

            // The previous birthday document ID is carried over so the reminder code can work on
            // the existing birthday entry.
            Client.Builder clientBuilder = new Client.Builder()
                    .firstName(firstName)
                    .lastName(lastName)
                    .phone1(phone1)
                    .phone2(phone2)
                    .allowSMS(allowSMSNew)
                    .comments(comments)
                    .birthdayMillis(birthdayMillisNew)
                    .birthdayFirestoreDocId(prevBirthdayFirestoreDocId)
                    .appointmentsReminderLanguage(appointmentsReminderLanguage);

            // INTENT_RESULT_ADDED_VAL is returned only for an add without a linked contact; an add
            // with a contact, and every edit, return INTENT_RESULT_UPDATED_VAL.
            String resultKey = INTENT_RESULT_UPDATED_VAL;

            if (selectedContactID != 0) {
                clientBuilder.contactsID(selectedContactID);

                if (isAdd) {
                    // Adding a contact that another client already uses is refused, and the
                    // message names that client.
                    Client clientFound = nataDB.clientsGetByContactID(this, isContactsPermitted, selectedContactID);
                    if (clientFound != null) {
                        this.showErrorMessage(title,
                                R.string.clients_edit_contact_already_exists, clientFound.getFullName());
                        return;
                    }
                } else {
                    clientBuilder.withId(editClientID);
                }
            } else {
                if (isAdd) {
                    resultKey = INTENT_RESULT_ADDED_VAL;
                } else {
                    clientBuilder.withId(editClientID);
                }
            }

            Client clientNew = clientBuilder.build();
            // The result is delivered and the activity finished before the reminder work starts;
            // the thread below still uses this activity as its context.
            finish(RESULT_OK, resultKey, clientNew);

            // If the SMS flag changed, the birthday is added when SMS is turned on and removed
            // when it is turned off, in both cases only when the new birthday is non-zero. If only
            // the birthday changed, a cleared date removes it, a first date adds it and any other
            // change updates it. Example: previous birthday 0, SMS unchanged, new date picked
            // gives addBirthday.
            if (birthdayMillisNew != prevBirthdayMillis || allowSMSNew != prevAllowSMS) {
                final long birthdayMillisFinal = birthdayMillisNew;
                // The reminder calls run off the UI thread.
                new Thread(() -> {
                    if (allowSMSNew != prevAllowSMS) {
                        if (allowSMSNew) {
                            if (birthdayMillisFinal > 0) {
                                ReminderManager rm = ReminderManager.getInstance(this);
                                rm.addBirthday(this, clientNew);
                            }
                        } else {
                            if (birthdayMillisFinal > 0) {
                                ReminderManager rm = ReminderManager.getInstance(this);
                                rm.removeBirthday(this, clientNew);
                            }
                        }
                    } else {
                        if (birthdayMillisFinal == 0) {
                            ReminderManager rm = ReminderManager.getInstance(this);
                            rm.removeBirthday(this, clientNew);
                        } else if (prevBirthdayMillis == 0) {
                            ReminderManager rm = ReminderManager.getInstance(this);
                            rm.addBirthday(this, clientNew);
                        } else {
                            ReminderManager rm = ReminderManager.getInstance(this);
                            rm.updateBirthday(this, clientNew);
                        }
                    }
                }).start();
            }
        });

        //Cancel adding
        Button buttonCancel = findViewById(R.id.dialogButtonCancel);
        // Finishes without setResult, so the caller receives the default cancelled result.
        buttonCancel.setOnClickListener(v -> finish());

        // The picker writes the chosen date into birthdayTextView with the same format the OK
        // handler parses.
        birthdayTextView.setOnClickListener(arg0 -> {
            NataDatePickerFragment nataDatePickerFragment = new NataDatePickerFragment();
            FragmentManager fm = getFragmentManager();
            SimpleDateFormat sdf = NataGeneralParams.getSimpleDateFormat(activity);
            nataDatePickerFragment.setTextView(birthdayTextView, sdf);
            nataDatePickerFragment.show(fm, getString(R.string.clients_edit_choose_birthday_date));
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the contact link and the birthday text are stored here; this is what onCreate reads
        // back.
        savedInstanceState.putInt("selectedContactID", this.selectedContactID);
        savedInstanceState.putString("birthdayTextView", this.birthdayTextView.getText().toString());
    }

    /**
     * Reuses the launching intent as the result intent, adds the result key and the client, then
     * closes the screen.
     */
    public void finish(int result, String resultIntentKey, Client client) {
        Intent returnIntent = this.getIntent();
        returnIntent.putExtra(INTENT_RESULT_KEY, resultIntentKey);
        returnIntent.putExtra(INTENT_RESULT_CLIENT_KEY, client);

        this.setResult(result, returnIntent);
        this.finish();
    }

    /**
     * Queries every phone row of the contact, logs each number with its type label, and keeps at
     * most two mobile and two non-mobile numbers. Candidates are tried in the order mobile1,
     * mobile2, other1, other2: the first valid one fills phone 1 and the next valid one that
     * differs from it fills phone 2. Example: mobile1 invalid, mobile2 "A", other1 "A", other2 "B"
     * gives phone 1 "A" and phone 2 "B". Both phone fields end up disabled even when no number is
     * valid.
     */
    private void contactReadPhone(Activity activity, ContentResolver contentResolver, long id) {
        StringBuilder stringBf = new StringBuilder();

        try (Cursor cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null)) {

            String phoneHome1 = null;
            String phoneHome2 = null;
            String phoneMobile1 = null;
            String phoneMobile2 = null;

            if (cursorPhone != null) {
                while (cursorPhone.moveToNext()) {
                    int phoneType = cursorPhone.getInt(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    String phoneStr = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    int phoneTypeRes = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType);

                    stringBf.append(" ");
                    stringBf.append(activity.getResources().getString(phoneTypeRes));
                    stringBf.append(": ");
                    stringBf.append(phoneStr);

                    // Every non-mobile type (home, work and the rest) shares the second pair of
                    // slots; a third number of either kind is dropped.
                    if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        if (phoneMobile1 == null) {
                            phoneMobile1 = phoneStr;
                        } else if (phoneMobile2 == null) {
                            phoneMobile2 = phoneStr;
                        }
                    } else {
                        if (phoneHome1 == null) {
                            phoneHome1 = phoneStr;
                        } else if (phoneHome2 == null) {
                            phoneHome2 = phoneStr;
                        }
                    }
                }
            } //cursorPhone!=null

            // First valid number goes to phone1, the next different one to phone2
            boolean success = true;
            for (String phone : new String[]{phoneMobile1, phoneMobile2, phoneHome1, phoneHome2}) {
                if (NataPhoneUtil.isValidPhoneNumber(phone)) {
                    // success is true until phone 1 has been filled.
                    if (success) {
                        success = false;
                        phone1EditText.setText(phone);
                    } else {
                        if (!phone1EditText.getText().toString().equals(phone)) {
                            phone2EditText.setText(phone);
                            break;
                        }
                    }
                }
            }
        }

        Log.i(TAG, stringBf.toString());

        phone1EditText.setEnabled(false);
        phone2EditText.setEnabled(false);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Log.i(TAG, "onActivityResult resultCode: " + resultCode + " (reqCode=" + reqCode + ")");
        // Only a successful contacts pick is handled; a cancelled pick leaves the form unchanged.
        if (reqCode == ClientsActivity.PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                updateFromActivityResult(this, data);
            }
        }
    }

    /**
     * Reads the first row of the picked URI. The whole display name goes into the first-name
     * field. The contact is linked and the fields are locked only when it has a phone number;
     * otherwise only the name is copied and selectedContactID keeps its value.
     */
    private void updateFromActivityResult(Activity activity, Intent data) {
        final ContentResolver cR = activity.getContentResolver();
        Cursor cursor = null;
        Uri uri = data.getData();
        if (uri == null) {
            Log.e(TAG, "uriContact is NULL !!!");
            return;
        }
        try {
            cursor = cR.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    String contact = name + "[, ] (ID: " + id + ")";

                    Log.i(TAG, contact);
                    firstNameEditText.setText(name);

                    int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone > 0) {
                        selectedContactID = id;
                        noteClientConnectedTextView.setVisibility(View.VISIBLE);

                        firstNameEditText.setEnabled(false);
                        lastNameEditText.setEnabled(false);

                        contactReadPhone(activity, cR, id);
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including exceptions from the column reads.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Closes without setting a result, like the Cancel button.
     */
    public void onBackClick(View view) {
        this.finish();
    }
}
