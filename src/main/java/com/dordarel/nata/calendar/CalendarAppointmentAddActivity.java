/*
 * Drives one screen that creates, edits or pastes a calendar entry of one of three kinds: a
 * treatments appointment for a client, an all-day note or a timed private entry. onCreate reads
 * the launch extras, loads any existing appointment and client through nataDB and fills the form.
 * It then turns PASTE and ADD_SELECTED into plain ADD, so that saving inserts a new row. The kind
 * held in appointmentType picks which save method onOKClick runs; each one reads the views,
 * validates them, adds or updates through nataDB, and the activity returns its result on the
 * launching intent. selectedClient, priceListItem, activeTreatmentGroupList and the treatments
 * adapter are shared state that the picker results, the add and remove buttons and the save paths
 * all read and change.
 */
package com.dordarel.nata.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.util.Strings;
import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clients.ClientsAddEditDialog;
import com.dordarel.nata.common.NataClickListenerAdapter;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataDatePickerFragment;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.common.NataTimePickerFragment;
import com.dordarel.nata.manualmessages.ManualMessageContent;
import com.dordarel.nata.manualmessages.ManualMessagesActivity;
import com.dordarel.nata.manualmessages.ManualMessagesAppointmentReminderHelper;
import com.dordarel.nata.manualmessages.ManualMessagesData;
import com.dordarel.nata.pricelist.PriceListItem;
import com.dordarel.nata.reminder.ReminderManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so the GET_ACCOUNTS request made at the end of onCreate
 * is routed back through onRequestPermissionsResult; both callbacks are empty.
 */
public class CalendarAppointmentAddActivity extends NataFragmentActivity implements EasyPermissions.PermissionCallbacks {
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String INTENT_SELECT_CLIENT              = "SelectClient";
    /**
     * Extra holding one price list item ID. It is read as input for ADD_SELECTED and as the result
     * of the item picker started with request code 4; 0 or an absent extra means no single item.
     */
    public static final String INTENT_SELECT_PRICE_LIST_ITEM     = "SelectPriceListItem";
    /**
     * Extra holding several item IDs joined by INTENT_SELECT_PRICE_LIST_ITEMS_SEPARATOR. It is
     * read only when no single item ID above 0 was given, and each ID that resolves becomes one
     * row in the treatments table.
     */
    public static final String INTENT_SELECT_PRICE_LIST_ITEMS    = "SelectPriceListItems";
    public static final String INTENT_SELECT_PRICE_LIST_ITEMS_SEPARATOR = ",";
    /**
     * Carries the Type as its integer value from Type.getVal, so a caller launching this screen
     * must put an int extra, not the enum.
     */
    public static final String INTENT_TYPE                       = "Type";

    // INPUT Parameters
    public static final String INTENT_APPOINTMENT_ID             = "AppointmentID";
    /**
     * Boolean flag: when true, the appointment named by INTENT_APPOINTMENT_ID is cancelled after
     * the pasted copy has saved, which turns a paste into a move.
     */
    public static final String INTENT_APPOINTMENT_ID_FROM_CAT    = "AppointmentIDFromCut";
    /**
     * Start time in epoch milliseconds for new or pasted appointments; for the adding modes a
     * missing or 0 value falls back to the current time.
     */
    public static final String INTENT_TIME_IN_MILLIS             = "TimeInMillis";
    public static final String INTENT_EDIT_MOVEMENT_ID           = "EditMovementID";

    // RESULT Parameters
    public static final String INTENT_RESULT_KEY                 = "RESULT";
    /**
     * Value stored under INTENT_RESULT_KEY after a successful save; the caller reads it from the
     * returned intent next to its own original extras.
     */
    public static final String INTENT_RESULT_UPDATED_VAL         = "RESULT_UPDATED";
    public static final String INTENT_RESULT_CANCELED_VAL        = "RESULT_CANCELED";
    public static final String INTENT_RESULT_DELETED_VAL         = "RESULT_DELETED";
    public static final String INTENT_RESULT_MOVED_TO_BALANCE_VAL = "RESULT_MOVED_TO_BALANCE";

    public static final int INTENT_REQUEST_ADD                   = 12;
    public static final int INTENT_REQUEST_UPDATE                = 13;
    public static final int INTENT_REQUEST_PASTE                 = 14;
    public static final int INTENT_REQUEST_MOVED_TO_BALANCE      = 15;

///////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "AppointmentAddActivity";

    /**
     * Launch mode of the screen. ADD starts empty, EDIT loads an existing appointment, PASTE
     * copies one to a new time, and ADD_SELECTED starts with a client and items chosen by the
     * caller; INTENT_TYPE carries the integer values.
     */
    public enum Type {
        ADD       (1),
        EDIT      (2),
        PASTE     (3),
        ADD_SELECTED(4),
        UNKNOWN (0);
        private int val;
        Type(int val) { this.val = val; }
        public int   getVal() { return val; }

        /**
         * Linear search over the constants. Any integer without a match yields UNKNOWN, and
         * because UNKNOWN itself is 0, the 0 that getIntExtra returns for a missing extra also
         * gives UNKNOWN; both parse(0) and parse(9) return it.
         */
        public static Type parse (int val) {
            for (Type t : values()) {
                if (t.val == val) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Kind of entry being edited. The three kind buttons switch it, onOKClick reads it to pick the
     * save method, and it starts as the treatments kind.
     */
    private AppointmentBase.Type appointmentType = AppointmentBase.Type.NATA;
    /**
     * Launch mode from the intent. onCreate later rewrites PASTE and ADD_SELECTED to ADD, and the
     * first successful treatments save rewrites ADD to EDIT.
     */
    private Type           type            = Type.UNKNOWN;
    /**
     * Appointment being updated; null while adding. For PASTE it holds a duplicate only long
     * enough to fill the form, and onCreate then clears it.
     */
    private AppointmentBase    editAppointment = null;

    /**
     * Client for a treatments appointment. saveAppointmentNata and onSMSClick require it, and
     * createTreatment requires it for items that belong to a group.
     */
    private Client         selectedClient  = null;
    /**
     * Item shown on the price list button but not yet added as a row. onTreatmentAddClick clears
     * it after adding it, and saveAppointmentNata uses it as the only treatment when the table is
     * empty.
     */
    private PriceListItem  priceListItem   = null;
    private String         currencySign;
    private Resources      resources;
    private String         minutes;
    private boolean        rtl = false;
    /**
     * ID of the source appointment to cancel after a successful save. It stays 0 unless the
     * from-cut flag was set, and only a value above 0 triggers the cancel.
     */
    private long           appointmentIDToDelete = 0;

    private NataRecyclerView treatmentsTableRecyclerView;
    private TreatmentsTableRecyclerViewAdapter treatmentsTableRecyclerViewAdapter;

    private Button     clientsButton;
    private Button     priceListItemButton;
    private ImageButton treatmentRemoveButton;
    private TextView   dateTextView;
    private TextView   allDayTextView;
    private TextView   privateTextView;
    private TextView   treatmentsTextView;
    private EditText   allDayTitleEditText;
    private EditText   allDayContentEditText;
    private ImageView  menuImageView;
    private EditText   commentsEditText;
    private EditText   privateTitleEditText;
    private EditText   privateContentEditText;
    private EditText   privateDurationEditText;
    private TextView   timeLabelTextView;
    private TextView   timeTextView;
    private TextView   totalTreatmentTextView;
    private CheckBox   enableNotificationCheckBox;
    private Button     saveButton;

    private ViewGroup  appointmentTypeTreatmentsLayout;
    private ViewGroup  appointmentTypeAllDayLayout;
    private ViewGroup  appointmentTypePrivateLayout;

    /**
     * Open treatment groups of selectedClient, reloaded each time a client is set; createTreatment
     * matches group items against this list by name before it starts a new group.
     */
    private List<TreatmentGroup> activeTreatmentGroupList = Lists.newArrayList();

///////////////////////////////////////////////////////////////////////////////////////////////////

    private static final Locale locale = Locale.getDefault();

    /**
     * Pattern of the time text. getStartTimeMillis appends it to the user's date pattern, so the
     * time text must keep this shape to parse.
     */
    private static final String  TIME_FORMAT_STR = "HH:mm";
    /**
     * Built once with the default locale when the class loads, and shared by every instance.
     */
    static  final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(TIME_FORMAT_STR, locale);

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android throws when a window feature is
        // requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar_appointment_add);

        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);


        resources = getResources();
        currencySign = NataGeneralParams.getCurrencySign(this, resources);
        rtl = NataGeneralParams.getInstance(this).isRTL();
        minutes = resources.getString(R.string.calendar_minutes);

        Intent intent = getIntent();
        // A missing extra yields UNKNOWN, which takes the non-adding branch below and gets the
        // paste title and the default notification setting.
        type = Type.parse(intent.getIntExtra(INTENT_TYPE, 0));

        appointmentTypeTreatmentsLayout = findViewById(R.id.calendar_appointment_type_treatments);
        appointmentTypeAllDayLayout     = findViewById(R.id.calendar_appointment_type_all_day);
        appointmentTypePrivateLayout    = findViewById(R.id.calendar_appointment_type_private);

        TextView   titleTextView        = findViewById(R.id.appointment_add_text_title);
        clientsButton                   = findViewById(R.id.clients_button);
        treatmentsTableRecyclerView     = findViewById(R.id.treatmentsTableRecyclerView);
        priceListItemButton             = findViewById(R.id.price_list_item_button);
        treatmentRemoveButton           = findViewById(R.id.button_treatment_remove);
        dateTextView                    = findViewById(R.id.text_date);
        timeLabelTextView               = findViewById(R.id.label_time);
        timeTextView                    = findViewById(R.id.text_time);
        TextView enableNotificationTextView = findViewById(R.id.enable_notification_label);
        enableNotificationCheckBox      = findViewById(R.id.enable_notification_check_box);
        totalTreatmentTextView          = findViewById(R.id.total_treatment);
        commentsEditText                = findViewById(R.id.comments_text);

        treatmentsTextView              = findViewById(R.id.appointment_type_treatments);
        allDayTextView                  = findViewById(R.id.appointment_type_all_day);
        privateTextView                 = findViewById(R.id.appointment_type_private);

        privateTitleEditText            = findViewById(R.id.calendar_appointment_type_private_title_text);
        privateContentEditText          = findViewById(R.id.calendar_appointment_type_private_content_text);
        privateDurationEditText         = findViewById(R.id.calendar_appointment_type_private_duration_text);

        allDayTitleEditText             = findViewById(R.id.calendar_appointment_type_all_day_title_text);
        allDayContentEditText           = findViewById(R.id.calendar_appointment_type_all_day_content_text);

        saveButton                      = findViewById(R.id.button_ok);
        menuImageView                   = findViewById(R.id.Menu);


        // True only for the two adding modes. The three kind buttons stay enabled only then, so an
        // edited or pasted entry keeps its kind.
        boolean editMode = (type == Type.ADD || type == Type.ADD_SELECTED);
        treatmentsTextView.setEnabled(editMode);
        allDayTextView.setEnabled(editMode);
        privateTextView.setEnabled(editMode);

        // Rows for the treatments table: filled from the intent for ADD_SELECTED or from the
        // loaded appointment, and left empty otherwise.
        List<Treatment> treatments = Lists.newArrayList();

        String titleStr;
        long timeInMillis;
        String timeStr;
        if (editMode) {
            titleStr = resources.getString(R.string.calendar_appointment_add_title_add);
            titleTextView.setText("");

            // A missing or 0 start time falls back to now, and this value also fills the date
            // line.
            timeInMillis = intent.getLongExtra(INTENT_TIME_IN_MILLIS, 0);
            if (timeInMillis == 0) {
                timeInMillis = System.currentTimeMillis();
            }
            timeStr = TIME_FORMAT.format(timeInMillis);

            if (type == Type.ADD_SELECTED) {
                // INTENT_SELECT_CLIENT carries the caller's client ID here. If no client is found,
                // the button keeps its layout text and no groups are loaded.
                long clientID = intent.getLongExtra(INTENT_SELECT_CLIENT, 0);
                selectedClient = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
                if (selectedClient != null) {
                    setClientButtonText(selectedClient);
                    activeTreatmentGroupList = nataDB.treatmentGroupGetActiveListByClientID(selectedClient.getID());
                }

                // A single item ID above 0 wins and goes on the price button to be added later.
                // Otherwise the comma list is parsed: "5,9" adds two rows, a token such as " 9"
                // with a space fails Long.parseLong and is logged and skipped, and an ID with no
                // item is dropped without a log.
                long priceListItemID = intent.getLongExtra(INTENT_SELECT_PRICE_LIST_ITEM, 0);
                if (priceListItemID > 0) {
                    priceListItem = nataDB.priceListGetItemByID(priceListItemID);
                    if (priceListItem != null) {
                        setPriceListItemButtonText(priceListItem);
                    }
                } else {
                    String itemsString = intent.getStringExtra(INTENT_SELECT_PRICE_LIST_ITEMS);
                    if (itemsString != null) {
                        String[] items = itemsString.split(INTENT_SELECT_PRICE_LIST_ITEMS_SEPARATOR);
                        for (String itemID : items) {
                            try {
                                PriceListItem item = nataDB.priceListGetItemByID(Long.parseLong(itemID));
                                if (item != null) {
                                    treatments.add(new Treatment(item));
                                }
                            } catch (NumberFormatException nfe) {
                                Log.e(TAG, ": ", nfe);
                            }
                        }
                    } else {
                        priceListItemButton.setText("");
                    }
                }
            } else {
                selectedClient = null;
                clientsButton.setText("");
            }

            // New entries start with the notification box set from the user's default preference.
            boolean enableNotification = NataGeneralParams.getInstance(this).isNotificationDefaultChecked();
            enableNotificationCheckBox.setChecked(enableNotification);
            commentsEditText.setText("");

            privateTitleEditText.setText("");
            privateContentEditText.setText("");
            privateDurationEditText.setText("");

            allDayTitleEditText.setText("");
            allDayContentEditText.setText("");

        } else {
            // EDIT takes the loaded appointment's own notification setting once the appointment is
            // loaded below; every other non-adding mode starts from the default preference.
            if (type == Type.EDIT) {
                titleStr = resources.getString(R.string.calendar_appointment_add_title_edit);
            } else {
                titleStr = resources.getString(R.string.calendar_appointment_add_title_paste);

                boolean enableNotification = NataGeneralParams.getInstance(this).isNotificationDefaultChecked();
                enableNotificationCheckBox.setChecked(enableNotification);
            }

            long appointmentID = intent.getLongExtra(INTENT_APPOINTMENT_ID, 0);
            // For a paste that comes from a cut, the source ID is kept so that onOKClick cancels
            // the source only after the copy has saved.
            if (intent.getBooleanExtra(INTENT_APPOINTMENT_ID_FROM_CAT, false)) {
                appointmentIDToDelete = appointmentID;
            }

            // A null result, meaning no appointment has this ID, takes the else branch below.
            editAppointment = nataDB.appointmentGetByID(appointmentID);
            if (editAppointment != null) {
                if (type == Type.EDIT) {
                    timeInMillis = editAppointment.getStartTimeMillis();
                    boolean enableNotification = editAppointment.isEnableNotification();
                    enableNotificationCheckBox.setChecked(enableNotification);
                } else {
                    // PASTE works on a duplicate, so the source object is left unchanged, and
                    // moves it to the target start from INTENT_TIME_IN_MILLIS; unlike the adding
                    // path, there is no fallback to the current time here when the extra is 0.
                    editAppointment = editAppointment.duplicate();
                    timeInMillis = intent.getLongExtra(INTENT_TIME_IN_MILLIS, 0);
                    editAppointment.setStartTimeMillis(timeInMillis);
                }
                timeStr = TIME_FORMAT.format(timeInMillis);

                appointmentType = editAppointment.getType();
                // Fills the form for the loaded kind. The external kinds also disable the save
                // button and the text inputs, and onOKClick has no save path for them.
                // EXTERNAL_GENERAL falls through into NATA_GENERAL and shares its field filling.
                switch (appointmentType) {
                    case NATA_ALL_DAY:
                        allDayTitleEditText.setText(((AppointmentAllDay)editAppointment).getTitle());
                        allDayContentEditText.setText(((AppointmentAllDay)editAppointment).getDescription());
                        break;
                    case EXTERNAL_ALL_DAY:
                        disableControls();
                        allDayTitleEditText.setText(((AppointmentAllDay)editAppointment).getTitle());
                        allDayContentEditText.setText(((AppointmentAllDay)editAppointment).getDescription());
                        break;
                    case EXTERNAL_GENERAL:
                        disableControls();
                    case NATA_GENERAL:
                        privateTitleEditText.setText(((AppointmentGeneral)editAppointment).getTitle());
                        privateContentEditText.setText(((AppointmentGeneral)editAppointment).getDescription());
                        // This text is the integer that saveAppointmentGeneral later reads back
                        // through Integer.parseInt.
                        privateDurationEditText.setText(String.valueOf(editAppointment.getDurationReal()));
                        break;
                    default:
                    // default is placed before NATA, so any other kind also runs this branch; the
                    // isNataAppointment check guards the casts to Appointment.
                    case NATA:
                        if (Appointment.isNataAppointment(editAppointment)) {
                            commentsEditText.setText(((Appointment) editAppointment).getComments());

                            long clientID = ((Appointment) editAppointment).getClientID();
                            selectedClient = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
                            // When the client record cannot be loaded, the button still shows the
                            // name stored on the appointment. selectedClient stays null, though,
                            // so a later save or SMS stops at the no-client check until a client
                            // is picked.
                            if (selectedClient == null) {
                                clientsButton.setText(((Appointment) editAppointment).getClientName());
                            } else {
                                setClientButtonText(selectedClient);
                                activeTreatmentGroupList = nataDB.treatmentGroupGetActiveListByClientID(selectedClient.getID());
                            }
                            // The table starts with the appointment's stored treatments.
                            treatments = ((Appointment) editAppointment).getTreatments();
                        }
                        break;
                }
            } else {
                // No appointment was found. The date shows today while the time text is a fixed
                // 08:00, so the date and time lines come from different sources.
                timeInMillis = System.currentTimeMillis();
                boolean enableNotification = NataGeneralParams.getInstance(this).isNotificationDefaultChecked();
                enableNotificationCheckBox.setChecked(enableNotification);
                timeStr = "08:00";
            }
        }

        // The checkbox is hidden when notifications are off globally, yet every save method still
        // reads its checked state and stores it.
        if (NataGeneralParams.getInstance(this).isNotificationEnable()) {
            enableNotificationCheckBox.setVisibility(View.VISIBLE);
            enableNotificationTextView.setVisibility(View.VISIBLE);
        } else {
            enableNotificationCheckBox.setVisibility(View.GONE);
            enableNotificationTextView.setVisibility(View.GONE);
        }

        // Must run after the views are bound above, because selectAppointmentTypeView returns
        // early while treatmentsTextView is null.
        selectAppointmentTypeView(appointmentType);

        titleTextView.setText(titleStr);
        dateTextView.setText(NataGeneralParams.formatDate(this, new Date(timeInMillis)));
        timeTextView.setText(timeStr);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // The adapter works directly on this list, so adding and removing rows change it in place;
        // saveAppointmentNata later copies the rows into a new list.
        treatmentsTableRecyclerViewAdapter = new TreatmentsTableRecyclerViewAdapter(this, treatments);
        treatmentsTableRecyclerView.setLayoutManager(mLayoutManager);
        treatmentsTableRecyclerView.setAdapter(treatmentsTableRecyclerViewAdapter);
        treatmentsTableRecyclerView.setAutoUnSelect(true);
        treatmentsTableRecyclerView.setNestedScrollingEnabled(false);
        // A row click enables the remove button and onUnSelect disables it again, so the button
        // follows the table's selection.
        treatmentsTableRecyclerView.setNataClickListener(new NataClickListenerAdapter() {
            @Override
            public boolean onItemClick(int position, View v) {
                treatmentRemoveButton.setEnabled(true);
                return false;
            }
            @Override
            public void onUnSelect() {
                treatmentRemoveButton.setEnabled(false);
            }
        });
        treatmentRemoveButton.setEnabled(false);
        // The initial total is computed only after the adapter is set, because
        // updateTotalTreatment reads its rows.
        updateTotalTreatment();

        // Runs before type is rewritten below, so an item preselected through ADD_SELECTED stays
        // on the button; in every other mode the button starts blank.
        if (type != Type.ADD_SELECTED) {
            priceListItemButton.setText("");
        }

        dateTextView.requestFocus();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Asks for GET_ACCOUNTS with request code 22 when it is missing. The result comes back
        // through onRequestPermissionsResult, and both EasyPermissions callbacks ignore it, so
        // nothing in this class depends on the outcome.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.activity_calendar_sync_need_access_message),
                    22, Manifest.permission.GET_ACCOUNTS);
        }

        // Must stay last in onCreate, because the checks above still need the original mode, for
        // example the ADD_SELECTED test for the price button.
        if (type == Type.PASTE || type == Type.ADD_SELECTED) {
            // Change to Add state, so next onOKClick will CREATE a new appointment
            editAppointment = null;
            type = Type.ADD;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the form content under string keys that onRestoreInstanceState reads back by the
        // same names. The mode, the appointment being edited and the cut source are not saved,
        // because onCreate rebuilds them from the unchanged launch intent before the restore runs.
        super.onSaveInstanceState(outState);

        List<Treatment> treatmentList = treatmentsTableRecyclerViewAdapter.getTreatmentList();

        outState.putInt("AppointmentType", appointmentType.getVal());
        outState.putString("Time", timeTextView.getText().toString());
        outState.putString("Date", dateTextView.getText().toString());

        // Client and item are saved by ID, not as objects. An absent key reads back as 0, which
        // the restore treats as nothing selected.
        if (selectedClient != null) {
            outState.putLong("ClientID", selectedClient.getID());
        }
        if (priceListItem != null) {
            outState.putLong("PriceListItemID", priceListItem.getID());
        }
        // The cast throws ClassCastException if the adapter's list type does not implement
        // Serializable.
        outState.putSerializable("TreatmentList", (Serializable) treatmentList);
        outState.putString("Comments", commentsEditText.getText().toString());

        outState.putString("PrivateTitle", privateTitleEditText.getText().toString());
        outState.putString("PrivateContent", privateContentEditText.getText().toString());
        outState.putString("PrivateDuration", privateDurationEditText.getText().toString());

        outState.putString("AllDayTitle", allDayTitleEditText.getText().toString());
        outState.putString("AllDayContent", allDayContentEditText.getText().toString());
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRestoreInstanceState(Bundle inState) {

        int appointmentTypeInt = inState.getInt("AppointmentType");
        String time    = inState.getString("Time");
        String date    = inState.getString("Date");
        long clientID  = inState.getLong("ClientID", 0);
        long priceListItemID = inState.getLong("PriceListItemID", 0);
        Serializable listSerializable = inState.getSerializable("TreatmentList");
        String comments = inState.getString("Comments");

        String privateTitle   = inState.getString("PrivateTitle");
        String privateContent = inState.getString("PrivateContent");
        String privateDuration = inState.getString("PrivateDuration");

        String allDayTitle    = inState.getString("AllDayTitle");
        String allDayContent  = inState.getString("AllDayContent");



        // Runs after onCreate has filled the form from the intent, so every value read here
        // overrides that initial state.
        appointmentType = AppointmentBase.Type.parse(appointmentTypeInt);
        selectAppointmentTypeView(appointmentType);
        timeTextView.setText(time);
        dateTextView.setText(date);

        // Reloads the client and its open groups by ID, as picking a client does; if the client is
        // no longer found, the state set by onCreate stays.
        if (clientID > 0) {
            selectedClient = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
            if (selectedClient != null) {
                setClientButtonText(selectedClient);
                activeTreatmentGroupList = nataDB.treatmentGroupGetActiveListByClientID(selectedClient.getID());
            }
        }

        if (priceListItemID > 0) {
            priceListItem = nataDB.priceListGetItemByID(priceListItemID);
            if (priceListItem != null) {
                setPriceListItemButtonText(priceListItem);
            }
        }

        // Rebuilds a typed list element by element. A missing key gives null, which fails the
        // instanceof check and keeps the rows that onCreate loaded.
        if (listSerializable instanceof List<?>) {
            List<?> objectList = (List<?>) listSerializable;
            List<Treatment> treatmentList = Lists.newArrayList();
            for (Object object : objectList) {
                // Each element is cast to Treatment, so a list holding another type throws here.
                Treatment treatment = (Treatment) object;
                treatmentList.add(treatment);
            }

            treatmentsTableRecyclerViewAdapter.setTreatmentList(treatmentList);
            updateTotalTreatment();
        }

        commentsEditText.setText(comments);

        privateTitleEditText.setText(privateTitle);
        privateContentEditText.setText(privateContent);
        privateDurationEditText.setText(privateDuration);

        allDayTitleEditText.setText(allDayTitle);
        allDayContentEditText.setText(allDayContent);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onMenuClick(View view) {

        // Builds the popup anew on each click from popup_menu_add_appointment, with icons forced
        // visible; the two items call onDeleteClick and onSMSClick with the clicked view.
        MenuBuilder menuBuilder =new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.popup_menu_add_appointment, menuBuilder);
        MenuPopupHelper optionsMenu = new MenuPopupHelper(this, menuBuilder, view);
        optionsMenu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Handle item selection
                int itemId = item.getItemId();
                if (itemId == R.id.menu_delete) {
                    onDeleteClick(view);
                    return true;
                } else if (itemId == R.id.menu_sms) {
                    onSMSClick(view);
                    return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        MenuItem deleteMenuItem = menuBuilder.findItem(R.id.menu_delete);
        MenuItem smsMenuItem    = menuBuilder.findItem(R.id.menu_sms);

        // Delete is hidden while adding, because no stored appointment exists yet. SMS is offered
        // only for the treatments kind, the one that saveAppointmentNata handles.
        if (type == Type.ADD) {
            deleteMenuItem.setVisible(false);
        }

        if (appointmentType != AppointmentBase.Type.NATA) {
            smsMenuItem.setVisible(false);
        }

        optionsMenu.show();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void disableControls() {
        // Makes an external appointment read-only by disabling the save button, the date and time
        // views, the client button and all text inputs. The kind buttons were already disabled in
        // onCreate for the non-adding modes.
        saveButton.setEnabled(false);
        dateTextView.setEnabled(false);
        timeTextView.setEnabled(false);
        clientsButton.setEnabled(false);
        commentsEditText.setEnabled(false);
        privateTitleEditText.setEnabled(false);
        privateContentEditText.setEnabled(false);
        privateDurationEditText.setEnabled(false);
        allDayTitleEditText.setEnabled(false);
        allDayContentEditText.setEnabled(false);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void selectAppointmentTypeView(AppointmentBase.Type type) {

        // Guard for calls made before onCreate has bound the views.
        if (this.treatmentsTextView == null) {
            return;
        }

        // Highlights one of the three kind buttons, shows the matching form section and hides the
        // other two.
        int colorNotSelected = NataScreenUtils.getColorFromResID(this, R.color.calendar_type_button_color_not_selected);

        int colorSelectedTreatments = NataScreenUtils.getColorFromResID(this, R.color.calendar_type_button_color_selected_treatment);
        int colorSelectedAllDay     = NataScreenUtils.getColorFromResID(this, R.color.calendar_type_button_color_selected_all_day);
        int colorSelectedPrivate    = NataScreenUtils.getColorFromResID(this, R.color.calendar_type_button_color_selected_private);

        switch (type) {
            case NATA_GENERAL:
            case EXTERNAL_GENERAL:
                this.privateTextView.setBackgroundResource(R.drawable.calendar_type_button_background_selected_private);
                this.privateTextView.setTextColor(colorSelectedPrivate);
                this.treatmentsTextView.setBackgroundResource(R.drawable.calendar_type_button_background_not_selected);
                this.treatmentsTextView.setTextColor(colorNotSelected);
                this.allDayTextView.setBackgroundResource(R.drawable.calendar_type_button_background_not_selected);
                this.allDayTextView.setTextColor(colorNotSelected);

                this.timeLabelTextView.setVisibility(View.VISIBLE);
                this.timeTextView.setVisibility(View.VISIBLE);

                this.appointmentTypeTreatmentsLayout.setVisibility(View.GONE);
                this.appointmentTypeAllDayLayout.setVisibility(View.GONE);
                this.appointmentTypePrivateLayout.setVisibility(View.VISIBLE);

                // While adding, both menu items would be hidden for this kind: delete because of
                // the ADD mode, SMS because the kind is not treatments. The whole icon is
                // therefore hidden, and only the treatments branch shows it again.
                if (this.type == Type.ADD) {
                    this.menuImageView.setVisibility(View.INVISIBLE);
                }

                break;
            case NATA_ALL_DAY:
            case EXTERNAL_ALL_DAY:
                this.allDayTextView.setBackgroundResource(R.drawable.calendar_type_button_background_selected_all_day);
                this.allDayTextView.setTextColor(colorSelectedAllDay);

                this.treatmentsTextView.setBackgroundResource(R.drawable.calendar_type_button_background_not_selected);
                this.treatmentsTextView.setTextColor(colorNotSelected);
                this.privateTextView.setBackgroundResource(R.drawable.calendar_type_button_background_not_selected);
                this.privateTextView.setTextColor(colorNotSelected);

                // All-day entries start at 00:00 in getStartTimeMillis, so the time row is hidden
                // but keeps its space, since INVISIBLE is used rather than GONE.
                this.timeLabelTextView.setVisibility(View.INVISIBLE);
                this.timeTextView.setVisibility(View.INVISIBLE);

                this.appointmentTypeTreatmentsLayout.setVisibility(View.GONE);
                this.appointmentTypeAllDayLayout.setVisibility(View.VISIBLE);
                this.appointmentTypePrivateLayout.setVisibility(View.GONE);

                if (this.type == Type.ADD) {
                    this.menuImageView.setVisibility(View.INVISIBLE);
                }

                break;
            case NATA:
            default:
                this.treatmentsTextView.setBackgroundResource(R.drawable.calendar_type_button_background_selected_treatment);
                this.treatmentsTextView.setTextColor(colorSelectedTreatments);
                this.allDayTextView.setBackgroundResource(R.drawable.calendar_type_button_background_not_selected);
                this.allDayTextView.setTextColor(colorNotSelected);
                this.privateTextView.setBackgroundResource(R.drawable.calendar_type_button_background_not_selected);
                this.privateTextView.setTextColor(colorNotSelected);

                this.timeLabelTextView.setVisibility(View.VISIBLE);
                this.timeTextView.setVisibility(View.VISIBLE);

                this.appointmentTypeTreatmentsLayout.setVisibility(View.VISIBLE);
                this.appointmentTypeAllDayLayout.setVisibility(View.GONE);
                this.appointmentTypePrivateLayout.setVisibility(View.GONE);

                this.menuImageView.setVisibility(View.VISIBLE);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onTypeTreatmentsClick(View view) {
        // The kind buttons change only appointmentType and the visible section. Values typed into
        // the hidden sections are kept, and onOKClick saves only the kind selected at that moment.
        appointmentType = AppointmentBase.Type.NATA;
        selectAppointmentTypeView(appointmentType);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onTypeAllDayClick(View view) {
        appointmentType = AppointmentBase.Type.NATA_ALL_DAY;
        selectAppointmentTypeView(appointmentType);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onTypePrivateClick(View view) {
        appointmentType = AppointmentBase.Type.NATA_GENERAL;
        selectAppointmentTypeView(appointmentType);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to EasyPermissions, which reports back to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onTimeClick(View view) {
        // The picker is given timeTextView, and on save getStartTimeMillis parses that view's text
        // with the HH:mm pattern.
        NataTimePickerFragment newFragment = new NataTimePickerFragment();
        newFragment.setTextView(timeTextView);
        newFragment.show(this.getFragmentManager(), resources.getString(R.string.calendar_appointment_add_start_time));
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onDateClick(View view) {
        // The picker is given dateTextView and the user's date format; on save that text is parsed
        // with the pattern from NataGeneralParams.getDateFormat().
        NataDatePickerFragment newFragment = new NataDatePickerFragment();
        newFragment.setTextView(dateTextView, NataGeneralParams.getSimpleDateFormat(this));
        newFragment.show(this.getFragmentManager(), resources.getString(R.string.calendar_appointment_add_start_date));
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onNewClientClick(View view) {
        // The client dialog receives the string "Add" under INTENT_TYPE, unlike the integer this
        // activity reads; its result returns to onActivityResult under
        // ClientsAddEditDialog.INTENT_REQUEST_ADD.
        Intent intent = new Intent(this, ClientsAddEditDialog.class);
        intent.putExtra(INTENT_TYPE, "Add");
        startActivityForResult(intent, ClientsAddEditDialog.INTENT_REQUEST_ADD);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    // call Select Client Activity
    public void onSelectClientClick(View  v) {
        // Request code 3 is matched by the first case in onActivityResult, which reads the chosen
        // ID from INTENT_SELECT_CLIENT.
        Intent intent = new Intent(this, CalendarClientSelectActivity.class);
        startActivityForResult(intent, 3);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onSelectPriceListClick(View  v) {
        // Request code 4 is matched in onActivityResult, which reads the chosen ID from
        // INTENT_SELECT_PRICE_LIST_ITEM.
        Intent intent = new Intent(this, CalendarPriceListItemSelectActivity.class);
        startActivityForResult(intent, 4);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    // Results of the client select, price list item select and new client activities
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than OK, such as backing out of a picker, is logged and leaves the
        // current client and item unchanged.
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");
            return;
        }

        long id;

        switch (requestCode) {
            case 3:

                id = intent.getLongExtra(INTENT_SELECT_CLIENT, 0);
                Log.d(TAG, "clientID: " + id);

                // Picking a client reloads its open treatment groups, which createTreatment needs
                // for group items. If the ID is not found, selectedClient becomes null while the
                // button keeps its old text.
                selectedClient = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), id);
                if (selectedClient != null) {
                    activeTreatmentGroupList = nataDB.treatmentGroupGetActiveListByClientID(selectedClient.getID());
                    setClientButtonText(selectedClient);
                }

                break;
            case 4:

                id = intent.getLongExtra(INTENT_SELECT_PRICE_LIST_ITEM, 0);
                Log.d(TAG, "Price List Item ID: " + id);

                // The picked item only fills the price button; it becomes a row when
                // onTreatmentAddClick runs or, if the table is empty, at save.
                priceListItem = nataDB.priceListGetItemByID(id);
                setPriceListItemButtonText(priceListItem);

                break;
            case ClientsAddEditDialog.INTENT_REQUEST_ADD:

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The new client comes back as a serialized object under RESULT_CLIENT and is
                    // inserted through nataDB.clientsAdd here, before its ID is used to look up
                    // groups.
                    Serializable client = extras.getSerializable("RESULT_CLIENT");
                    if (client instanceof Client) {
                        selectedClient = (Client) client;

                        nataDB.clientsAdd(this, selectedClient);
                        setClientButtonText(selectedClient);
                        activeTreatmentGroupList = nataDB.treatmentGroupGetActiveListByClientID(selectedClient.getID());
                    }
                }

                break;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPriceListItemButtonText(PriceListItem priceListItem) {
        // Delegates with this screen's currency sign, text direction and minutes label.
        setPriceListItemButtonText(priceListItemButton, priceListItem, currencySign, rtl, minutes);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void setPriceListItemButtonText(Button button, PriceListItem priceListItem, String currencySign, boolean rtl, String minutes) {

        // Builds one line of bold HTML segments: item name, duration, the minutes label, then
        // price, each preceded by a mark from NataComponent.getRTLMark. Only the name mark and the
        // mark before the minutes label follow the rtl flag; the others always use false. The item
        // name is HTML-escaped first. A price of exactly 0 prints as an empty segment, so a free
        // 30-minute item shows only its name, 30 and the label.
        StringBuilder sb = new StringBuilder();
        String  name     = priceListItem.getFullItemName(": ");
        String  duration = String.valueOf(priceListItem.getDuration());
        String  price =  priceListItem.getPrice() == 0.0F ? "" : priceListItem.getPriceFormattedString(currencySign);

        String rtl_nameStart     = NataComponent.getRTLMark(rtl);
        String rtl_priceStart    = NataComponent.getRTLMark(false);
        String rtl_durationStart = NataComponent.getRTLMark(false);
        String rtl_durationEnd   = NataComponent.getRTLMark(rtl);
        String rtl_priceEnd      = NataComponent.getRTLMark(false);

        button.setText(NataScreenUtils.fromHtml(sb.append("<b>")
                .append(rtl_nameStart).append(TextUtils.htmlEncode(name))
                .append("</b>  <b>")
                .append(rtl_durationStart).append(duration)
                .append("</b> <b>")
                .append(rtl_durationEnd).append(minutes)
                .append("</b>  <b>")
                .append(rtl_priceStart).append(price)
                .append("</b>  <b>")
                .append(rtl_priceEnd).append("</b> ")));
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void setClientButtonText(Client client) {
        setClientButtonText(this.clientsButton, client, rtl);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void setClientButtonText(Button button, Client client, boolean rtl) {
        // Same layout for a client: the bold full name after the rtl-dependent mark, then the bold
        // phone after the mark for false. It is static and takes the button and flag as
        // parameters, so it needs no instance state.
        StringBuilder sb = new StringBuilder();
        String name = client.getFullName();
        String phone = client.getPhone();

        String rtl_nameStart  = NataComponent.getRTLMark(rtl);
        String rtl_phoneStart = NataComponent.getRTLMark(false);

        button.setText(NataScreenUtils.fromHtml(sb.append("<b>")
                .append(rtl_nameStart).append(name)
                .append("</b>  <b>")
                .append(rtl_phoneStart).append(phone)
                .append("</b> ")));
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onTreatmentAddClick(View view) {
        // Needs an item on the price button; without one the click only logs.
        if (priceListItem == null) {
            Log.w(TAG, "No Item Selected");
            return;
        }
        // createTreatment returns null when a group item is chosen without a client, and the item
        // then stays on the button so it can be added after a client is picked.
        Treatment treatment = createTreatment();
        if (treatment == null) {
            return;
        }
        treatmentsTableRecyclerViewAdapter.addTreatment(treatment);
        updateTotalTreatment();

        // Clears the selection so that the next click cannot add the same item twice.
        priceListItem = null;
        priceListItemButton.setText("");
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private Treatment createTreatment() {
        // Wraps priceListItem in a Treatment; both callers check first that priceListItem is
        // non-null. An item with a parent group must be tied to a TreatmentGroup of the selected
        // client: the first open group whose name equals the parent's item name is reused,
        // otherwise a new group is built from the client and the parent.
        Treatment treatment = new Treatment(priceListItem);
        PriceListItem priceGroup = priceListItem.getParentGroup();
        if (priceGroup != null) {
            if (selectedClient != null) {
                String groupName = priceGroup.getItemName();

                TreatmentGroup treatmentGroup = null;
                if (activeTreatmentGroupList != null) {
                    for (TreatmentGroup tg : activeTreatmentGroupList) {
                        // Exact, case-sensitive match through String.equals.
                        if (tg.getName().equals(groupName)) {
                            treatmentGroup = tg;
                            break;
                        }
                    }
                }

                if (treatmentGroup == null) {
                    // The client's active groups are loaded when the client is selected,
                    // so a group that is not among them is a new one.
                    treatmentGroup = new TreatmentGroup(selectedClient, priceGroup);
                }

                treatment.setTreatmentGroup(treatmentGroup);
            } else {
                // A group item without a client is refused with a log entry and no toast, so a
                // save that reaches this case returns null without any message to the user.
                Log.w(TAG, "Client should be Selected when selecting a Price List Group");
                return null;
            }
        }

        return treatment;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateTotalTreatment() {
        // Sums duration and price over all table rows and skips null rows. For example, rows of 30
        // min at 50 and 15 min at 20 give the total price label with ": 70.0" and the currency
        // sign, then the total duration label with ": 45" and the minutes label. The float uses
        // Java's default formatting, so whole prices show ".0".
        Treatment treatment;
        int duration = 0;
        float price = 0.0F;
        for (int i = 0; i < treatmentsTableRecyclerViewAdapter.getItemCount(); i++) {
            treatment = treatmentsTableRecyclerViewAdapter.getTreatment(i);
            if (treatment == null) {
                Log.w(TAG, "Treatment at " + i + " is NULL");
                continue;
            }
            duration = duration + treatment.getDuration();
            price = price + treatment.getPrice();
        }

        // A zero price total shows the no-treatment text even when rows with a duration exist, for
        // example when only free items were added.
        if (price == 0.0F) {
            totalTreatmentTextView.setText(resources.getString(R.string.calendar_appointment_add_no_treatment));
        } else {
            String priceTxt = resources.getString(R.string.calendar_appointment_add_total_price) + ": " + price;
            String durationTxt = resources.getString(R.string.calendar_appointment_add_total_duration) + ": " + duration;

            String txt = priceTxt + currencySign +
                    ", " + durationTxt + " " + minutes;

            totalTreatmentTextView.setText(txt);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onTreatmentRemoveClick(View  view) {
        // With no row selected, removeSelected does nothing; this count check only skips that call
        // when the table is empty.
        if (treatmentsTableRecyclerViewAdapter.getItemCount() == 0) {
            Log.w(TAG, "No Items in the List");
            return;
        }

        treatmentsTableRecyclerViewAdapter.removeSelected();
        // Swapping in the same adapter with removeAndRecycleExistingViews set to true makes the
        // RecyclerView drop every row view and rebind it after the removal.
        treatmentsTableRecyclerView.swapAdapter(treatmentsTableRecyclerViewAdapter, true);
        updateTotalTreatment();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private long getStartTimeMillis(boolean allDay) {
        // Parses "date time" from the two text views with the user's date pattern plus " HH:mm",
        // in the default locale and time zone; all-day entries use "00:00", which is local
        // midnight. It returns 0 when parsing fails, and every caller treats 0 as no valid time
        // and stops the save.
        long startDateTimeInMillis = 0;
        String date = dateTextView.getText().toString();
        String time = (allDay ? "00:00" : timeTextView.getText().toString());
        String dateTime = date + " " + time;

        try {
            String dateFormatWithoutYear = NataGeneralParams.getInstance(this).getDateFormat().getFormat();
            SimpleDateFormat STARTTIME_FORMATTER = new SimpleDateFormat(dateFormatWithoutYear + " " + TIME_FORMAT_STR, locale);
            Date startDateTime = STARTTIME_FORMATTER.parse(dateTime);
            if (startDateTime != null) {
                startDateTimeInMillis = startDateTime.getTime();
            }
        } catch (ParseException pe) {
            Log.e(TAG, "Failed to Parse Date Time: "+ dateTime, pe);
        }
        return startDateTimeInMillis;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private AppointmentBase saveAppointmentNata() {
        // Saves a treatments appointment and returns it, or returns null when any check fails;
        // when editing, editAppointment must be a treatments appointment. The order is start time,
        // client, treatments, then the insert or update and its reminder. A first insert makes
        // this the EDIT screen for the new row, so a later OK or SMS updates that row instead of
        // inserting a second copy.
        if (type != Type.ADD && !Appointment.isNataAppointment(editAppointment)) {
            return null;
        }

        long startTimeInMillis = getStartTimeMillis(false);
        if (startTimeInMillis == 0) {
            Log.w(TAG, "startTimeInMillis == 0 !!!");
            return null;
        }

        if (selectedClient == null) {
            showToastLong(R.string.calendar_appointment_add_no_clients_selected);
            Log.w(TAG, "No Client Selected");
            return null;
        }

        // Used only for the debug log below.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss", locale);
        String txt = dateFormatter.format(new Date(startTimeInMillis));

        Log.d(TAG, "Start Date/Time: " + txt);
        Log.d(TAG, "Client:          " + selectedClient);

        List<Treatment> treatments = Lists.newArrayList();
        // Table rows take precedence. With an empty table, an item still on the price button is
        // saved as the single treatment, and a group item refused by createTreatment stops the
        // save.
        if (treatmentsTableRecyclerViewAdapter.getItemCount() > 0) {
            for (int i = 0; i < treatmentsTableRecyclerViewAdapter.getItemCount(); i++) {
                treatments.add(treatmentsTableRecyclerViewAdapter.getTreatment(i));
            }
        } else if (priceListItem != null) {
            Treatment treatment = createTreatment();
            if (treatment != null) {
                treatments.add(treatment);
            } else {
                return null;
            }
        }

        String  comments = commentsEditText.getText().toString();
        boolean enableNotification = enableNotificationCheckBox.isChecked();

        if (type == Type.ADD) {
            // The client's ID and full name are copied onto the appointment when it is created.
            Appointment appointment = new Appointment(startTimeInMillis, selectedClient.getID(), selectedClient.getFullName(), comments);
            appointment.addAllTreatments(treatments);
            appointment.setEnableNotification(enableNotification);
            // Checked after the treatments are added, so an empty table with no pending item is
            // refused with a toast and nothing is written.
            if (appointment.getTreatments().size() == 0) {
                showToastLong(R.string.calendar_appointment_add_no_treatments_selected);
                Log.w(TAG, "No Treatments Selected");
                return null;
            }

            // Only a successful insert switches the screen to EDIT and starts the asynchronous
            // reminder.
            if (nataDB.appointmentAdd(this, appointment)) {
                editAppointment = appointment;
                type = Type.EDIT;

                ReminderManager.addAppointmentReminderAsync(this, appointment);
            } else {
                return null;
            }

        } else {

            // The loaded appointment is changed before the write, so after a failed update the
            // in-memory object already holds the new values.
            editAppointment.setStartTimeMillis(startTimeInMillis);
            editAppointment.setEnableNotification(enableNotification);
            ((Appointment)editAppointment).setClientID(selectedClient.getID());
            ((Appointment)editAppointment).setClientName(selectedClient.getFullName());
            ((Appointment)editAppointment).setComments(comments);

            // The treatments list is passed to the update call separately from the appointment
            // object.
            if (nataDB.appointmentUpdate(this, editAppointment, treatments)) {

                ReminderManager.updateAppointmentReminderAsync(this, editAppointment);

            } else {
                return null;
            }
        }
        return editAppointment;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private AppointmentBase saveAppointmentAllDay() {
        // Saves an all-day entry at 00:00 on the date in the date text. A non-empty title is
        // required; the description may be empty.
        long timeInMillis = getStartTimeMillis(true);
        if (timeInMillis == 0) {
            Log.w(TAG, "timeInMillis == 0 !!!");
            return null;
        }

        String title = allDayTitleEditText.getText().toString();
        String description = allDayContentEditText.getText().toString();
        boolean enableNotification = enableNotificationCheckBox.isChecked();

        if (Strings.isNullOrEmpty(title)) {
            showToastLong(R.string.calendar_appointment_add_title_is_empty);
            Log.w(TAG, "Title is Null or Empty !!!");
            return null;
        }

        // Unlike the treatments path, a successful insert returns the new object without changing
        // type or editAppointment, and onOKClick then finishes the activity.
        if (type == Type.ADD) {

            AppointmentAllDay appointment = new AppointmentAllDay(timeInMillis, title, description);
            appointment.setEnableNotification(enableNotification);

            if (nataDB.appointmentAdd(this, appointment)) {
                return appointment;
            } else {
                return null;
            }

        } else {

            editAppointment.setStartTimeMillis(timeInMillis);
            editAppointment.setEnableNotification(enableNotification);
            ((AppointmentAllDay)editAppointment).setTitle(title);
            ((AppointmentAllDay)editAppointment).setDescription(description);

            // A failed update returns null, so onOKClick keeps the screen open.
            if (!nataDB.appointmentUpdate(this, editAppointment)) {
                return null;
            }
        }
        return editAppointment;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private AppointmentBase saveAppointmentGeneral() {
        // Saves a timed private entry. Title and duration are both required, and the duration must
        // parse as an int: "45" gives 45, while "45min" or a value beyond the int range is logged
        // and refused without a toast.
        long timeInMillis = getStartTimeMillis(false);
        if (timeInMillis == 0) {
            Log.w(TAG, "timeInMillis == 0 !!!");
            return null;
        }

        String title = privateTitleEditText.getText().toString();
        String description = privateContentEditText.getText().toString();
        String durationStr =  privateDurationEditText.getText().toString();
        boolean enableNotification = enableNotificationCheckBox.isChecked();

        if (Strings.isNullOrEmpty(title)) {
            showToastLong(R.string.calendar_appointment_add_title_is_empty);
            Log.w(TAG, "Title is Null or Empty !!!");
            return null;
        }

        // An empty duration gets its own toast, unlike an unparsable one.
        if (durationStr.isEmpty()) {
            showToastLong(R.string.calendar_appointment_add_duration_is_empty);
            Log.w(TAG, "Duration is Empty !!!");
            return null;
        }

        int duration;
        try {
            duration = Integer.parseInt(durationStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Failed to Parse Duration: " + durationStr, nfe);
            return null;
        }

        if (type == Type.ADD) {

            AppointmentGeneral appointment = new AppointmentGeneral(timeInMillis, title, description, duration);
            appointment.setEnableNotification(enableNotification);

            if (nataDB.appointmentAdd(this, appointment)) {
                return appointment;
            } else {
                return null;
            }

        } else {

            editAppointment.setStartTimeMillis(timeInMillis);
            editAppointment.setEnableNotification(enableNotification);
            ((AppointmentGeneral)editAppointment).setTitle(title);
            ((AppointmentGeneral)editAppointment).setDescription(description);
            editAppointment.setDuration(duration);

            if (!nataDB.appointmentUpdate(this, editAppointment)) {
                return null;
            }
        }
        return editAppointment;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onOKClick(View  view) {
        // Dispatches on the selected kind; the external kinds reach default, and nothing is saved.
        AppointmentBase appointment;

        switch (appointmentType) {
            case NATA:
                appointment = saveAppointmentNata();
                break;
            case NATA_ALL_DAY:
                appointment = saveAppointmentAllDay();
                break;
            case NATA_GENERAL:
                appointment = saveAppointmentGeneral();
                break;
            default:
                return;
        }

        if (appointment != null) {
            // For a paste from a cut, the source is cancelled only after the copy has saved, so a
            // failed save leaves the source in place.
            if (appointmentIDToDelete > 0) {
                AppointmentBase a = nataDB.appointmentGetByID(appointmentIDToDelete);
                if (a != null) {
                    nataDB.appointmentCancel(this, a, true);
                }
            }
            // finish only marks the activity to close, so the notification scheduling on the next
            // line still runs with this context.
            finish(Activity.RESULT_OK, INTENT_RESULT_UPDATED_VAL);
            AppointmentNotificationManager.getInstance().scheduleNotification(this, appointment);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onDeleteClick(View  view) {
        // Only a stored appointment can be deleted; null, which means adding, or an ID of -1
        // returns at once.
        if (this.editAppointment == null || this.editAppointment.getID() == -1) {
            return;
        }

        // One handler serves both buttons. Only the positive button acts, and a failed cancel
        // leaves the screen open.
        DialogInterface.OnClickListener handler =
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (nataDB.appointmentCancel(this, this.editAppointment, true)) {
                            finish(Activity.RESULT_OK, INTENT_RESULT_DELETED_VAL);
                        }
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.calendar_appointment_add_sure_delete);
        builder.setPositiveButton(R.string.yes, handler);
        builder.setNegativeButton(R.string.no, handler);
        builder.show();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onCancelClick(View  view) {
        // Returns RESULT_CANCELED with the cancelled marker, and nothing is written.
        finish(Activity.RESULT_CANCELED, INTENT_RESULT_CANCELED_VAL);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void finish(int resultCode, String result) {
        // Returns the launching intent itself, so the caller gets back its own extras plus
        // INTENT_RESULT_KEY.
        Intent intent = getIntent();
        intent.putExtra(INTENT_RESULT_KEY, result);

        setResult(resultCode, intent);
        super.finish();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public void onSMSClick(View view) {
        // The message needs a client; the confirmation text includes that client's full name.
        if (selectedClient == null) {
            showToastLong(R.string.clients_send_sms_no_clients_selected);
            Log.w(TAG, "No Client Selected");
            return;
        }

        DialogInterface.OnClickListener handler =
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        handleSendSMS();
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.calendar_appointment_add_sure_send_sms, selectedClient.getFullName()));
        builder.setPositiveButton(R.string.yes, handler);
        builder.setNegativeButton(R.string.no, handler);
        builder.show();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleSendSMS() {
        // Saves first so the message matches the current form; in ADD mode this inserts the
        // appointment and switches the screen to EDIT. It then requires a stored treatments
        // appointment whose start is still later than the current clock.
        AppointmentBase appointment = saveAppointmentNata();
        if (appointment == null) {
            return;
        }

        if (!Appointment.isNataAppointment(editAppointment)) {
            return;
        }

        if (this.editAppointment == null || this.editAppointment.getID() == -1) {
            return;
        }

        long timeNow = System.currentTimeMillis();

        // A start time in the past gets a toast, and no message is prepared.
        if ( this.editAppointment.getStartTimeMillis() < timeNow) {
            showToastLong(R.string.calendar_appointment_add_time_in_the_past);
            return;
        }

        sendSMS();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendSMS() {
        // Builds the reminder content for editAppointment and opens the manual messages screen
        // with that content wrapped under MESSAGE_LIST. A null content opens nothing, and this
        // activity is not finished in either case.
        ManualMessageContent messageContent = ManualMessagesAppointmentReminderHelper.appointmentToManualMessageContent(this, nataDB, editAppointment, false);
        if (messageContent != null) {

            String title = getString(R.string.manual_messages_sender_appointments_reminder_title);
            Intent intent = new Intent(this, ManualMessagesActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("MESSAGE_LIST", new ManualMessagesData(title, messageContent));
            intent.putExtras(extras);
            startActivity(intent);

        }

    }


///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////

    static class DataObjectHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one treatments row from layout_calendar_add_apointment_treatment_list_item: the
         * name, the duration with the minutes label, and the price.
         */
        TextView tvTreatment;
        TextView tvDuration;
        TextView tvPrice;

        DataObjectHolder(View itemView) {
            super(itemView);
            tvTreatment = itemView.findViewById(R.id.tvTreatment);
            tvDuration  = itemView.findViewById(R.id.tvDuration);
            tvPrice     = itemView.findViewById(R.id.tvPrice);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private class TreatmentsTableRecyclerViewAdapter extends NataRecyclerViewAdapter<DataObjectHolder> {

        /**
         * The list passed in, or the one set later; every change acts on this same list and calls
         * notifyDataSetChanged.
         */
        private List<Treatment>           treatmentList;

        TreatmentsTableRecyclerViewAdapter(Context context, List<Treatment> treatmentList) {
            super(context);
            this.treatmentList = treatmentList;
        }
        @Override
        public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_calendar_add_apointment_treatment_list_item, parent, false);
            return new DataObjectHolder(v);
        }
        @Override
        public void onBindViewHolder(DataObjectHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            Treatment treatment = treatmentList.get(position);
            // A null row is logged and left unbound, so a recycled view keeps its previous text.
            if (treatment == null) {
                Log.w(TAG, "Treatment at "+ position +  " is NULL");
                return;
            }

            String duration = treatment.getDuration() + " " + minutes;
            // A price of exactly 0 shows an empty cell rather than 0.0.
            String price    = treatment.getPrice() == 0.0F ? "" : treatment.getPrice() + currencySign + " ";

            holder.tvTreatment.setText(treatment.getFullItemName(": "));
            holder.tvDuration.setText(duration);
            holder.tvPrice.setText(price);
        }
        @Override
        public int getItemCount() {
            return treatmentList.size();
        }

        /**
         * Index -1 means no selection, and the range check makes the call do nothing then. After a
         * removal the selection is cleared and the outer remove button is disabled.
         */
        void removeSelected() {
            int selectedIndex = getSelectedPosition();
            if (treatmentList.size() > selectedIndex && selectedIndex > -1) {
                treatmentList.remove(selectedIndex);
                setUnselected();
                notifyDataSetChanged();
                treatmentRemoveButton.setEnabled(false);
            }
        }

        /**
         * Appends at the end and leaves the selection as it is.
         */
        void addTreatment(Treatment treatment) {
            treatmentList.add(treatment);
            notifyDataSetChanged();
        }

        Treatment getTreatment(int position) {
            return treatmentList.get(position);
        }
        /**
         * Replaces the backing list entirely; onRestoreInstanceState calls it.
         */
        void setTreatmentList(List<Treatment> treatmentList) {
            this.treatmentList = treatmentList;
            notifyDataSetChanged();
        }
        /**
         * Returns the backing list itself, which onSaveInstanceState stores in the bundle.
         */
        List<Treatment> getTreatmentList() {
            return this.treatmentList;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////

}
