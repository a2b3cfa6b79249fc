package com.dordarel.nata.manualmessages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.db.NataDB;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Builds pre-filled birthday greetings for clients whose birthday month and day match today. Every
 * message is made from the single greeting template in the app settings.
 */
public class ManualMessagesBirthdayGreetingsHelper {

    private static final String TAG = "BirthdayGreetingsHelper";

    /**
     * Tokens in the greeting template that are replaced by the company name and the client's full
     * name.
     */
    private static final String PLACE_HOLDER_COMPANY_NAME = "XXX";
    private static final String PLACE_HOLDER_CLIENT_NAME = "YYY";

    /**
     * Creates an Intent with list of MANUAL Message with Pre-filled data for sending Messages to today's birthdays.
     *
     * @param context Context to use.
     * @param db      NataDB to use.
     * @return Intent object with list of MANUAL Message or null.
     */
    @Nullable
    public static Intent createBirthdayGreetingsNotificationMessageIntent(Context context, NataDB db) {
        // Get need params.
        Log.i(TAG, "createBirthdayGreetingsNotificationMessageIntent ...");

        // Build the manual sending intent only if there are clients to message.
        ArrayList<ManualMessageContent> manualMessageContentList = createBirthdayGreetingsNotificationMessageContentList(context, db);
        if (manualMessageContentList.isEmpty()) {
            Log.i(TAG, "manualMessageContentList is empty, skip.");
            return null;
        }
        Intent intent = new Intent(context, ManualMessagesActivity.class);
        Bundle bundle = new Bundle();
        String title = context.getString(R.string.manual_messages_sender_birthday_greetings_title);
        ManualMessagesData manualMessagesData = new ManualMessagesData(title, manualMessageContentList);
        bundle.putSerializable(ManualMessagesActivity.MESSAGE_LIST_KEY, manualMessagesData);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Creates an list of Manual Message Content with Pre-filled data for sending Messages to today's birthdays.
     *
     * @param context Context to use.
     * @param db      NataDB to use.
     * @return ArrayList of type ManualMessageContent.
     */
    @NonNull
    private static ArrayList<ManualMessageContent> createBirthdayGreetingsNotificationMessageContentList(Context context, NataDB db) {
        ArrayList<ManualMessageContent> manualMessageContentList = new ArrayList<>();
        String phoneNumber;
        String display;
        String content;

        NataGeneralParams appParams = NataGeneralParams.getInstance(context);
        String birthdayGreetings = appParams.getBirthdayGreetings();
        boolean isRTL = appParams.isRTL();

        boolean permit = NataPermissions.contactsIsReadPermitted(context);
        // Today's day of month and 1-based month.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;

        List<Client> clients = db.clientsGetAllByBirthdayMonthAndDay(context, permit, month, day);
        if (clients.isEmpty())
            return manualMessageContentList;

        for (Client client : clients) {
            phoneNumber = client.getFirstPhone();
            display = client.getFullName();

            // A client without a first phone number is skipped. The full name is still logged.
            if (phoneNumber.length() == 0) {
                Log.e(TAG, "Client : " + display + " Has NO Phone Number, Skipping ...");
                continue;
            }

            // Each client gets a copy of the template with the placeholders filled in for that
            // client.
            content = replacePlaceHoldersForNameAndCompany(context, birthdayGreetings, display);
            Log.d(TAG, "BirthdayGreetings:\n" + content);
            ManualMessageContent manualMessageContent = new ManualMessageContent(client.getID(), phoneNumber, display, content, isRTL);
            manualMessageContentList.add(manualMessageContent);
        }

        return manualMessageContentList;
    }

    /**
     * Replaces every occurrence of each token. The company token is replaced first, so
     * client-token text that appears inside the company name is also replaced by the client's
     * name.
     */
    public static String replacePlaceHoldersForNameAndCompany(Context context, String messageContent, String clientFullName) {
        if (messageContent.contains(PLACE_HOLDER_COMPANY_NAME))
            messageContent = messageContent.replace(PLACE_HOLDER_COMPANY_NAME, Strings.nullToEmpty(NataGeneralParams.getInstance(context).getCompanyName()));
        // The contains check only skips work. A plain replace gives the same result when the token
        // is absent.
        return messageContent.contains(PLACE_HOLDER_CLIENT_NAME) ? messageContent.replace(PLACE_HOLDER_CLIENT_NAME, clientFullName) : messageContent;
    }

}
