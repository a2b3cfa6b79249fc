/*
 * Base activity for the app's screens, tying theme, locale, database, analytics, ads, tips and
 * calendar sync into the lifecycle. attachBaseContext wraps the context and opens NataDB before
 * onCreate runs. onCreate applies the stored theme, reports the screen name and checks the
 * subscription on a worker thread, then calls the overridable license hooks on the UI thread.
 * Resume re-applies the theme, resumes periodic calendar sync and shows queued tips, and pause
 * stops that sync. Static members share one toast slot and one interstitial timestamp across all
 * subclasses, so a toast or ad in one screen affects the others.
 */
package com.dordarel.nata.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.dordarel.nata.BuildConfig;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.license.NataInAppBilling;
import com.dordarel.nata.menu.MenuActivity;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.menu.MenuActivityTablet;

import java.util.Locale;

public abstract class NataActivity extends AppCompatActivity {

    private static final String TAG = "NataActivity";

    /**
     * Created in onCreate; the tip methods check for null because they may be called before that.
     */
    private NataShowcaseTipsManager tipsManager;

    protected final String ANALYTICS_CATEGORY = "NataActivity";

    /**
     * 86,400,000 ms; the product is computed in int, which it fits, then widened to long.
     */
    public static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Shared by all subclasses, so an interstitial in one screen delays ads in the others; the
     * initial 0 lets the first request through.
     */
    private static long adInterstitialLastShowMillis = 0;
    protected static final int THIRTY_MINUTES_IN_MILLIS = 1000 * 60 * 30; // minimum before showing Ad once after each build.
    protected static final boolean ADS_DEBUG = false;

    private InterstitialAd mInterstitialAd;

    protected NataDB nataDB;

    /**
     * Read in attachBaseContext, which runs before onCreate, so a subclass must set it in a
     * constructor or field initializer for handleDefaults to run.
     */
    protected boolean setLocalDefaults = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // Delegates with analytics enabled, so the screen name is sent and the license is checked
        // unless a subclass calls the two-argument form itself.
        onCreate(savedInstanceState, true);

        // Add the following line to enable vector backgrounds on older devices:
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Passing false skips both the screen-name report and the license check, not just analytics.
     */
    protected void onCreate(Bundle savedInstanceState, boolean sendScreenNameToAnalytics) {
		super.onCreate(savedInstanceState);

        tipsManager = new NataShowcaseTipsManager(NataActivity.this);
        // The theme comes from NataGeneralParams and goes through the overridden setTheme, so the
        // application context gets it too.
        setTheme(NataGeneralParams.getInstance(NataActivity.this).getTheme().getThemeResourceValueActivity());

        if (sendScreenNameToAnalytics) {
            NataAnalytics.sendScreenName(this, this.getClass().getSimpleName());
            checkLicenseStatus();
        }

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs first so normal key handling still happens. Only a back press on the task's
        // root activity, when that activity is not a menu, is redirected. It opens the tablet or
        // phone menu chosen by R.bool.isTablet with NEW_TASK and CLEAR_TOP, finishes this activity
        // and reports the key as unhandled.
        boolean ret = super.onKeyDown(keyCode, event);

        // back key was pressed from a top-level activity, go to MenuActivity and close everything else
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot() && !(this instanceof MenuActivity)) {
            Class c = getResources().getBoolean(R.bool.isTablet) ? MenuActivityTablet.class : MenuActivityPhone.class;
            Intent i = new Intent(this, c);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return false;
        }

        return ret;
    }

    public void resetTips() {
        if (tipsManager != null) {
            tipsManager.resetTips();
        }
    }

    public void addTip(NataShowcaseTip tip) {
        if (tipsManager != null) {
            tipsManager.addTip(tip);
        }
    }

    /**
     * Called on the UI thread by checkLicenseStatus when isSubscriptionActiveOrPermanentUser
     * returns true; empty by default.
     */
    public void onLicenseSubscribed() {

    }

    /**
     * Counterpart hook for a false result; empty by default.
     */
    public void onLicenseNotSubscribed() {

    }

    /**
     * Only getInstance runs on the worker thread; the subscription query and the hook run after
     * runOnUiThread posts back.
     */
    private void checkLicenseStatus() {
        new Thread(() -> {
            final NataInAppBilling nataInAppBilling = NataInAppBilling.getInstance(NataActivity.this);
            runOnUiThread(() -> {
                if (nataInAppBilling.isSubscriptionActiveOrPermanentUser(NataActivity.this)) {
                    Log.i(TAG, "Subscription Active - OK");
                    onLicenseSubscribed();
                } else {
                    Log.i(TAG, "Subscription NOT Active");
                    onLicenseNotSubscribed();
                }
            });
        }).start();
    }

    /**
     * Holds the last toast shown from any activity, so runToast can cancel it before the next one
     * appears.
     */
    private static Toast toast;

    /**
     * Overridable; the base builds a request with no extra settings.
     */
    protected AdRequest createAdRequest() {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        return adRequestBuilder.build();
    }

    protected void startAdPreviewActivity() {
        Intent intent = new Intent(NataActivity.this, NataAdPreviewActivity.class);
        // NO_HISTORY keeps the preview out of the back stack once it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    protected void stopAdPreviewActivity() {
        // Broadcasts the finish action that NataAdPreviewActivity listens for.
        Intent intent = new Intent(NataAdPreviewActivity.ACTION_FINISH_ACTIVITY);
        sendBroadcast(intent);
    }

    /**
     * Throttles interstitials by the shared timestamp. With a 30-minute minimum (1,800,000 ms) and
     * the last ad 600,000 ms ago, it logs 1200 seconds left and returns. Otherwise it shows the
     * preview screen and records the time before loading, so a failed load also restarts the wait.
     * It then loads and shows the ad.
     */
    protected void handleMobileAdInterstitial(final String adInterstitialUnitId, int minTimeInMillisFromLastAd) {
        long timeNow = System.currentTimeMillis();

        long timeDiff = timeNow - adInterstitialLastShowMillis;
        if (timeDiff < minTimeInMillisFromLastAd) {
            Log.i(TAG, "Ad Interstitial: Skip: " + ((minTimeInMillisFromLastAd - timeDiff) / 1000) + " Seconds Left to next Ad.");
            return;
        }

        // start activity preview
        startAdPreviewActivity();

        adInterstitialLastShowMillis = timeNow;

        // Load Interstitial Ad
        InterstitialAd.load(this, adInterstitialUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {

                mInterstitialAd = interstitialAd;
                Log.i(TAG, "Ads: onAdLoaded");
                NataAnalytics.sendEvent(NataActivity.this, ANALYTICS_CATEGORY, "Ad Interstitial Loaded");

                if (mInterstitialAd != null) {

                    // The preview is closed first, since it only covers the wait for the load.
                    stopAdPreviewActivity();
                    interstitialAd.show(NataActivity.this);

                } else {
                    Log.d(TAG, "The interstitial ad wasn't ready yet.");
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.d(TAG, adError.toString());
                mInterstitialAd = null;

                // The preview is also closed on failure, so the user is not left on a wait screen
                // whose back button is blocked.
                stopAdPreviewActivity();

                NataAnalytics.sendEvent(NataActivity.this, ANALYTICS_CATEGORY, "Ad Interstitial Failed To Load");
            }
        });

    }

    /**
     * Hook called after a banner loads and is made visible; empty by default.
     */
    protected void onAdLoadedAndVisible() {

    }

    protected void initMobileAdBanner(final AdView adView) {

        // Banners are skipped entirely within 30 minutes after the build time; see
        // isCloseToCompileTime.
        if (isCloseToCompileTime()) {
            Log.i(TAG, "Very close to Build Time, Skip AdBanner.");
            return;
        }

        if (adView == null) {
            Log.i(TAG, "adView is NULL for " + this.getClass().getSimpleName());
            return;
        }

        // Initialize the Google Mobile Ads SDK on a background thread.
        // This should be done once before loading ads.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i(TAG, "MobileAds.initialize Complete");
            }
        });

        // The request is built through the overridable createAdRequest.
        adView.loadAd(createAdRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Ad Banner: onAdLoaded");
                // The view is made visible only when an ad arrives; subclasses are then told
                // through onAdLoadedAndVisible.
                adView.setVisibility(View.VISIBLE);
                onAdLoadedAndVisible();
                NataAnalytics.sendEvent(NataActivity.this, ANALYTICS_CATEGORY, "Ad Banner Loaded");
            }
            @Override
            public void onAdFailedToLoad(@NonNull final LoadAdError adError) {
                Log.i(TAG, "Ad Banner: onAdFailedToLoad (errorCode: " + adError.getCode() + ", message: " + adError.getMessage() + ")");
                String errorMsg = "Ad Banner Failed To Load (" + adError.getCode() + "): ";
                // Turns the code into a readable suffix for the analytics event. For example, a
                // network failure yields "Ad Banner Failed To Load (<code>): NETWORK_ERROR", and
                // unlisted codes get UNKNOWN.
                switch (adError.getCode()) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorMsg += "INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorMsg += "INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorMsg += "NETWORK_ERROR";
                        break;
                    case  AdRequest.ERROR_CODE_NO_FILL:
                        errorMsg += "NO_FILL";
                        break;
                    default:
                        errorMsg += "UNKNOWN";
                }

                NataAnalytics.sendEvent(NataActivity.this, ANALYTICS_CATEGORY, errorMsg);
            }
            @Override
            public void onAdOpened() {
                Log.i(TAG, "Ad Banner: onAdOpened");
                adView.setVisibility(View.VISIBLE);
                NataAnalytics.sendEvent(NataActivity.this, ANALYTICS_CATEGORY, "Ad Banner Opened");
            }
            @Override
            public void onAdClosed() {
                Log.i(TAG, "Ad Banner: onAdClosed");
                NataAnalytics.sendEvent(NataActivity.this, ANALYTICS_CATEGORY, "Ad Banner Closed");
            }
        });
    }

    private static void runToast(Toast newToast) {
        // cancel the previously shown toast before showing the new one
        if (toast != null) {
            toast.cancel();
        }
        toast = newToast;
        toast.show();
    }

    public static void showToast(Context context, Resources resources, int duration, int resID, Object... args) {

        // args are formatted into the string resource by Resources.getString.
        Toast toast = Toast.makeText(context, resources.getString(resID, args), duration);
        runToast(toast);
    }

    public static void showToast(Context context, int duration, CharSequence msgIdentifier) {

        Toast toast = Toast.makeText(context, msgIdentifier, duration);
        runToast(toast);
    }

    public void showToastLong(int resID, Object... args) {
        showToast(this, getResources(), Toast.LENGTH_LONG, resID, args);
    }

    protected void showToastLong(CharSequence identifier) {
        showToast(this, Toast.LENGTH_LONG, identifier);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, " ---> " + this.getClass().getSimpleName() + " onPause");

        // Pause periodic Google Calendar Synchronization.
        GoogleCalendarSync.getInstance().pausePeriodicSync(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, " ---> " + this.getClass().getSimpleName() + " onResume");

        // Re-applies the stored theme on each resume, not only at creation.
        setTheme(NataGeneralParams.getInstance(NataActivity.this).getTheme().getThemeResourceValueActivity());

        // Continue periodic Google Calendar Synchronization.
        GoogleCalendarSync.getInstance().pausePeriodicSync(false);

        // Tips added with addTip are shown on every resume once the manager exists.
        if (tipsManager != null) {
            tipsManager.showTips();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // Also sets the theme on the application context, so it follows the activity's theme.
        getApplicationContext().setTheme(resid);
    }

    @FunctionalInterface
    public interface NataRewardedVideoAdListener {
        void onRewarded(RewardItem item);
    }

    @Override
	protected void attachBaseContext(Context newBase) {
        // The wrapper from NataLocaleHelper replaces newBase as this activity's base context.
        ContextWrapper context = NataLocaleHelper.generateNewContextWrapper(newBase);

        Log.i(TAG, "Calling super.attachBaseContext ...");
        // A failure here is logged and swallowed, and the database and defaults below are still
        // set up.
        try {
            super.attachBaseContext(context);
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to call to attachBaseContext: ", throwable);
        }

        Log.i(TAG, "Calling new NataDB ...");
        // Created before onCreate, so nataDB is ready for subclasses from their first lifecycle
        // call.
        nataDB = new NataDB(this);
        NataGeneralParams instance = NataGeneralParams.getInstance(this);
        // Defaults are applied only when setLocalDefaults is true, using Locale.getDefault().
        if (setLocalDefaults) {
            instance.handleDefaults(this, Locale.getDefault());
        }
	}

    /**
     * Uses the field's window token; does nothing when the input service is missing.
     */
    public static void hideKeyboard(Context context, EditText etEdit) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etEdit.getWindowToken(), 0);
        }
    }

    protected static void showKeyboard(Context context, EditText etEdit) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void showErrorMessage(int resID, Object... args) {
        // An empty prefix makes the dialog title start with a space before the error word.
        showErrorMessage("", resID, args);
    }

    protected void showErrorMessage(String errorStart, int resID, Object... args) {

        // String.format with the default locale fills the resource template with args.
        String message = String.format(getString(resID), args);

        showErrorMessage(errorStart, message);
    }

    protected void showErrorMessage(String errorStart, int resID) {
        showErrorMessage(errorStart, getResources().getString(resID));
    }

    /**
     * The title is errorStart, a space and the localized error string. The OK button only closes
     * the dialog, and touches outside are ignored.
     */
    protected void showErrorMessage(String errorStart, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message) .setTitle(errorStart + " " + getResources().getString(R.string.error));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Compares now with BuildConfig.BUILD_TIME_MILLIS. Twelve minutes after the build, diff is
     * under 1,800,000 ms, so it logs 30 - 12 = 18 minutes left and returns true. A clock set
     * before the build gives a negative diff and also returns true.
     */
    public static boolean isCloseToCompileTime() {

        long currentDateInMillis = System.currentTimeMillis();

        long diff = currentDateInMillis - BuildConfig.BUILD_TIME_MILLIS;

        if (diff < THIRTY_MINUTES_IN_MILLIS) {
            long minutesLeft = ((THIRTY_MINUTES_IN_MILLIS / 1000) / 60) - ((diff / 1000) / 60);

            Log.i("NataActivity", "Less then 30 Minutes from Build (" + minutesLeft + " Minutes Left).");
            return true;
        }

        return false;
    }

    /**
     * Selects the first position whose item equals value; if none matches, the selection is left
     * as it was.
     */
    public static void selectSpinnerValue(Spinner spinner, Object value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
