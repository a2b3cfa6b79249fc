/*
 * Sends SMS messages by posting JSON to an SMS REST service through Volley. The constructor signs
 * in, waits on a Firestore read of the API key and secret from the Common collection, and resolves
 * the device's country code. sendSms then normalizes both numbers with that code, posts the
 * request and waits synchronously for the JSON reply. Every outcome, including exceptions, is
 * turned into a NataSmsSendStatus. Both the constructor and sendSms block the calling thread.
 */
package com.dordarel.nata.broadcastreceiver;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.common.NataVolley;
import com.dordarel.nata.install.InstallCheckerFirestore;
import com.dordarel.nata.settings.NataPhoneUtil;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Send SMS Via Nexmo REST
 */
public class NataSmsSenderNexmoRest implements NataSmsSender {
    private static final String TAG = NataSmsSenderNexmoRest.class.getSimpleName();

    private static final String FIRESTORE_COMMON_NEXMO_CREDENTIALS = "NexmoCredentials";
    /**
     * The endpoint can be replaced through the nata.sms.url system property; the default asks for
     * unicode text.
     */
    private static final String NEXMO_URL = System.getProperty("nata.sms.url", "https://rest.nexmo.com/sms/json?type=unicode");

    /**
     * Set only when login succeeds and the credentials document exists; otherwise both fields stay
     * null.
     */
    private String countryCode;
    private FirestoreCommonNexmoCredentials nexmoCredentials;

    public NataSmsSenderNexmoRest(Context ctx) throws Exception {
        if (InstallCheckerFirestore.doLogin()) {
            // Tasks.await blocks until the Firestore read finishes, and a failed task throws out
            // of the constructor.
            DocumentSnapshot snapshot = Tasks.await(FirebaseFirestore.getInstance().collection("Common").document(FIRESTORE_COMMON_NEXMO_CREDENTIALS).get());

            if (Objects.requireNonNull(snapshot).exists()) {
                this.nexmoCredentials = snapshot.toObject(FirestoreCommonNexmoCredentials.class);
                // A missing credentials object, key, secret or country code throws
                // NullPointerException from the constructor.
                Objects.requireNonNull(this.nexmoCredentials);
                Objects.requireNonNull(this.nexmoCredentials.getApiKey());
                Objects.requireNonNull(this.nexmoCredentials.getApiSecret());
                this.countryCode = NataNetworkUtils.getCountryCode(ctx);
                Objects.requireNonNull(this.countryCode);
            } else {
                Log.e(TAG, FIRESTORE_COMMON_NEXMO_CREDENTIALS + " NOT Exists in Firestore !!!");
            }
        } else {
            Log.e(TAG, "Failed to Login to Firebase !!!");
        }
    }

    @Override
    public NataSmsSendStatus sendSms(Context ctx, String from, String to, String text) {
        String normalizedFrom = from;
        // A sender equal to the app name is sent as-is as a text sender ID; any other value must
        // normalize to a phone number.
        if (!(ctx.getString(R.string.app_name)).equals(normalizedFrom)) {
            normalizedFrom = NataPhoneUtil.normalizePhoneNumber(normalizedFrom, countryCode);
            if (normalizedFrom == null) {
                return new NataSmsSendStatus("Failed to Normalize 'From' Phone Number");
            }
        }
        String normalizedTo = NataPhoneUtil.normalizePhoneNumber(to, countryCode);
        if (normalizedTo == null) {
            return new NataSmsSendStatus("Failed to Normalize 'To' Phone Number");
        }

        Log.i(TAG, "Sending SMS Message with Length: " + text.length() + " chars.");

        try {
            JSONObject payload = new JSONObject().
                    put("from", normalizedFrom).
                    put("to", normalizedTo).
                    put("text", text).
                    put("api_key", nexmoCredentials.getApiKey()).
                    put("api_secret", nexmoCredentials.getApiSecret());

            // RequestFuture serves as both the success and the error listener, so get() below
            // returns the response or throws the Volley error wrapped in an ExecutionException.
            RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NEXMO_URL, payload, requestFuture, requestFuture);
            NataVolley.getInstance(ctx).addToRequestQueue(jsonObjectRequest);

            // Waits at most 30 seconds; a timeout throws TimeoutException, which the catch turns
            // into a failed status.
            JSONObject json = requestFuture.get(30, TimeUnit.SECONDS);

            // The reply must report a nonzero message-count, list exactly that many messages, and
            // give status 0 for each. For example, message-count 2 with two entries of status 0
            // succeeds with count 2; if the second entry has status 1, the result is the failure
            // "status should be 0, it is: 1".
            int messageCount = json.getInt("message-count");
            if (messageCount == 0) {
                return new NataSmsSendStatus("messageCount should be greater then 1, it is: " + messageCount);
            }

            JSONArray messages = json.getJSONArray("messages");
            if (messages.length() != messageCount) {
                return new NataSmsSendStatus("messages count should be " + messageCount + ", it is: " + messages.length());
            }

            int status;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject jsonObject = (JSONObject) messages.get(i);
                status = jsonObject.getInt("status");
                if (status != 0) {
                    return new NataSmsSendStatus("status should be 0, it is: " + status);
                }
            }

            // On success the whole JSON reply becomes the status text.
            return new NataSmsSendStatus(json.toString(), messageCount);
        } catch (Exception e) {
            Log.e(TAG, "Failed to Send SMS: ", e);
            return new NataSmsSendStatus(e.getMessage());
        }
    }
}
