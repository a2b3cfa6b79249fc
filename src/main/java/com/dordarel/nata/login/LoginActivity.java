/*
 * Start screen that routes the user to the wizard, a password prompt, or straight to the menu.
 * onCreate clears logs, reports the app standby bucket on Android P and later, then picks the
 * route from NataGeneralParams. onLogin checks the typed password and opens the phone or tablet
 * menu on success. The back key is held back so this screen cannot be left with it.
 */
package com.dordarel.nata.login;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.menu.MenuActivityTablet;
import com.dordarel.nata.wizard.WizardActivity;

public class LoginActivity extends NataActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Static, so failed attempts add up across instances of this activity until the process ends;
     * a successful login does not reset it.
     */
    private static int loginCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        NataGeneralUtil.clearNataLogs();

        // getAppStandbyBucket exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null) {
                int appStandbyBucket = usageStatsManager.getAppStandbyBucket();
                Log.i(TAG, "appStandbyBucket: " + appStandbyBucket);
                NataAnalytics.sendEvent(this,TAG,"appStandbyBucket: " + appStandbyBucket);
            }
        }

        final NataGeneralParams params = NataGeneralParams.getInstance(this);

        // The login or menu path runs when either condition holds; only when both fail is the
        // wizard opened and this activity finished.
        if (isCloseToCompileTime() || params.isShowMenuShowcase() == false) {
            Log.i(TAG,"Test: " + this.getResources().getString(R.string.login_enter_password));

            if (params.hasPassword()) {
                Log.i(TAG, "Password Defined, Open Login.");
                NataAnalytics.sendScreenName(this, getClass().getSimpleName());
                setContentView(R.layout.activity_login);
                final EditText editText = findViewById(R.id.editTextPassword);
                showKeyboard(this, editText);
            } else {
                Log.i(TAG, "No Password Defined, Skip Login.");
                startMenuActivity();
            }
        } else {
            // Finishing here keeps this activity out of the back stack behind the wizard.
            startActivity(new Intent(this, WizardActivity.class));
            finish();
        }
    }

    public void onLogin(View view) {
        NataGeneralParams instance = NataGeneralParams.getInstance(this);
        EditText editText = findViewById(R.id.editTextPassword);

        // The field is cleared right after reading, before the check, so the text is gone whether
        // login succeeds or fails.
        String password = editText.getText().toString();
        Log.d(TAG, "onLogin");

        // Clear Password For Security Reasons
        editText.setText("");

        if (instance.login(password)) {
            Log.d(TAG, "onLogin - Start Menu Activity");
            startMenuActivity();
        } else {
            Log.d(TAG, "onLogin - Invalid Login ...");
            ++loginCounter;
            // The process exits on exactly the fifth failure; a new process starts the static
            // counter again from 0.
            if (loginCounter == 5) {
                System.exit(-1);
            }
        }
    }

    private void startMenuActivity() {
        // finish only schedules destruction, so the following startActivity still runs and
        // launches the menu.
        finish();         // close LoginActivity
        // The boolean resource picks the layout family, so the device's resource qualifiers decide
        // which menu activity opens.
        if (getResources().getBoolean(R.bool.isTablet)) {
            startActivity(new Intent(this, MenuActivityTablet.class));
        } else {
            startActivity(new Intent(this, MenuActivityPhone.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed without reaching the superclass, so its default back handling is
        // skipped; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG,"onBackPressed: Wait Wait ...");
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
