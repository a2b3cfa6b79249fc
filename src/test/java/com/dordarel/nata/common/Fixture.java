/*
 * Prepares the device and the stored data that the app's screen tests share, and reads back what
 * the app leaves behind. phone() sets a SIM country and registers WhatsApp and an activity that
 * answers smsto: send intents; client() and appointment() store rows through NataDB. messages(),
 * smsCoins() and notification() read results from the database, Firestore and the notification
 * manager. settle() and await() pump the main looper while background threads post to it, and
 * find() searches a view tree.
 */
package com.dordarel.nata.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.smscoins.NataFirestoreSmsCoinInfo;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test data put in as the app itself stores it, and the device's part (SIM, SMS app, WhatsApp). */
public final class Fixture {
    private Fixture() {}

    /** An Israeli SIM, an SMS app and WhatsApp installed. */
    public static void phone() {
        Context c = AppHost.context();
        shadowOf(c.getSystemService(TelephonyManager.class)).setSimCountryIso("il");
        ShadowPackageManager pm = shadowOf(c.getPackageManager());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        pm.installPackage(whatsApp);
        // The component alone is not enough: the ACTION_SENDTO filter with the smsto scheme and
        // default category lets an implicit send-SMS intent resolve to it.
        ComponentName sms = new ComponentName("com.android.mms", "com.android.mms.Compose");
        pm.addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("smsto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(sms, filter);
    }

    public static Client client(String name, String phone, boolean allowSms, long birthdayMillis) {
        Client client = new Client.Builder().firstName(name).lastName("Levi").phone1(phone)
                .allowSMS(allowSms).birthdayMillis(birthdayMillis).build();
        new NataDB(AppHost.context()).clientsAdd(AppHost.context(), client);
        return client;
    }

    /** An appointment of the client in {@code days} days at {@code hour}:00, one 30-minute treatment. */
    public static Appointment appointment(Client client, int days, int hour, String treatment) {
        // Starts from the current time and resets only the hour and minute, so with days 1 and
        // hour 10 the result is tomorrow at 10:00 plus the current seconds and milliseconds.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        Appointment appointment = new Appointment(time.getTimeInMillis(), client.getID(), client.getFullName(), "");
        appointment.addTreatment(new Treatment(-1, -1, 0, treatment, 100, 30));
        new NataDB(AppHost.context()).appointmentAdd(AppHost.context(), appointment);
        return appointment;
    }

    /** The messages history (CLIENT_MESSAGE_TABLE) as "clientId type text". */
    public static List<String> messages() {
        List<String> list = new ArrayList<>();
        // Ordered by _id, so the list follows insertion order; the type appears as its stored
        // integer.
        try (Cursor cursor = new NataDB(AppHost.context()).getReadableDatabase()
                .rawQuery("SELECT CLIENT_ID, TYPE, TEXT FROM CLIENT_MESSAGE_TABLE ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getLong(0) + " " + cursor.getInt(1) + " " + cursor.getString(2));
            }
        }
        return list;
    }

    /** Lets the app's background threads work a moment, running what they post to the main thread. */
    public static void settle() throws InterruptedException {
        // The condition never holds, so all 30 rounds run, about 300 ms of sleeping.
        await(() -> false, 30);
    }

    /** Lets the app's background threads work, running what they post to the main thread, until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // After about 1000 rounds, roughly 10 seconds, it returns even if done is still false, so
        // callers check the outcome themselves.
        await(done, 1000);
    }

    private static void await(BooleanSupplier done, int times) throws InterruptedException {
        // done is checked before each round; a round runs queued main-thread work, then sleeps 10
        // ms so background threads can post more.
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last pass runs whatever was posted during the final sleep or after done became true.
        ShadowLooper.idleMainLooper();
    }

    public static int smsCoins(String account) {
        // getResult() needs the get() task already complete and the document present, otherwise
        // the read fails instead of waiting.
        return FirebaseFirestore.getInstance().collection("SmsCoins").document(account).get().getResult()
                .toObject(NataFirestoreSmsCoinInfo.class).getExistCount();
    }

    /** The text of the notification posted under this id, null if none. */
    public static String notification(int id) {
        Notification n = shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getNotification(id);
        // An id with no notification gives null; a posted one must carry EXTRA_TEXT.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    public static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first with the parent before its children, so the view itself is tested first and
        // the first match in child order wins; null when nothing matches.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
