/*
 * Schedules SMS reminders for client birthdays and appointments by writing documents into the
 * Firestore "ScheduledItems" collection, then keeps each new document's id on the local client or
 * appointment so later updates and deletions reach the same document. Birthday work runs blocking
 * on the caller's thread: existing documents are fetched per account, clients are split into new
 * and existing, and each is turned into a BirthdayGreetingsData with a normalized recipient, a
 * filled message and a trigger time. Appointment work goes through static entry points that start
 * a new thread per appointment and call the instance methods on the singleton. The singleton's
 * country code is used for all phone normalization. Registered listeners are told after an
 * appointment reminder is added, and the device's push token is written to the account's
 * "SmsCoins" document.
 */
package com.dordarel.nata.reminder;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.sync.google.IGoogleCalendarSyncChangeListener;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.install.InstallCheckerFirestore;
import com.dordarel.nata.manualmessages.ManualMessagesAppointmentReminderHelper;
import com.dordarel.nata.manualmessages.ManualMessagesBirthdayGreetingsHelper;
import com.dordarel.nata.settings.NataPhoneUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReminderManager {

    /**
     * Log tag, also used as the lock object in getInstance.
     */
    private static final String TAG = "ReminderManager";
    /**
     * Firestore collection holding every birthday and appointment reminder document; birthday
     * queries tell them apart by the "type" field.
     */
    private static final String FIRESTORE_SCHEDULED_ITEMS = "ScheduledItems";

    /**
     * Shared formatter for log and token-info timestamps; SimpleDateFormat is not thread-safe, so
     * every use goes through formatDate, which locks on it.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ReminderManager instance = null;
    /**
     * Copy-on-write so notifyChangeListeners can iterate on a background thread while listeners
     * are added or removed from other threads.
     */
    private final List<IGoogleCalendarSyncChangeListener> listenersList = new CopyOnWriteArrayList<>();
    /**
     * Country code read once at construction and passed to every phone normalization, for both the
     * "to" and "from" numbers.
     */
    private final String countryCode;

    /**
     * Throws NullPointerException when no country code can be found; getInstance then fails and
     * leaves the instance null, so the next call tries again.
     */
    private ReminderManager(Context context) {
        this.countryCode = NataNetworkUtils.getCountryCode(context);
        Objects.requireNonNull(countryCode);
    }

    /**
     * Returns the single instance, creating it on first use; the context only matters on that
     * first call, and later calls ignore it.
     */
    public static ReminderManager getInstance(Context context) {
        if (instance == null) {
            // Second null check inside the lock stops two threads that both saw null from building
            // two instances.
            synchronized (TAG) {
                if (instance == null) {
                    instance = new ReminderManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Returns every birthday document for the given account, with each item's id taken from its
     * Firestore document id so it can later be updated or deleted. Blocks on Tasks.await, which
     * throws if called on the main thread. Returns an empty list when login fails, the same result
     * as an account with no birthdays.
     */
    public List<BirthdayGreetingsData> getBirthdayDataList(String smsAccount) throws Exception {
        final List<BirthdayGreetingsData> result = Lists.newLinkedList();

        // Login must succeed before any query; a failure is logged and not thrown.
        if (!InstallCheckerFirestore.doLogin()) {
            Log.e(TAG, "Failed to Login to Firebase !!!");
            return result;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Matches both account email and birthday type, so appointment reminders in the same
        // collection are left out.
        Query query = firestore.collection(FIRESTORE_SCHEDULED_ITEMS)
                .whereEqualTo("email", smsAccount)
                .whereEqualTo("type", ReminderType.BIRTHDAY.getValue());

        QuerySnapshot snapshot = Tasks.await(query.get());
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            BirthdayGreetingsData resultData = document.toObject(BirthdayGreetingsData.class);
            // toObject returns null for a document with no data; such entries are skipped rather
            // than added.
            if (resultData != null) {
                resultData.setId(document.getId());
                result.add(resultData);
            }
        }

        return result;
    }

    /**
     * Syncs all locally stored clients that have a birthday with Firestore: clients that allow SMS
     * and already have a document for their id are rewritten, the rest are created. Any exception,
     * including a failed query, is logged and stops the whole sync.
     */
    public void addAllBirthday(Context context) {
        try {
            NataDB db = new NataDB(context);
            NataGeneralParams params = NataGeneralParams.getInstance(context);
            String smsAccount = params.getSmsCoinsAccount();

            // The contacts read permission is passed through so the database lookup can use
            // contact data only when permitted.
            List<Client> clientList = db.clientsGetWithBirthday(context, NataPermissions.contactsIsReadPermitted(context));
            List<Client> clientToAddList = Lists.newArrayList();
            List<Client> clientToUpdateList = Lists.newArrayList();

            // Fetched once before the loop; each client is matched against it by client id.
            List<BirthdayGreetingsData> existingList = getBirthdayDataList(smsAccount);
            for (Client client : clientList) {
                // Clients that do not allow SMS are put in neither list, so nothing is created or
                // rewritten for them.
                if (!client.isAllowSMS()) {
                    continue;
                }

                // Existence is decided by the client id stored in Firestore, but updateBirthdays
                // later writes to the document id stored on the local client.
                if (isClientExistInFirestore(existingList, client)) {
                    clientToUpdateList.add(client);

                } else {
                    clientToAddList.add(client);
                }
            }

            if (!clientToAddList.isEmpty()) {
                addBirthdays(context, db, params, clientToAddList);
            }

            if (!clientToUpdateList.isEmpty()) {
                updateBirthdays(context, params, clientToUpdateList);
            }

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Rewrites the birthday document of each client in the list. Shared settings (message
     * template, account, sender) are read once and reused for every client; an empty account stops
     * the whole batch.
     */
    private void updateBirthdays(Context context, NataGeneralParams params, List<Client> clientToUpdateList) {
        try {
            if (!InstallCheckerFirestore.doLogin()) {
                Log.e(TAG, "Failed to Login to Firebase !!!");
                return;
            }

            String birthdayGreetings = params.getBirthdayGreetings();
            String smsCoinsAccount = params.getSmsCoinsAccount();
            String from = getFrom(context, params);

            if (Strings.isNullOrEmpty(smsCoinsAccount)) {
                Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
                return;
            }

            FirebaseFirestore firestore = FirebaseFirestore.getInstance();

            // Each client gets its own try/catch inside updateSingleBirthday, so one failing
            // client does not stop the rest.
            for (Client client : clientToUpdateList) {
                updateSingleBirthday(context, firestore, params, client, birthdayGreetings, smsCoinsAccount, from);
            }

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Overwrites one client's birthday document with freshly generated data. The target is the
     * document id stored on the local client, not one found by query; a client with no stored id
     * is skipped.
     */
    private void updateSingleBirthday(Context context, FirebaseFirestore firestore, NataGeneralParams params, Client client, String birthdayGreetings, String smsCoinsAccount, String from) {
        try {
            String docId = client.getBirthdayFirestoreDocId();
            if (Strings.isNullOrEmpty(docId)) {
                Log.w(TAG, "Update Birthday Failed - No DocId !!! for Client: " + client);
                return;
            }

            // Returns null when the client has no phone or the number cannot be normalized; no
            // write happens then.
            final BirthdayGreetingsData firestoreData = generateBirthdayData(context, params, client, birthdayGreetings, smsCoinsAccount, from);
            if (firestoreData == null) {
                return;
            }

            // set replaces the whole document at that id and creates it if it does not exist.
            // Tasks.await makes the write finish before the next client is handled.
            Task<Void> task = firestore.collection(FIRESTORE_SCHEDULED_ITEMS).document(docId).set(firestoreData);
            Tasks.await(task);

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Deletes the client's birthday document and then clears the stored document id locally. The
     * local id is cleared only when the delete reports success, so after a login failure the id
     * stays and removal can be retried.
     */
    public void removeBirthday(Context context, Client client) {
        try {
            String docId = client.getBirthdayFirestoreDocId();
            if (Strings.isNullOrEmpty(docId)) {
                Log.w(TAG, "Update Birthday Failed - No DocId !!! for Client: " + client);
                return;
            }

            boolean success = removeReminderInternal(docId);
            if (success) {
                NataDB db = new NataDB(context);
                client.setBirthdayFirestoreDocId(null);
                db.clientsUpdate(client);
            }

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Deletes every birthday document found for the current account, one at a time; documents with
     * an empty id are skipped with a warning.
     */
    public void removeAllBirthday(Context context) {
        try {
            NataGeneralParams params = NataGeneralParams.getInstance(context);

            String smsAccount = params.getSmsCoinsAccount();
            // Same query as the sync path, so only birthday-type documents of this account are
            // deleted.
            List<BirthdayGreetingsData> existingList = getBirthdayDataList(smsAccount);

            Log.i(TAG, "Delete birthday reminders for: " + smsAccount);

            for (BirthdayGreetingsData data : existingList) {
                String docId = data.getId();
                if (Strings.isNullOrEmpty(docId)) {
                    Log.w(TAG, "Failed to Delete birthday reminder, docId is EMPTY !!!\n" + data);
                    continue;
                }

                Log.d(TAG, "Delete birthday reminder: " + data);
                // The boolean result is ignored; a login failure here just leaves that document in
                // place.
                removeReminderInternal(docId);
            }

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Regenerates and overwrites the birthday document of one client, using the document id stored
     * on that client.
     */
    public void updateBirthday(Context context, Client client) {
        try {
            NataGeneralParams params = NataGeneralParams.getInstance(context);
            String birthdayGreetings = params.getBirthdayGreetings();
            String smsCoinsAccount = params.getSmsCoinsAccount();
            String from = getFrom(context, params);

            if (Strings.isNullOrEmpty(smsCoinsAccount)) {
                Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
                return;
            }

            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            updateSingleBirthday(context, firestore, params, client, birthdayGreetings, smsCoinsAccount, from);

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Regenerates every existing birthday document of the current account from current local
     * client data, such as a changed greeting template or reminder time. Entries are skipped when
     * they have no id, a client id of 0 or less, or a client that no longer exists locally.
     */
    public void updateAllBirthday(Context context) {
        try {
            NataDB db = new NataDB(context);
            NataGeneralParams params = NataGeneralParams.getInstance(context);
            String smsAccount = params.getSmsCoinsAccount();

            ReminderManager reminderManager = ReminderManager.getInstance(context);
            // Fetches through getInstance rather than this; both return the singleton.
            List<BirthdayGreetingsData> existingList = reminderManager.getBirthdayDataList(smsAccount);

            Log.i(TAG, "Delete birthday reminders for: " + smsAccount);

            // The list query above logs in on its own; this check only guards the writes that
            // follow.
            if (!InstallCheckerFirestore.doLogin()) {
                Log.e(TAG, "Failed to Login to Firebase !!!");
                return;
            }

            String birthdayGreetings = params.getBirthdayGreetings();
            String smsCoinsAccount = params.getSmsCoinsAccount();
            String from = getFrom(context, params);

            if (Strings.isNullOrEmpty(smsCoinsAccount)) {
                Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
                return;
            }

            FirebaseFirestore firestore = FirebaseFirestore.getInstance();

            for (BirthdayGreetingsData data : existingList) {
                String docId = data.getId();
                long clientId = data.getClientId();

                if (Strings.isNullOrEmpty(docId)) {
                    Log.w(TAG, "Failed to Delete birthday reminder, docId is EMPTY !!!\n" + data);
                    continue;
                }
                if (clientId <= 0) {
                    Log.w(TAG, "Failed to Delete birthday reminder, Client ID is 0 or less !!!\n" + data);
                    continue;
                }

                // The client is looked up by the client id held in the Firestore document, while
                // updateSingleBirthday writes to the document id stored on that client.
                Client client = db.clientsGetByID(context, NataPermissions.contactsIsReadPermitted(context), clientId);
                if (client == null) {
                    Log.w(TAG, "Failed to Delete birthday reminder, Client NOT Found !!!\n" + data);
                    continue;
                }

                updateSingleBirthday(context, firestore, params, client, birthdayGreetings, smsCoinsAccount, from);
            }

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Linear scan that returns true as soon as any item's client id equals the client's id; an
     * empty list always gives false.
     */
    public static boolean isClientExistInFirestore(List<BirthdayGreetingsData> existingList, Client client) {
        for (BirthdayGreetingsData data : existingList) {
            if (data.getClientId() == client.getID()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a birthday document for one client and saves the new document id on the client in
     * the local database. No existing-document check is made here, so calling it for a client that
     * already has one adds a second document.
     */
    public void addBirthday(Context context, Client client) {
        try {
            NataGeneralParams params = NataGeneralParams.getInstance(context);
            String birthdayGreetings = params.getBirthdayGreetings();
            String smsCoinsAccount = params.getSmsCoinsAccount();
            String from = getFrom(context, params);

            if (Strings.isNullOrEmpty(smsCoinsAccount)) {
                Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
                return;
            }

            final BirthdayGreetingsData firestoreData = generateBirthdayData(context, params, client, birthdayGreetings, smsCoinsAccount, from);
            if (firestoreData == null) {
                return;
            }

            // addReminder sets the generated document id on firestoreData, which is why getId can
            // be read right after.
            boolean success = addReminder(firestoreData);
            if (success) {
                NataDB db = new NataDB(context);
                client.setBirthdayFirestoreDocId(firestoreData.getId());
                db.clientsUpdate(client);
            }

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Creates birthday documents for the given clients using the caller's database and settings.
     * Clients that do not allow SMS or have no phone are skipped, and each client has its own
     * try/catch so one failure does not stop the batch.
     */
    public void addBirthdays(Context context, NataDB db, NataGeneralParams params, List<Client> clientsWithBirthday) {
        String birthdayGreetings = params.getBirthdayGreetings();
        String smsCoinsAccount = params.getSmsCoinsAccount();
        String from = getFrom(context, params);

        if (Strings.isNullOrEmpty(smsCoinsAccount)) {
            Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
            return;
        }

        for (Client client : clientsWithBirthday) {
            if (!client.isAllowSMS()) {
                continue;
            }

            // Same empty-phone check as in generateBirthdayData, done here first so the skip
            // happens before message building.
            if (client.getFirstPhone().length() == 0) {
                Log.e(TAG, "Client : " + client.getFullName() + " Has NO Phone Number.");
                continue;
            }

            try {
                BirthdayGreetingsData firestoreData = generateBirthdayData(context, params, client, birthdayGreetings, smsCoinsAccount, from);
                if (firestoreData == null) {
                    continue;
                }

                boolean success = addReminder(firestoreData);
                if (success) {
                    // Saving the document id locally is what lets later update and remove calls
                    // find this document.
                    client.setBirthdayFirestoreDocId(firestoreData.getId());
                    db.clientsUpdate(client);
                }

            } catch (Exception e) {
                Log.e(TAG, ": ", e);
            }
        }
    }

    /**
     * Builds the birthday document for one client: first phone normalized with the instance
     * country code, greeting template filled with the client's name, trigger time from
     * calcBirthdayReminderTime. Returns null when the phone is empty or cannot be normalized. A
     * bad reminder-time setting gives a time of 0 instead of null, and a non-numeric part makes
     * parseInt throw to the caller.
     */
    private BirthdayGreetingsData generateBirthdayData(Context context, NataGeneralParams params, Client client, String birthdayGreetings, String smsCoinsAccount, String from) {
        String rawPhoneTo = client.getFirstPhone();

        if (rawPhoneTo.length() == 0) {
            Log.e(TAG, "Client : " + client.getFullName() + " Has NO Phone Number.");
            return null;
        }

        // The message is built before normalization so it can be logged with the raw number, even
        // when normalization then fails.
        String message = ManualMessagesBirthdayGreetingsHelper.replacePlaceHoldersForNameAndCompany(context, birthdayGreetings, client.getFullName());
        Log.d(TAG, "clientBirthdayGreetings Message:\n" + rawPhoneTo + "\n" + message);

        String to = NataPhoneUtil.normalizePhoneNumber(rawPhoneTo, countryCode);
        if (to == null) {
            Log.e(TAG, "Failed to Normalize 'To' Phone Number");
            return null;
        }

        Log.i(TAG, "Sending SMS Message with Length: " + message.length() + " chars.");
        long timeInMillis = calcBirthdayReminderTime(params, client);
        long clientId = client.getID();
        return new BirthdayGreetingsData(smsCoinsAccount, clientId, from, to, message, timeInMillis);
    }


    // Manual send reminder messages


    public void addAllAppointmentReminders(Context context) {
        // Schedules reminders for every future appointment; each one gets its own thread through
        // addAppointmentReminderAsync.
        NataDB db = new NataDB(context);
        List<Appointment> appointments = db.appointmentsGetFuture();
        addAllAppointmentReminders(context, appointments);
    }

    /**
     * Same as above, limited to the future appointments of one client.
     */
    public void addAllAppointmentReminders(Context context, Client client) {
        NataDB db = new NataDB(context);
        long clientID = client.getID();
        List<Appointment> appointments = db.appointmentsGetFuture(clientID);
        addAllAppointmentReminders(context, appointments);
    }

    /**
     * Removes the reminders of every future appointment; appointments with no stored document id
     * are skipped inside removeReminderAsync.
     */
    public void removeAllAppointmentReminders(Context context) {
        NataDB db = new NataDB(context);
        List<Appointment> appointments = db.appointmentsGetFuture();
        removeAllAppointmentReminders(context, appointments);
    }

    /**
     * Same as above, limited to the future appointments of one client.
     */
    public void removeAllAppointmentReminders(Context context, Client client) {
        NataDB db = new NataDB(context);
        long clientID = client.getID();
        List<Appointment> appointments = db.appointmentsGetFuture(clientID);
        removeAllAppointmentReminders(context, appointments);
    }

    /**
     * Starts one thread per appointment; the calls return before any reminder is written.
     */
    private void addAllAppointmentReminders(Context context, List<Appointment> appointments) {
        for (Appointment appointment : appointments) {
            addAppointmentReminderAsync(context, appointment);
        }
    }

    /**
     * Each removal runs on its own thread. The appointments' stored document ids are left as they
     * are.
     */
    private void removeAllAppointmentReminders(Context context, List<Appointment> appointments) {
        for (Appointment appointment : appointments) {
            String reminderDocId = appointment.getReminderFirestoreDocId();
            removeReminderAsync(context, reminderDocId);
        }
    }



    // Automatic appointment reminders


    public static void addAppointmentReminderAsync(final Context context, final AppointmentBase appointmentBase) {
        // The account check runs on the caller's thread, so no thread is started when there is no
        // SMS account.
        if (!NataGeneralParams.hasSmsCoinsAccount(context)) {
            Log.d(TAG, "SMS Coins is Disabled.");
            return;
        }

        // Runs on a new thread because the work below blocks on Firestore tasks.
        new Thread(() -> {
            ReminderManager reminderManager = ReminderManager.getInstance(context);
            reminderManager.addAppointmentReminderInternal(context, appointmentBase);

        }).start();
    }

    /**
     * Adds the reminder for one timed appointment and records it locally. Order matters: the
     * document must be created before its id can be stored on the appointment, and listeners are
     * told only after the local update. A trigger time that is already more than an hour past,
     * including the 0 returned for a bad time setting, stops before anything is written.
     */
    private void addAppointmentReminderInternal(Context context, AppointmentBase appointmentBase) {
        if (!Appointment.isNataAppointment(appointmentBase)) {
            Log.d(TAG, "Reminder for supported for Nata Appointments only.");
            return;
        }
        // All-day appointments are rejected because the trigger time is built from a start time
        // plus a fixed hour and minute.
        if (appointmentBase.isAllDay()) {
            Log.d(TAG, "Reminder for All day appointments not supported.");
            return;
        }

        try {
            Appointment appointment = (Appointment) appointmentBase;
            NataDB db = new NataDB(context);

            long clientID = appointment.getClientID();
            Client client = db.clientsGetByID(context, NataPermissions.contactsIsReadPermitted(context), clientID);
            if (client == null) {
                Log.e(TAG, "Invalid client: NULL !!! (clientID: " + clientID + ")");
                return;
            }

            if (!client.isAllowSMS()) {
                Log.d(TAG, "Client : " + client.getFullName() + " Doesn't Allow Sending SMS, Skipping ...");
                return;
            }

            // Instance methods are reached through the singleton because this also runs from
            // static thread bodies.
            ReminderManager reminderManager = ReminderManager.getInstance(context);
            AppointmentReminderData reminderData = reminderManager.generateReminderData(context, db, appointment);
            if (reminderData == null) {
                return;
            }

            if (isReminderTimeBeforeCurrent(reminderData.getTime())) {
                return;
            }

            if (!reminderManager.addReminder(reminderData)) {
                return;
            }
            appointment.setReminderFirestoreDocId(reminderData.getId());
            // The appointment is saved with its current treatments so the update keeps them along
            // with the new document id.
            db.appointmentUpdate(context, appointment, appointment.getTreatments());
            reminderManager.notifyChangeListeners();
            // The account email on the reminder is used as the document id in "SmsCoins" when
            // storing the token.
            reminderManager.getAndStorePushNotificationToken(reminderData.getEmail());

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Builds the reminder text in the client's preferred language when one is set, and in the
     * device-wide reminder language otherwise; the days-before setting is passed so the text can
     * match the scheduled day.
     */
    private static String createAppointmentReminderMessage(Context context, NataGeneralParams params, Client client, Appointment appointment) {

        int daysBefore = params.getAppointmentsReminderDaysBefore();
        NataLanguage deviceLang = params.getAppointmentsReminderLanguage();
        NataLanguage clientPrefLang = client.getAppointmentsReminderLanguage(context);

        // Use client specific language if set, use device app language otherwise
        NataLanguage language;
        if (clientPrefLang != null) {
            language = clientPrefLang;

        } else {
            language = deviceLang;
        }

        return ManualMessagesAppointmentReminderHelper.createAppointmentReminderMessage(context, language, appointment, daysBefore);
    }

    /**
     * Builds the reminder document for one appointment, or returns null when there is no account,
     * the client is missing or does not allow SMS, the phone is empty or cannot be normalized, or
     * any step throws. Both the sender and the recipient are normalized with the instance country
     * code.
     */
    private AppointmentReminderData generateReminderData(Context context, NataDB db, Appointment appointment) {
        try {
            NataGeneralParams params = NataGeneralParams.getInstance(context);

            String smsCoinsAccount = params.getSmsCoinsAccount();
            if (Strings.isNullOrEmpty(smsCoinsAccount)) {
                Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
                return null;
            }

            Client client = db.clientsGetByID(context, NataPermissions.contactsIsReadPermitted(context), appointment.getClientID());
            if (client == null) {
                Log.e(TAG, "Client with ID: " + appointment.getClientID() + " NOT Found.");
                return null;
            }

            if (!client.isAllowSMS()) {
                Log.e(TAG, "Client : " + client.getFullName() + " Doesn't Allow Sending SMS.");
                return null;
            }

            String rawPhoneTo = client.getFirstPhone();
            if (rawPhoneTo.length() == 0) {
                Log.e(TAG, "Client : " + client.getFullName() + " Has NO Phone Number.");
                return null;
            }

            String message = createAppointmentReminderMessage(context, params, client, appointment);
            Log.d(TAG, "SendSMSReminders Message:\n" + rawPhoneTo + "\n" + message);
            String from = getFrom(context, params);
            String to = NataPhoneUtil.normalizePhoneNumber(rawPhoneTo, countryCode);

            if (to == null) {
                Log.e(TAG, "Failed to Normalize 'To' Phone Number");
                return null;
            }

            Log.i(TAG, "Sending SMS Message with Length: " + message.length() + " chars.");
            // Returns 0 for an empty or malformed time setting; callers then treat the reminder as
            // already past.
            long timeInMillis = calcReminderTime(params, appointment);
            return new AppointmentReminderData(smsCoinsAccount, appointment.getClientID(), appointment.getID(), from, to, message, timeInMillis);

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
            return null;
        }
    }

    /**
     * Picks the SMS sender: the app name when the setting equals it, otherwise the setting
     * normalized as a phone number. Falls back to the app name when normalization fails, so a
     * value is always returned.
     */
    private String getFrom(Context context, NataGeneralParams params) {
        // Send from Phone number or App Name
        String from;
        String appSender = params.getAppointmentsReminderSmsAutoSender();
        String appName = context.getString(R.string.app_name);

        if (appName.equals(appSender)) {
            from = appSender;

        } else {
            String micro = NataPhoneUtil.normalizePhoneNumber(appSender, countryCode);
            if (micro == null) {
                Log.e(TAG, "Failed to Normalize 'From' Phone Number, Using: " + appName);
                return appName;
            }

            from = micro;
        }

        return from;
    }

    /**
     * Reads the device's messaging token asynchronously and writes it to the account document when
     * it arrives. Failure is only logged.
     */
    public void getAndStorePushNotificationToken(String reminderEmail) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                return;
            }

            // Get the messaging token
            String token = task.getResult();
            storePushNotificationToken(reminderEmail, token);
        });
    }

    /**
     * Writes the push token, plus the device model, device name and current time, to the
     * "SmsCoins" document named by the account email.
     */
    private static void storePushNotificationToken(String reminderEmail, String token) {
        try {
            // ONLY update the existing account documents (Don't Create NEW)

            String updateInfo = "From: " + Build.MODEL + " (" + Build.DEVICE + ") at " + formatDate(System.currentTimeMillis());
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();

            // update only changes an existing document, so an account with no document gets no new
            // one here.
            firestore.collection("SmsCoins")
                    .document(reminderEmail)
                    .update("pushToken", token, "pushTokenUpdateInfo", updateInfo);

        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Locks on the shared formatter because it is used from several threads started by this class.
     */
    private static String formatDate(long millis) {
        synchronized (SIMPLE_DATE_FORMAT) {
            return SIMPLE_DATE_FORMAT.format(millis);
        }
    }

    /**
     * Stores a given token under the current SMS account; an empty account means nothing is
     * written.
     */
    public void updatePushNotificationToken(Context context, String token) {
        NataGeneralParams params = NataGeneralParams.getInstance(context);
        String smsCoinsAccount = params.getSmsCoinsAccount();
        if (Strings.isNullOrEmpty(smsCoinsAccount)) {
            Log.e(TAG, "smsCoinsAccount: is Null or Empty !!!");
            return;
        }

        storePushNotificationToken(smsCoinsAccount, token);
    }

    /**
     * Creates a new document with a generated id, waits for it, and sets that id on the passed
     * data object. Returns false only on login failure or an empty id; Firestore errors are thrown
     * to the caller.
     */
    private boolean addReminder(ReminderData reminderData) throws Exception {
        if (!InstallCheckerFirestore.doLogin()) {
            Log.e(TAG, "Failed to Login to Firebase !!!");
            return false;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference collection = firestore.collection(FIRESTORE_SCHEDULED_ITEMS);

        Log.d(TAG, "Adding new ReminderData: " + reminderData);
        Task<DocumentReference> task = collection.add(reminderData);
        DocumentReference reference = Tasks.await(task);

        String id = reference.getId();
        Log.i(TAG, "Added new ReminderData: id=" + id);
        if (Strings.isNullOrEmpty(id)) {
            Log.e(TAG, "Failed to add scheduled item: id is EMPTY !!!");
            return false;

        } else {
            // Callers read the id from the data object after this returns true, to store it
            // locally.
            reminderData.setId(id);
        }

        return true;
    }

    /**
     * Regenerates reminders for every future appointment, one thread each; appointments with no
     * stored document id are skipped before a thread starts.
     */
    public void updateAllAppointmentReminders(Context context) {
        NataDB db = new NataDB(context);
        List<Appointment> appointments = db.appointmentsGetFuture();
        for (Appointment appointment : appointments) {
            updateAppointmentReminderAsync(context, appointment);
        }
    }

    /**
     * Refreshes an existing appointment reminder on a new thread. If the new trigger time is past,
     * the remote document is deleted. If the document no longer exists, a new one is added through
     * the add path. Otherwise the changed fields are written back over it.
     */
    public static void updateAppointmentReminderAsync(final Context context, AppointmentBase appointmentBase) {
        if (!Appointment.isNataAppointment(appointmentBase)) {
            Log.d(TAG, "Reminder for supported for Nata Appointments only.");
            return;
        }

        Appointment appointment = (Appointment) appointmentBase;
        final String reminderFirestoreDocId = appointment.getReminderFirestoreDocId();
        // Nothing is created here for an appointment that never had a reminder;
        // addAppointmentReminderAsync does that.
        if (Strings.isNullOrEmpty(reminderFirestoreDocId)) {
            Log.e(TAG, "docId is Null or Empty !!!");
            return;
        }

        new Thread(() -> {
            try {
                NataDB db = new NataDB(context);

                ReminderManager reminderManager = ReminderManager.getInstance(context);
                AppointmentReminderData newReminderData = reminderManager.generateReminderData(context, db, appointment);
                if (newReminderData == null) {
                    return;
                }

                if (!InstallCheckerFirestore.doLogin()) {
                    Log.e(TAG, "Failed to Login to Firebase !!!");
                    return;
                }

                // Example: a reminder due two hours ago is deleted, while one due thirty minutes
                // ago is still within the one-hour window and is updated.
                if (isReminderTimeBeforeCurrent(newReminderData.getTime())) {
                    reminderManager.removeReminderInternal(reminderFirestoreDocId);
                    return;
                }

                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                // Manually copy INTO THE SAME REFERENCE over any changed fields as required
                Task<DocumentSnapshot> task = firestore.collection(FIRESTORE_SCHEDULED_ITEMS).document(reminderFirestoreDocId).get();
                DocumentSnapshot documentSnapshot = Tasks.await(task);
                AppointmentReminderData previousReminderData = documentSnapshot.toObject(AppointmentReminderData.class);
                if (previousReminderData == null) {
                    // The document was deleted elsewhere, so a new one is created and the
                    // appointment gets the new document id.
                    reminderManager.addAppointmentReminderInternal(context, appointment);

                } else {
                    // Only client, time, sender, text and recipient are copied; other stored
                    // fields, such as the account email, keep their stored values.
                    previousReminderData.setClientId(newReminderData.getClientId());
                    previousReminderData.setTime(newReminderData.getTime());
                    previousReminderData.setFrom(newReminderData.getFrom());
                    previousReminderData.setText(newReminderData.getText());
                    previousReminderData.setTo(newReminderData.getTo());
                    // This set is not awaited; the thread ends without waiting for the write
                    // result.
                    firestore.collection(FIRESTORE_SCHEDULED_ITEMS).document(reminderFirestoreDocId).set(previousReminderData);
                }

            } catch (Exception e) {
                Log.e(TAG, ": ", e);
            }
        }).start();
    }

    /**
     * True when the time plus one hour is still earlier than now. Example: now is 10:00; a time of
     * 9:30 gives 10:30, so false, and the reminder is kept. A time of 8:00 gives 9:00, so true. A
     * time of 0 is always true.
     */
    private static boolean isReminderTimeBeforeCurrent(long time) {
        // Do NOT schedule reminders for events that were already passed
        long currentTimeMS = System.currentTimeMillis();
        boolean isReminderAfter = time + DateUtils.HOUR_IN_MILLIS >= currentTimeMS;
        return !isReminderAfter;
    }

    /**
     * An empty id is rejected before a thread starts; the deletion runs on its own thread.
     */
    public static void removeReminderAsync(final Context context, final String reminderDocId) {
        if (Strings.isNullOrEmpty(reminderDocId)) {
            Log.w(TAG, "removeReminderAsync Failed: reminderDocId is Null or Empty !!!");
            return;
        }

        new Thread(() -> {
            try {
                ReminderManager reminderManager = ReminderManager.getInstance(context);
                reminderManager.removeReminderInternal(reminderDocId);

            } catch (Exception e) {
                Log.e(TAG, ": ", e);
            }
        }).start();
    }

    /**
     * Deletes the reminder document with the given id and waits for the delete. Returns false only
     * when login fails; Firestore errors are thrown to the caller.
     */
    private boolean removeReminderInternal(String reminderDocId) throws Exception {
        Log.i(TAG, "removeReminderInternal - reminderDocId: " + reminderDocId);
        if (!InstallCheckerFirestore.doLogin()) {
            Log.e(TAG, "Failed to Login to Firebase !!!");
            return false;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference ref = firestore.collection(FIRESTORE_SCHEDULED_ITEMS).document(reminderDocId);
        Task<Void> task = ref.delete();
        Tasks.await(task);
        return true;
    }

    /**
     * Moves the stored birthday to this year at the reminder hour and minute, or to next year if
     * that moment is already past. Returns 0 when the setting does not split into two
     * parts on ":". An empty setting splits into one part, so it also returns 0.
     */
    private static long calcBirthdayReminderTime(NataGeneralParams params, Client client) {
        // Expected as "HH:mm". Example: "09:30" splits into two parts, giving hour 9 and minute
        // 30.
        String reminderTime = params.getBirthdayReminderTime();

        String[] split = reminderTime.split(":");
        if (split.length != 2) {
            Log.e(TAG, "reminderTime is Invalid: " + reminderTime + ", Skip ...");
            return 0;
        }

        // Get the current year
        Calendar eventCalendar = Calendar.getInstance();
        int currentYear = eventCalendar.get(Calendar.YEAR);

        // Set the saved time
        eventCalendar.setTimeInMillis(client.getBirthdayMillis());

        // Fix the year to this year
        int savedYear = eventCalendar.get(Calendar.YEAR);
        // Moves the stored date to this year keeping month and day; Calendar.add turns a 29
        // February into 28 February in a year that is not a leap year.
        int diff = currentYear - savedYear;
        eventCalendar.add(Calendar.YEAR, diff);

        int hours = Integer.parseInt(split[0]);
        int minutes = Integer.parseInt(split[1]);
        // Seconds and milliseconds keep whatever values the stored birthday time had.
        eventCalendar.set(Calendar.HOUR_OF_DAY, hours);
        eventCalendar.set(Calendar.MINUTE, minutes);

        // Set the year to next year, if in the past
        long eventDateInMillis = eventCalendar.getTimeInMillis();
        // This check uses the reminder hour and minute applied above.
        boolean inPast = eventDateInMillis < System.currentTimeMillis(); // event in the past
        // Example: if this year's birthday at the set time has already passed, the reminder moves
        // to the same day next year, so it always lies after now.
        if (inPast) {
            eventCalendar.add(Calendar.YEAR, 1); // add a year, this is in the future
        }
        long timeInMilliSec = eventCalendar.getTimeInMillis();

        Log.d(TAG, "Birthday event Date: " + formatDate(timeInMilliSec));
        return timeInMilliSec;
    }

    /**
     * Trigger time is the appointment's start day moved back by the days-before setting, at the
     * set hour and minute. Example: one day before and "18:00" for an appointment at 14:00 gives
     * 18:00 the day before. Returns 0 for an empty or malformed setting; a non-numeric part makes
     * parseInt throw.
     */
    private static long calcReminderTime(NataGeneralParams params, Appointment appointment) {
        int daysBefore = params.getAppointmentsReminderDaysBefore();

        long appointmentTimeInMilliSec = appointment.getStartTimeMillis();
        Calendar eventCalendar = Calendar.getInstance();
        eventCalendar.setTimeInMillis(appointmentTimeInMilliSec);
        // Applied before the time of day is set, so only the calendar day moves back; with 0 days
        // the trigger is on the appointment day, even if the set time is after the start.
        eventCalendar.add(Calendar.DAY_OF_YEAR, -daysBefore); // Set days before event

        String reminderTime = params.getAppointmentsReminderTime();
        if (reminderTime.length() == 0) {
            Log.e(TAG, "reminderTime is Zero Length, Skip ...");
            return 0;
        }

        String[] split = reminderTime.split(":");
        if (split.length != 2) {
            Log.e(TAG, "reminderTime is Invalid: " + reminderTime + ", Skip ...");
            return 0;
        }

        int hours = Integer.parseInt(split[0]);
        int minutes = Integer.parseInt(split[1]);
        eventCalendar.set(Calendar.HOUR_OF_DAY, hours);
        eventCalendar.set(Calendar.MINUTE, minutes);

        Log.d(TAG, "Setting Trigger Date: " + formatDate(eventCalendar.getTimeInMillis()));
        return eventCalendar.getTimeInMillis();
    }

    /**
     * Adds the listener once; a listener already in the list is not added again.
     */
    public void addAppointmentsChangeListener(IGoogleCalendarSyncChangeListener listener) {
        if (listenersList.contains(listener)) {
            return;
        }
        listenersList.add(listener);
    }

    public void removeAppointmentsChangeListener(IGoogleCalendarSyncChangeListener listener) {
        listenersList.remove(listener);
    }

    /**
     * Called from background threads after a reminder is added, so listeners run on that thread;
     * each gets null as its argument.
     */
    private void notifyChangeListeners() {
        for (IGoogleCalendarSyncChangeListener listener : listenersList) {
            listener.googleCalendarChanged(null);
        }
    }

}
