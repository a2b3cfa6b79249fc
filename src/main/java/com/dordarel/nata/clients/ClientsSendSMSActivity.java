/*
 * Lets the user write one SMS text, tick clients in a list that can be narrowed by language, and
 * hand the chosen recipients to ManualMessagesActivity before closing. The tick state lives in the
 * adapter. These handlers and the adapter's row listener keep the select-all and unselect-all
 * boxes from both staying checked. The text and filter go to activity-private SharedPreferences in
 * onPause and come back in onResume, so the filter read there replaces any filter restored from
 * the Bundle in onCreate.
 */
package com.dordarel.nata.clients;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataDialog;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.manualmessages.ManualMessageContent;
import com.dordarel.nata.manualmessages.ManualMessagesActivity;
import com.dordarel.nata.manualmessages.ManualMessagesData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientsSendSMSActivity extends NataFragmentActivity {
    private static final String TAG = ClientsSendSMSActivity.class.getSimpleName();
    private static final String BUNDLE_SMS_TEXT_KEY = "SMS_TEXT";

    private ClientsSendSMSRecyclerViewAdapter clientsRecyclerViewAdapter;

    private CheckBox selectAllCheckBox;
    private CheckBox unSelectAllCheckBox;
    private Button filterButton;
    private EditText smsTextEditText;

    /**
     * Static, so one flag is shared by every instance of this activity; onSendSMS shows a toast
     * and returns without sending while it is true.
     */
    private static AtomicBoolean duringSendSMS = new AtomicBoolean(false);

    /**
     * Languages that clients actually have, loaded once in onCreate; it decides whether the filter
     * button shows and which languages the filter spinner offers.
     */
    private List<NataLanguage> usedLanguageList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_clients_send_sms_dialog);
        // Touching outside this dialog-styled activity must not finish it, because that would drop
        // the typed text and ticked rows without a choice.
        setFinishOnTouchOutside(false);

        removeBackgroundDrawable();

        this.selectAllCheckBox = (CheckBox) findViewById(R.id.select_all_checkbox);
        this.unSelectAllCheckBox = (CheckBox) findViewById(R.id.un_select_all_checkbox);
        this.smsTextEditText = (EditText) findViewById(R.id.clients_send_sms_text_edit_text);
        this.filterButton = (Button) findViewById(R.id.button_filter);

        final NataRecyclerView recyclerView = (NataRecyclerView) findViewById(R.id.send_sms_clients_recycler_view);
        // The adapter gets both header checkboxes so a row tick can uncheck them directly, without
        // calling back into the activity.
        this.clientsRecyclerViewAdapter = new ClientsSendSMSRecyclerViewAdapter(
                this,
                this.nataDB,
                this.selectAllCheckBox,
                this.unSelectAllCheckBox
        );
        recyclerView.setAllowSelection(false);
        recyclerView.setAdapter(this.clientsRecyclerViewAdapter);
        recyclerView.setHasFixedSize(false);

        this.smsTextEditText.setText("");

        this.usedLanguageList = this.nataDB.clientsGetUsedLanguages();
        // With no used languages there is nothing to filter by; INVISIBLE hides the button but
        // keeps its space in the layout.
        if (this.usedLanguageList.size() == 0) {
            this.filterButton.setVisibility(View.INVISIBLE);
        }

        if (null != savedInstanceState) {
            // Gives the adapter the saved selection map and filter before the first onResume,
            // which then reloads the filter from preferences.
            onRestoreInstanceState(savedInstanceState);
        }
    }

    private void checkHasFilter() {
        // An empty string counts as no filter, the same as null, so the button is bold only while
        // a real language code is set.
        final boolean hasFilter = !Strings.isNullOrEmpty(this.clientsRecyclerViewAdapter.getFilterLanguage());
        this.filterButton.setTypeface(hasFilter ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void onFilterClick(final View view) {
        final NataDialog dialog = new NataDialog(this, R.layout.layout_clients_send_sms_filter_dialog);
        final NataLanguageSpinner languageSpinner = dialog.findViewById(R.id.language_spinner);
        // The spinner offers only languages some client uses, so any choice can match at least one
        // row.
        languageSpinner.removeNotUsedLanguages(this.usedLanguageList);
        final String filterLanguange = this.clientsRecyclerViewAdapter.getFilterLanguage();
        // No current filter selects nothing in the spinner, and OK then keeps the filter cleared.
        if (null == filterLanguange) {
            languageSpinner.selectLanguage(null);
        } else {
            languageSpinner.selectLanguage(NataLanguage.parseByValue(filterLanguange));
        }
        final Button buttonCancel = dialog.findViewById(R.id.dialogButtonCancel);
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

        final ClientsSendSMSActivity activity = this;
        final Button buttonOK = dialog.findViewById(R.id.dialogButtonOK);
        buttonOK.setOnClickListener(v -> {
            final NataLanguage language = languageSpinner.getSelectedLanguage();
            // A null selection becomes a null filter, which reloads the list through
            // setFilterLanguage without a language restriction and un-bolds the button.
            final String languageFilter = null != language ? language.getValue() : null;
            this.clientsRecyclerViewAdapter.setFilterLanguage(activity, languageFilter);
            checkHasFilter();
            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.clientsRecyclerViewAdapter.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.clientsRecyclerViewAdapter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        final String smsText = preferences.getString(BUNDLE_SMS_TEXT_KEY, "");
        // Defaults to null so a first launch starts with no filter; the adapter reloads its list
        // here even when the value has not changed.
        final String filterLanguage = preferences.getString(ClientsSendSMSRecyclerViewAdapter.BUNDLE_FILTER_LANGUAGE_KEY, null);

        this.smsTextEditText.setText(smsText);
        this.clientsRecyclerViewAdapter.setFilterLanguage(this, filterLanguage);
        checkHasFilter();
    }

    @Override
    public void onPause() {
        super.onPause();

        final String smsText = this.smsTextEditText.getText().toString();
        final String filterLanguage = this.clientsRecyclerViewAdapter.getFilterLanguage();

        final SharedPreferences.Editor preferenceEditor = getPreferences(MODE_PRIVATE).edit();
        preferenceEditor.putString(BUNDLE_SMS_TEXT_KEY, smsText);
        // A null filter is stored through putString, which removes the key in SharedPreferences,
        // so the next onResume falls back to null as well.
        preferenceEditor.putString(ClientsSendSMSRecyclerViewAdapter.BUNDLE_FILTER_LANGUAGE_KEY, filterLanguage);
        // apply() writes asynchronously, which is enough because the values are read back only in
        // this activity's onResume.
        preferenceEditor.apply();
    }

    public void onSendSMS(final View view) {
        // The three guards run in order, and each shows its own toast, so the user sees only the
        // first problem: busy, then empty text, then nothing ticked.
        if (duringSendSMS.get()) {
            showToastLong(R.string.clients_send_sms_during_sent);
            Log.w(TAG, "onSendSMS: During Send, Skipping ...");
            return;
        }

        final String smsText = this.smsTextEditText.getText().toString();
        if (smsText.isEmpty()) {
            showToastLong(R.string.clients_send_sms_text_cannot_be_empty);
            Log.w(TAG, "onSendSMS: SMS Text is Empty, Skipping ...");
            return;
        }

        // hasSelected counts only ticked clients still shown under the current filter, so ticks
        // hidden by a filter do not allow sending.
        if (!this.clientsRecyclerViewAdapter.hasSelected()) {
            showToastLong(R.string.clients_send_sms_no_clients_selected);
            Log.w(TAG, "onSendSMS: No Clients Selected, Skipping ...");
            return;
        }

        final boolean rtl = NataGeneralParams.getInstance(this).isRTL();

        final Intent intent = new Intent(this, ManualMessagesActivity.class);
        final Bundle bundle = new Bundle();

        final ArrayList<ManualMessageContent> contentList = new ArrayList<>();
        final Collection<ClientsSendSMSRecyclerViewAdapter.ClientsData> clientsDataCollection =
                this.clientsRecyclerViewAdapter.getClientsSelectedDataList();
        Log.i(TAG, "Sending SMS to Clients:\n" + smsText);

        for (final ClientsSendSMSRecyclerViewAdapter.ClientsData clientData : clientsDataCollection) {
            if (!clientData.isSelected()) continue;

            final Client client = clientData.getClient();
            // Clients are dropped quietly when SMS is not allowed, and with a logged error when
            // they have no first phone. For example, three ticked clients, one not allowing SMS
            // and one with an empty phone, give a one-item contentList. The list can still end up
            // empty, and the activity below starts anyway.
            if (!client.isAllowSMS()) {
                continue;
            }

            final String phone = client.getFirstPhone();
            if (0 == phone.length()) {
                Log.e(TAG, "Client : " + client.getFullName() + " Has NO Phone Number, Skipping ...");
                continue;
            }

            Log.i(TAG, "Sending SMS to :" + client.getFullName() + " (" + phone + ")");

            // Each message carries the same text and the app-wide RTL flag, but its own client ID,
            // phone and name.
            contentList.add(new ManualMessageContent(
                    client.getID(),
                    phone,
                    client.getFullName(),
                    smsText,
                    rtl
            ));
        }

        final String contentMessage = getString(R.string.manual_messages_sender_message_to_multiple_clients_title);
        final ManualMessagesData data = new ManualMessagesData(contentMessage, contentList);
        bundle.putSerializable("MESSAGE_LIST", data);

        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing means that pressing back from ManualMessagesActivity does not return to this
        // selection screen.
        finish();
    }

    public void onCancel(final View view) {
        finish();
    }

    public void onUnSelectAllClicked(final View view) {
        // Only clients in the current, possibly filtered, list are changed; ticks on hidden
        // clients stay as they were.
        this.clientsRecyclerViewAdapter.makeTotalSelection(false);
        this.selectAllCheckBox.setChecked(false);
        this.unSelectAllCheckBox.setChecked(true);
    }

    public void onSelectAllClicked(final View view) {
        this.clientsRecyclerViewAdapter.makeTotalSelection(true);
        this.unSelectAllCheckBox.setChecked(false);
        this.selectAllCheckBox.setChecked(true);
    }
}
