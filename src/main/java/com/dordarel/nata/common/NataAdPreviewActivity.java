/*
 * Placeholder screen shown while an interstitial loads, closed by the broadcast from
 * NataActivity.stopAdPreviewActivity. It registers the finish receiver in onCreate and unregisters
 * it in onStop. It swallows back presses and finishes itself whenever it is paused. Being a
 * NataActivity, it also gets the base theme, analytics and license check.
 */
package com.dordarel.nata.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;

import com.dordarel.nata.R;

public class NataAdPreviewActivity extends NataActivity {

    private static final String TAG = "AdPreviewActivity";
    private BroadcastReceiver broadcastReceiver = null;

    /**
     * Shared with NataActivity, which sends it to close this screen.
     */
    static final String ACTION_FINISH_ACTIVITY = "Finish_Preview_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial_preview);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "onReceive: action: " + action);
                // Only the finish action closes the screen; any other action is logged and
                // ignored.
                if(action != null && action.equals(ACTION_FINISH_ACTIVITY)) {
                    Log.i(TAG, "onReceive: " + ACTION_FINISH_ACTIVITY);
                    finish();
                }
            }
        };
        Log.d(TAG, "SDK_INT: " + Build.VERSION.SDK_INT + " (TIRAMISU=" + Build.VERSION_CODES.TIRAMISU +")");
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // trigger it; older versions have no such flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH_ACTIVITY), RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH_ACTIVITY));
        }
        // Back presses are consumed and only logged, so the user stays here until the load ends.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {

            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Log.w(TAG, "onBackPressed: " + "Wait Wait ...");
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        try {
            // IllegalArgumentException means the receiver is not registered, as on a second
            // onStop; it is logged instead of crashing.
            unregisterReceiver(broadcastReceiver);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, ": ", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.w(TAG, "onPause: Closing ...");

        // Losing the foreground, for example when another activity opens above it, ends this
        // screen.
        finish();
    }
}
