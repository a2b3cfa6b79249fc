/*
 * Drives the main dashboard screen: it lists upcoming appointments grouped by day, runs a
 * once-per-second clock, and shows either a subscription medal or, for unsubscribed users, an ad
 * banner, a free-actions counter and rewarded video ads that add free actions. onCreate caches the
 * resources and registers for calendar-sync changes. onCreateCommon, which needs the layout
 * already set, binds the views, starts the clock timer, preloads a rewarded ad and installs the
 * back-press confirmation. onResume refreshes the dashboard and starts background jobs for auto
 * backup, a daily low SMS-coin check and a daily birthday merge. Each appointment view carries its
 * ID as a tag, so the context menu can open that day in the calendar.
 */
package com.dordarel.nata.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.api.client.util.Lists;
import com.google.common.base.Strings;
import com.dordarel.nata.R;
import com.dordarel.nata.about.BuySubscriptionActivity;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.broadcastreceiver.NataSmsSenderNexmoRest;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.AppointmentsData;
import com.dordarel.nata.calendar.CalendarActivity;
import com.dordarel.nata.calendar.CalendarFragmentUtils;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSyncChangeEvent;
import com.dordarel.nata.calendar.sync.google.IGoogleCalendarSyncChangeListener;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataActionCounter;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataDialog;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLocaleHelper;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.common.NataShowcaseTip;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.dbbackup.NataDBBackupRestoreActivity;
import com.dordarel.nata.install.NataInstallChecker;
import com.dordarel.nata.install.NataWorkMode;
import com.dordarel.nata.license.NataInAppBilling;
import com.dordarel.nata.license.NataPurchaseDetails;
import com.dordarel.nata.license.NataSubscriptionsEnum;
import com.dordarel.nata.manualmessages.ManualMessagesAppointmentReminderHelper;
import com.dordarel.nata.manualmessages.ManualMessagesBirthdayGreetingsHelper;
import com.dordarel.nata.reminder.BirthdayGreetingsData;
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.settings.SettingsActivity;
import com.dordarel.nata.smscoins.NataFirestoreSmsCoins;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract base for the tablet and phone dashboard activities. The isTablet flag, read from a
 * resource boolean in onCreate, picks between MenuActivityTablet and MenuActivityPhone where a
 * target class is needed. Listener registration with GoogleCalendarSync is paired between onCreate
 * and onDestroy.
 */
abstract public class MenuActivity extends NataActivity implements IGoogleCalendarSyncChangeListener {

    private static final String TAG = "MenuActivity";

    /**
     * Container that fillDashBoard clears and rebuilds on every refresh.
     */
    protected LinearLayout dashboardLayout;

    private TextView companyNameTextView;
    private TextView dashboardDateTextView;
    private TextView dashboardTimeTextView;
    private TextView freePeriodMessageTextView;
    private RewardedAd mRewardedAd;
    /**
     * Drives the clock; it is cancelled in onDestroy so the task stops posting to this activity.
     */
    private Timer timer = null;
    private AdView adView = null;
    private LinearLayout operationsLayout = null;
    private boolean isTablet = true;
    /**
     * Stays INIT until onCreateCommon asks the install checker. The license callbacks later set it
     * to LICENCED or to the checker's updated mode.
     */
    private NataWorkMode workMode = NataWorkMode.INIT;

    /**
     * Created with the activity, so it belongs to the thread that builds the activity; the timer
     * posts UI updates through it.
     */
    final Handler handler = new Handler();

    public static final String FIRST_USE_TIME_MILLIS_KEY = "FIRST_USE_TIME_MILLIS";

    public static final String SUPPORT_EMAIL = "support@helpdesk.example";

    /**
     * The SMS-coin check and the birthday check use the same key name, but each has its own
     * preferences file, so their timestamps never overwrite each other.
     */
    private static final String BUY_SMS_COINS_CHECK_PREFERENCES_NAME = "BUY_SMS_COINS_CHECK";
    private static final String BUY_SMS_COINS_CHECK_LAST_CHECK_TIME = "LAST_CHECK_TIME";

    private static final String BIRTHDAY_REMINDER_CHECK_PREFERENCES_NAME = "BIRTHDAY_REMINDER_CHECK";
    private static final String BIRTHDAY_REMINDER_CHECK_LAST_CHECK_TIME = "LAST_CHECK_TIME";

    private static final boolean DEBUG_BIRTHDAYS = false;
    private static final boolean DEBUG_MEDAL = false;

    private TextView operationsCounterTextView = null;
    private TextView medalTextView = null;

    /**
     * Appointment picked by the last long press. onCreateContextMenu sets it, and
     * onContextItemSelected reads it to build the calendar intent.
     */
    private AppointmentBase appointment = null;

    /**
     * Assigned in onCreate before any view work, so onCreateCommon, the clock task and the tip and
     * date helpers can use it.
     */
    Resources resources;

    /**
     * Every findViewById here must resolve against a layout that is already set; a missing id
     * returns null and the next setVisibility call throws. The banner, counter, medal and
     * free-period views start hidden, and the license callbacks reveal the ones that apply.
     */
    protected void onCreateCommon() {
        workMode = NataInstallChecker.getInstance().getWorkMode(this);

        companyNameTextView = findViewById(R.id.company_name);
        dashboardDateTextView = findViewById(R.id.dashboard_date);
        dashboardTimeTextView = findViewById(R.id.dashboard_time);
        dashboardLayout = findViewById(R.id.dashboard_layout);
        adView = findViewById(R.id.adView);
        operationsLayout = findViewById(R.id.dashboard_operations_layout);
        operationsCounterTextView = findViewById(R.id.textViewOperationsCounter);
        medalTextView = findViewById(R.id.medal_text_view);
        freePeriodMessageTextView = findViewById(R.id.free_period_message_text_view);
        adView.setVisibility(View.GONE);
        operationsLayout.setVisibility(View.GONE);
        medalTextView.setVisibility(View.GONE);
        freePeriodMessageTextView.setVisibility(View.GONE);

        // Tapping the free-actions badge opens the no-actions-left dialog, unless the user already
        // has more than 80 free actions.
        operationsCounterTextView.setOnClickListener(view -> openCalendarRewardedLaunchDialog());

        // Debug controls stay hidden
        Button testNotificationButton = findViewById(R.id.debug_button_test_notification);
        Button testWizardButton = findViewById(R.id.debug_button_test_init_wizard);
        Button testTipsButton = findViewById(R.id.debug_button_test_init_tips);
        Button testLayoutButton = findViewById(R.id.debug_button_test_layout);
        Button testCrashlyticsButton = findViewById(R.id.debug_button_test_crashlytics);
        Button testSmsButton = findViewById(R.id.debug_button_test_sms);

        findViewById(R.id.debug_values_dimens_name).setVisibility(View.GONE);
        findViewById(R.id.debug_layout_folder_name).setVisibility(View.GONE);
        findViewById(R.id.debug_layout_folder_name).setVisibility(View.GONE);

        testNotificationButton.setVisibility(View.GONE);
        testWizardButton.setVisibility(View.GONE);
        testTipsButton.setVisibility(View.GONE);
        testLayoutButton.setVisibility(View.GONE);
        testCrashlyticsButton.setVisibility(View.GONE);
        testSmsButton.setVisibility(View.GONE);

        // TimerTask.run executes on the timer's own thread, so the TextViews are updated only
        // through handler.post on the activity's thread.
        TimerTask doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    private Calendar calendar;
                    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    private String date = null;
                    private int day = -1;

                    @Override
                    public void run() {
                        calendar = Calendar.getInstance();
                        int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
                        // The date text is recalculated only when the day changes
                        if (date == null || day != thisDay) {
                            date = calcDate();
                        }
                        // SimpleDateFormat is not thread-safe, but this instance is only used
                        // inside the posted runnable, on one thread.
                        String time = sdf.format(new Date());
                        dashboardDateTextView.setText(date);
                        dashboardTimeTextView.setText(time);
                    }

                    private String calcDate() {
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                        // Passing true puts the year on its own line below the weekday, day and
                        // month.
                        return getDateString(resources, calendar, true);
                    }
                });
            }
        };
        timer = new Timer();
        // First tick after 100 ms, then one tick every 1000 ms, until timer.cancel in onDestroy.
        timer.schedule(doAsynchronousTask, 100, 1000);

        // Both calls receive this activity as context.
        SettingsActivity.handleBroadcastReceiver(this);
        NataDBBackup.handleBroadcastReceiver(this);

        // Preloads an ad early, so one is normally ready when showMenuAdRewarded is called; until
        // the load finishes, mRewardedAd is null and showing does nothing.
        loadRewardedAd();

        // Replaces the default back behaviour with a confirmation dialog. The callback is tied to
        // this activity's lifecycle through addCallback(this, ...).
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.i(TAG, "BACK-PRESSED IN DASHBOARD");

                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle(getString(R.string.deshboard_check_if_sure));

                // Exit finishes the activity and then ends the whole process with System.exit, so
                // no other activity of the app stays alive.
                builder.setPositiveButton(getString(R.string.deshboard_check_if_sure_exit), (alertDialogInterface, i) -> {
                    MenuActivity.this.finish();
                    System.exit(0);
                });

                builder.setNeutralButton(getString(R.string.deshboard_check_if_sure_stay), (dialog, arg1) -> dialog.dismiss());

                AlertDialog alertDialog = builder.create();
                // Only the two buttons close the dialog; a tap outside it does not.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Debug helper that posts one notification of each kind (two of the appointment kind), so
     * their layout and click targets can be checked. The View parameter matches the click-listener
     * shape.
     */
    private void testNotifications(View view) {
        Context context = NataLocaleHelper.getLocalUpdatedContext(MenuActivity.this);
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.APPOINTMENT_REMINDER_NEED_TO_SEND, ManualMessagesAppointmentReminderHelper.createAppointmentsNotificationMessageIntent(context, nataDB));
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.BIRTHDAY_GREETINGS_NEED_TO_SEND, ManualMessagesBirthdayGreetingsHelper.createBirthdayGreetingsNotificationMessageIntent(context, nataDB));

        Intent backupRestoreActivityIntent = new Intent(context, NataDBBackupRestoreActivity.class);
        // The notifications for calendar sync and appointments open the dashboard variant that
        // fits this device.
        Class<?> nataActivityClass = isTablet ? MenuActivityTablet.class : MenuActivityPhone.class;
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.BACKUP, backupRestoreActivityIntent , "Space");
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.SYNC_GOOGLE_CALENDAR, nataActivityClass, 54);
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.APPOINTMENT_NOTIFICATION, nataActivityClass, "First test of two messages");
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.APPOINTMENT_NOTIFICATION, nataActivityClass, "Second test of two messages");
    }

    /**
     * Turns the menu showcase back on through NataGeneralParams and confirms it with a toast.
     */
    private void resetWizard(View view) {
        NataGeneralParams.getInstance(this).setShowMenuShowcase(true, true);
        showToastLong("Wizard has been reset.");
    }

    /**
     * Clears the shown tips. For non-subscribed, non-permanent users it also forces the remove-ad
     * showcase past its thresholds.
     */
    private void resetTipsAndShowcase(View view) {
        resetTips();

        if (!NataInAppBilling.getInstance(this).isSubscriptionActiveOrPermanentUser(this)) {
            handleShowcaseRemoveAd(true);
        }
    }

    private void openDebugActivity(View view) {
        startActivity(new Intent(this, DebugActivity.class));
    }

    /**
     * The send call runs on its own thread, because SMS sending through a REST service is network
     * work and cannot run on the main thread. Any exception is only printed.
     */
    private void testSms(View view) {
        String targetMobile = "0500000002";

        new Thread(() -> {
            try{
                new NataSmsSenderNexmoRest(MenuActivity.this).sendSms(MenuActivity.this, "972500000001", targetMobile, "סמס לבדיקה שלישית");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Only BLOCKED counts as limited. INIT, LICENCED and any other mode keep the reminder button
     * and the context menu enabled.
     */
    protected boolean isWorkModeLimited() {
        return workMode == NataWorkMode.BLOCKED;
    }

    /**
     * Shows a dialog with the current license. A permanent user sees only the type. An active
     * subscription shows its type name and whether it auto-renews. Anyone else sees "none". The
     * auto-renew label and value are hidden in both non-subscription cases.
     */
    public void OnMedalClick(View v) {
        Log.i(TAG, "OnMedalClick");
        NataAnalytics.sendScreenName(this, "MainMenuRewardedLaunchDialog");

        NataDialog dialog = new NataDialog(this, R.layout.activity_menu_medal_show_subscription, true);

        Button closeButton = dialog.findViewById(R.id.closeButton);

        TextView subscriptionType = dialog.findViewById(R.id.subscriptionType);
        TextView subscriptionEnabled = dialog.findViewById(R.id.subscriptionEnabled);
        TextView subscriptionEnabledLabel = dialog.findViewById(R.id.subscriptionEnabledLabel);

        NataInAppBilling nataInAppBilling = NataInAppBilling.getInstance(this);

        if (nataInAppBilling.isPermanentUser(this)) {
            subscriptionType.setText(resources.getString(R.string.license_subscription_type_permanent));
            subscriptionEnabledLabel.setVisibility(View.GONE);
            subscriptionEnabled.setVisibility(View.GONE);
        } else {
            if (nataInAppBilling.isSubscriptionOnlyActive(this)) {
                // Read only after isSubscriptionOnlyActive returned true, so a current
                // subscription is expected to exist here.
                NataPurchaseDetails subscription = nataInAppBilling.getCurrentSubscription();
                NataSubscriptionsEnum subscriptionType1 = subscription.getSubscriptionsType();
                String subscriptionTypeName = resources.getString(subscriptionType1.getResourceID());

                subscriptionEnabledLabel.setVisibility(View.VISIBLE);
                subscriptionEnabled.setVisibility(View.VISIBLE);

                subscriptionType.setText(subscriptionTypeName);
                subscriptionEnabled.setText(subscription.isAutoRenewing() ? resources.getString(R.string.yes) : resources.getString(R.string.no));
            } else {
                Log.i(TAG, "updateSubscriptionData: NOT ACTIVE");
                subscriptionType.setText(resources.getString(R.string.license_subscription_type_none));
                subscriptionEnabledLabel.setVisibility(View.GONE);
                subscriptionEnabled.setVisibility(View.GONE);
            }
        }

        closeButton.setOnClickListener(v1 -> dialog.dismiss());

        dialog.show();

    }


    /**
     * Clicking the free-period message opens the subscription purchase screen.
     */
    public void onFreePeriodClick(View view) {
        startActivity(new Intent(this, BuySubscriptionActivity.class));
    }

    /**
     * Licensed path: shows the medal and records the subscription with the action counter. The
     * banner, the counter badge and the free-period text stay hidden from onCreateCommon.
     */
    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
        workMode = NataWorkMode.LICENCED;
        medalTextView.setVisibility(View.VISIBLE);
        NataActionCounter.setLicenseSubscribed(this);

        handleShowMenuShowcase();

        NataInstallChecker.getInstance().updateLicenced(this);
    }

    /**
     * Unlicensed path: refreshes the work mode, shows the free-period text if there is one, may
     * show the remove-ad showcase, loads the banner, reveals the counter badge and sets its number
     * and colour.
     */
    @Override
    public void onLicenseNotSubscribed() {
        workMode = NataInstallChecker.getInstance().getAndUpdateWorkMode(this);

        handleFreePeriod();

        NataActionCounter.setLicenseNotSubscribed(this);

        handleShowcaseRemoveAd();

        initMobileAdBanner(adView);

        operationsLayout.setVisibility(View.VISIBLE);

        updateActionCounterButtonText();
    }

    /**
     * The message view stays hidden when the checker returns null or an empty string.
     */
    private void handleFreePeriod() {
        String freePeriodMessage = NataInstallChecker.getInstance().getFreePeriodMessage(this);

        if (!Strings.isNullOrEmpty(freePeriodMessage)) {
            freePeriodMessageTextView.setText(freePeriodMessage);
            freePeriodMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    private void handleShowcaseRemoveAd() {
        handleShowcaseRemoveAd(false);
    }

    /**
     * Decides whether the remove-ad showcase should appear. With unlimited actions it returns at
     * once. Unless forced, more than 20 free actions skips straight to the menu tips, and so does
     * a time close to the build time. For example, 25 actions unforced means tips only, 12 actions
     * far from build time means the showcase. Forcing skips both checks.
     */
    private void handleShowcaseRemoveAd(boolean force) {
        int freeActions = NataActionCounter.getFreeActions(this);
        boolean isUnlimitedActions = NataActionCounter.isUnlimitedActions(freeActions);
        if (isUnlimitedActions) {
            Log.e(TAG, "ERROR: onLicenseNotSubscribed and isUnlimitedActions - BUG.");
            return;
        }

        if (!force && freeActions > 20) {
            Log.i(TAG, "freeActions is " + freeActions + ", more then 20 skip MenuShowcaseRemoveAd");

            handleShowMenuShowcase();

            return;
        }

        if (!force && isCloseToCompileTime()) {
            Log.i(TAG, "Very close to Build Time, Skip MenuShowcaseRemoveAd.");
        } else {
            // When the showcase closes, an unforced call goes on to the menu tips. A forced call
            // from the debug reset stops there.
            MenuShowcaseRemoveAdListener listener = () -> {
                Log.i(TAG, "Showcase Did Hide.");
                if (!force) {
                    handleShowMenuShowcase();
                }
            };

            Handler handler = new Handler();
            // The showcase is built one second later, anchored on the operations layout.
            handler.postDelayed(() -> {
                MenuShowcaseRemoveAd removeAdShowcase = new MenuShowcaseRemoveAd(MenuActivity.this, operationsLayout);
                removeAdShowcase.showRemoveAdDialog(listener);
            }, 1000);
        }
    }

    /**
     * With unlimited actions the badge keeps its old text. Otherwise it shows the count: red at 0,
     * green for 1 or more.
     */
    public void updateActionCounterButtonText() {
        int freeActions = NataActionCounter.getFreeActions(this);
        boolean isUnlimitedActions = NataActionCounter.isUnlimitedActions(freeActions);
        if (!isUnlimitedActions) {
            operationsCounterTextView.setText(String.valueOf(freeActions));
            if (freeActions == 0) {
                operationsCounterTextView.setBackgroundResource(R.drawable.badge_circle_red);
            } else {
                operationsCounterTextView.setBackgroundResource(R.drawable.badge_circle_green);
            }
        }
    }


    /**
     * Adds the reward to the stored free actions; for example, 3 actions and a reward amount of 1
     * give 4. The badge is then redrawn. The same path runs for the one-action fallback when the
     * ad fails to show.
     */
    void showMenuAdRewarded() {
        showAdRewarded((rewardItem) -> {
            int rewardedAmount = rewardItem.getAmount();
            int freeActions = NataActionCounter.getFreeActions(this);
            NataActionCounter.setFreeActions(this, freeActions + rewardedAmount);
            updateActionCounterButtonText();
        });
    }

    /**
     * Does nothing when no ad is loaded. Otherwise it opens the ad preview activity, sets the
     * full-screen callbacks, shows the ad, and then drops the reference and starts loading the
     * next one, because a rewarded ad object can be shown only once.
     */
    private void showAdRewarded(NataActivity.NataRewardedVideoAdListener adListener) {
        if (mRewardedAd != null) {

            startAdPreviewActivity();

            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Log.i(TAG, "Ad Rewarded Video: onAdClicked");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.i(TAG, "Ad Rewarded Video: onAdDismissedFullScreenContent");
                }

                // If showing fails, the preview activity is closed, the error code is sent to
                // analytics by name, and the listener still receives a one-action reward, so the
                // user is not left without actions.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    int errorCode = adError.getCode();
                    Log.i(TAG, "Ad Rewarded Video: onRewardedVideoAdFailedToLoad errorCode=" + errorCode);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    stopAdPreviewActivity();

                    String msg = "Ad Rewarded Video Failed To Load (" + errorCode + "): ";
                    // Only these four show-error codes get names. Any other code is reported as
                    // UNKNOWN with its number.
                    switch (errorCode) {
                        case FullScreenContentCallback.ERROR_CODE_INTERNAL_ERROR:
                            msg += "INTERNAL_ERROR";
                            break;
                        case FullScreenContentCallback.ERROR_CODE_AD_REUSED:
                            msg += "AD_REUSED";
                            break;
                        case FullScreenContentCallback.ERROR_CODE_NOT_READY:
                            msg += "NOT_READY";
                            break;
                        case FullScreenContentCallback.ERROR_CODE_APP_NOT_FOREGROUND:
                            msg += "APP_NOT_FOREGROUND";
                            break;
                        default:
                            msg += "UNKNOWN";

                    }
                    NataAnalytics.sendEvent(MenuActivity.this, "NataActivity", msg);

                    // The user still gets one action when the ad fails to show
                    RewardItem rewardItem = new RewardItem() {
                        @Override
                        public int getAmount() {
                            return 1;
                        }

                        @Override
                        public String getType() {
                            return "Nata Action";
                        }
                    };

                    adListener.onRewarded(rewardItem);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Log.i(TAG, "Ad Rewarded Video: onAdImpression");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    Log.i(TAG, "Ad Rewarded Video: onAdShowedFullScreenContent");
                }
            });

            Activity activityContext = this;
            // The reward callback passes the reward on to the listener first and then logs it to
            // analytics as amount plus type.
            mRewardedAd.show(activityContext, rewardItem -> {
                // Handle the reward.
                String rewardText = rewardItem.getAmount() + " " + rewardItem.getType();
                Log.i(TAG, "Ad Rewarded Video: onRewarded: " + rewardText);
                adListener.onRewarded(rewardItem);
                NataAnalytics.sendEvent(this, "NataActivity", "Ad Rewarded Video Rewarded: " + rewardText);
            });
            mRewardedAd = null;
            loadRewardedAd();
        }
    }

    /**
     * The load is asynchronous: mRewardedAd is set only in onAdLoaded and set back to null on
     * failure, which is the case showAdRewarded checks for.
     */
    private void loadRewardedAd() {
        // Use an activity context to get the rewarded video instance.
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d(TAG, "Ad was loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                        mRewardedAd = null;
                    }
                });
    }


    /**
     * Users with more than 80 free actions get no dialog; at exactly 80 or below it is shown.
     */
    public void openCalendarRewardedLaunchDialog() {
        int freeActions = NataActionCounter.getFreeActions(this);

        if (freeActions > 80) {
            Log.i(TAG, "Reach more then 80 Free Actions, skip openCalendarRewardedLaunchDialog.");
            return;
        }

        NoMoreActionsLeftDialog dialog = new NoMoreActionsLeftDialog(this);
        dialog.show();
    }

    /**
     * Currently means showing the context-menu tip, keyed "MenuTipContextMenu" for
     * NataShowcaseTip.
     */
    void handleShowMenuShowcase() {
        handleShowTips();
    }

    private void handleShowTips() {
        addTip(new NataShowcaseTip(this, "MenuTipContextMenu", resources.getString(R.string.showcase_menu_tip_context_menu_content)));
    }

    /**
     * Resources and the tablet flag are cached here, before onCreateCommon and the clock task use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = this.getResources();
        isTablet = resources.getBoolean(R.bool.isTablet);
        GoogleCalendarSync.getInstance().addGoogleCalendarChangeListener(this);
    }

    /**
     * Builds weekday, a comma, the day number and the month name, then a newline or a space, then
     * the year. For example, day 5 gives "<weekday>, 5 <month>" followed by the year on the next
     * line when isInNewLine is true. Weekday and month names come from CalendarFragmentUtils and
     * the given resources.
     */
    public static String getDateString(Resources resources, Calendar calendar, boolean isInNewLine) {

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int monthInt = calendar.get(Calendar.MONTH);
        int dayOfWeekInt = calendar.get(Calendar.DAY_OF_WEEK);
        String dayOfWeek = CalendarFragmentUtils.getWeekDay(resources, dayOfWeekInt);
        String month = CalendarFragmentUtils.getMonthString(resources, monthInt);
        return dayOfWeek + ", " + day + " " + month + (isInNewLine ? "\n" : " ") + year;
    }


    @Override
    public void googleCalendarChanged(GoogleCalendarSyncChangeEvent event) {
        // The change event may arrive off the main thread, so the rebuild, which touches views, is
        // posted to the UI thread.
        runOnUiThread(this::fillDashBoard);
    }

    /**
     * The banner is paused before super.onPause, and onResume resumes it only after the same null
     * check.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Releases the banner, stops the clock, lets billing clean up and unregisters the
     * calendar-sync listener registered in onCreate.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();

        NataInAppBilling.getInstance(this).onDestroy(this);

        GoogleCalendarSync.getInstance().removeGoogleCalendarChangeListener(this);
    }

    /**
     * Each return to the screen reloads the company name, rebuilds the appointment list and the
     * badge, and starts the backup, SMS-coin and birthday checks. The last three decide for
     * themselves whether there is work to do.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }

        super.onResume();

        NataGeneralParams generalParams = NataGeneralParams.getInstance(this);

        companyNameTextView.setText(generalParams.getCompanyName());

        fillDashBoard();

        updateActionCounterButtonText();

        handleBackup();

        handleBuySmsCoins(generalParams);

        handleClientsBirthday(generalParams);
    }

    /**
     * Runs only when birthday reminders and SMS coins are both enabled and an account name is set.
     * At most once per day it uploads, on a background thread, the clients that have a birthday
     * but are missing from the remote birthday list.
     */
    private void handleClientsBirthday(NataGeneralParams generalParams) {
        if (!generalParams.isBirthdayReminder() || !generalParams.isSmsCoinsEnable()) {
            return;
        }

        String smsCoinAccount = generalParams.getSmsCoinsAccount();

        if (Strings.isNullOrEmpty(smsCoinAccount)) {
            Log.w(TAG, "SmsCoinsAccount is NULL or Empty");
            return;
        }

        new Thread(() -> {
            try {
                SharedPreferences sp = getSharedPreferences(BIRTHDAY_REMINDER_CHECK_PREFERENCES_NAME, Context.MODE_PRIVATE);

                long lastCheck = sp.getLong(BIRTHDAY_REMINDER_CHECK_LAST_CHECK_TIME, 0);
                long curr = System.currentTimeMillis();
                if (curr - lastCheck > ONE_DAY_IN_MILLIS) {
                    // The timestamp is written before the merge, so a failed merge is not retried
                    // until a day has passed.
                    sp.edit().putLong(BIRTHDAY_REMINDER_CHECK_LAST_CHECK_TIME, curr).apply();

                    Log.d(TAG, "Merge Birthday - Start");
                    // The five-second pause runs on the background thread, not the UI thread.
                    Thread.sleep(5000);

                    ReminderManager reminderManager = ReminderManager.getInstance(this);

                    // Contacts are included only when read permission is granted.
                    List<Client> clientListDb = nataDB.clientsGetWithBirthday(MenuActivity.this, NataPermissions.contactsIsReadPermitted(MenuActivity.this));
                    List<BirthdayGreetingsData> birthdayGreetingsDataListFirestore = reminderManager.getBirthdayDataList(smsCoinAccount);

                    List<Client> clientListToCreate = Lists.newArrayList();

                    reminderManager.getAndStorePushNotificationToken(smsCoinAccount);

                    // Only clients that are not already in the remote list are queued, so the
                    // merge does not add duplicates.
                    for (Client client : clientListDb) {
                        if (!ReminderManager.isClientExistInFirestore(birthdayGreetingsDataListFirestore, client)) {
                            clientListToCreate.add(client);
                        }
                    }

                    if (!clientListToCreate.isEmpty()) {
                        reminderManager.addBirthdays(MenuActivity.this, nataDB, generalParams, clientListToCreate);
                    }

                    Log.d(TAG, "Merge Birthday - Finish");
                }
            } catch (Exception ex) {
                Log.e(TAG, ": ", ex);
            }
        }).start();
    }

    /**
     * At most once per 24 hours (86,400,000 ms, well inside int range), reads the purchased
     * SMS-coin count on a background thread and shows the buy prompt on the UI thread when fewer
     * than 15 are left. For example, 14 coins prompt and 15 do not. The timestamp is stored only
     * after the count has been read.
     */
    private void handleBuySmsCoins(NataGeneralParams generalParams) {
        if (!generalParams.isSmsCoinsEnable()) {
            return;
        }

        new Thread(() -> {
            SharedPreferences sp = getSharedPreferences(BUY_SMS_COINS_CHECK_PREFERENCES_NAME, Context.MODE_PRIVATE);

            long lastCheck = sp.getLong(BUY_SMS_COINS_CHECK_LAST_CHECK_TIME, 0);
            long curr = System.currentTimeMillis();
            if ((curr - lastCheck) > (1000 * 60 * 60 * 24)) {
                int smsCoinsLeftInDb = NataFirestoreSmsCoins.getInstance().getPurchasedSmsCoinsCount(MenuActivity.this);

                if (smsCoinsLeftInDb < 15) {
                    runOnUiThread(() -> new MenuAskBuySmsCoins(MenuActivity.this, smsCoinsLeftInDb));
                }

                sp.edit().putLong(BUY_SMS_COINS_CHECK_LAST_CHECK_TIME, curr).apply();
            }
        }).start();
    }

    /**
     * The check runs on the calling thread; only the backup itself runs on a new thread.
     */
    private void handleBackup() {
        if (NataDBBackup.getInstance().isBackupNeeded(this)) {
            new Thread(() -> NataDBBackup.getInstance().doAutoBackup(this)).start();
        }
    }

    /**
     * Rebuilds the appointment list from today's midnight through dashboardDays days ahead. An
     * empty result leaves the layout empty. For each day it adds a title, at most one
     * send-reminders button on the reminder day, the all-day items, then the timed items, with
     * spacer wrappers in between.
     */
    private void fillDashBoard() {
        dashboardLayout.removeAllViews();

        // get dashboard days constant from user shared preferences
        NataGeneralParams generalParams = NataGeneralParams.getInstance(this);

        long startDayTime = CalendarFragmentUtils.getStartOfDayMillis(Calendar.getInstance());

        Calendar calendar = Calendar.getInstance();
        int dashboardDays = generalParams.getDashboardDays();
        int daysBefore = generalParams.getAppointmentsReminderDaysBefore();
        boolean isReminderEnabled = generalParams.isAppointmentsReminderEnable();

        calendar.setTimeInMillis(startDayTime);
        calendar.add(Calendar.DAY_OF_YEAR, dashboardDays);
        long endDate = calendar.getTimeInMillis();

        AppointmentsData appointmentsData = nataDB.appointmentGet(startDayTime, endDate, true);

        Map<String, AppointmentsData.DayAppointments> appointmentsDataFutureMap = appointmentsData.getFutureAppointmentsMapByDay();

        if (appointmentsDataFutureMap.isEmpty()) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        boolean isRTL = generalParams.isRTL();
        boolean isReminderTextViewAdded = false;
        int reminderAppointmentCount = 0;
        Button sendMessageManualButton = null;

        for (String appointmentDateString : appointmentsDataFutureMap.keySet()) {
            AppointmentsData.DayAppointments dayAppointments = appointmentsDataFutureMap.get(appointmentDateString);

            if (dayAppointments == null || dayAppointments.isEmpty())
                continue;

            AppointmentBase firstAppointment = dayAppointments.firstAppointment();
            long appointmentTime = firstAppointment.getStartTimeMillis();

            // Whole days between today's midnight and the day's first appointment. For example, an
            // appointment 36 hours after midnight gives 1, so the title is "tomorrow", and a
            // reminder set 1 day before matches that day.
            int index = (int) ((appointmentTime - startDayTime) / ONE_DAY_IN_MILLIS);
            addDayTitle(index, firstAppointment);

            boolean isReminderDay = isReminderEnabled && daysBefore == index;

            // The button is added at most once and only when the work mode is not BLOCKED.
            // isReminderTextViewAdded being true therefore guarantees that sendMessageManualButton
            // is not null below.
            if (isReminderDay && !isReminderTextViewAdded) {
                if (isWorkModeLimited()) {
                    Log.i(TAG, "in fillDashBoard() - Work Mode - BLOCKED");
                } else {
                    sendMessageManualButton = createSendRemindersButton();
                    ViewGroup wrapper = createWrapper(this, R.style.DashBoardSendNotificationWrapperButtonStyle);
                    wrapper.addView(sendMessageManualButton);
                    dashboardLayout.addView(wrapper);
                    isReminderTextViewAdded = true;
                }
            }

            //To Move the all-day event to the top of the screen
            dashboardLayout.addView(createEmptyWrapper(this, true));

            List<AppointmentBase> allDayList = dayAppointments.getAllDayList();
            List<AppointmentBase> appointmentsList = dayAppointments.getAppointmentList();

            if (!allDayList.isEmpty()) {
                for (AppointmentBase appointment : allDayList) {
                    addAppointment(width, isRTL, appointment);
                }
                //To Move the all-day event to the top of the screen
                dashboardLayout.addView(createEmptyWrapper(this, true));
            }

            if (!appointmentsList.isEmpty()) {
                dashboardLayout.addView(createEmptyWrapper(this, false));

                for (AppointmentBase appointment : appointmentsList) {
                    addAppointment(width, isRTL, appointment);
                    // Only timed appointments are counted. A reminder day that has only all-day
                    // items leaves the count at 0.
                    if (isReminderDay) {
                        reminderAppointmentCount++;
                    }
                }
            }

            if (!dayAppointments.isEmpty()) {
                dashboardLayout.addView(createEmptyWrapper(this, false));
            }
        }

        // A reminder day with no timed appointments keeps its button in the layout, but hides it.
        if (isReminderTextViewAdded && reminderAppointmentCount == 0) {
            sendMessageManualButton.setVisibility(View.GONE);
        }
    }

    /**
     * The appointment supplies its text style, chosen from the tablet flag and the screen width,
     * and its wrapper style. The text view is wrapped before it is added to the dashboard.
     */
    private void addAppointment(int width, boolean isRtl, AppointmentBase appointment) {
        int appoStyle = appointment.getMenuStyle(isTablet, width);
        int wrapperStyle = appointment.getMenuWrapperStyle();

        TextView tvAppoitmnet = createAppointmentTextView(this, appointment, isRtl, appoStyle);
        ViewGroup wrapper = createWrapper(this, wrapperStyle);

        wrapper.addView(tvAppoitmnet);
        dashboardLayout.addView(wrapper);
    }

    /**
     * Index 0 shows only "today", index 1 shows "tomorrow" plus the date, and any other index
     * shows the date alone. Here the date is on one line, with a space before the year.
     */
    private void addDayTitle(int index, AppointmentBase firstAppointment) {
        long time = firstAppointment.getStartTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String dayStr = getDateString(resources, c, false);

        TextView tw;

        switch (index) {
            case 0:
                tw = createDayTextView(this, R.style.DashBoardAppointmentTitleTodayTextView);
                tw.setText(resources.getString(R.string.calendar_today));
                break;
            case 1:
                tw = createDayTextView(this, R.style.DashBoardAppointmentTitleTomorrowTextView);
                tw.setText(resources.getString(R.string.calendar_tomorrow) + ": " + dayStr);
                break;
            default:
                tw = createDayTextView(this, R.style.DashBoardAppointmentTitleRestTextView);
                tw.setText(dayStr);
        }

        dashboardLayout.addView(tw);
    }

    /**
     * Empty LinearLayouts that act as spacers; the all-day and appointment styles set their look.
     */
    private static ViewGroup createEmptyWrapper(Context context, boolean isAllDay) {
        int style = isAllDay ? R.style.DashBoardAppointmentWrapperAllDay : R.style.DashBoardAppointmentWrapperAppointment;
        return new LinearLayout(new ContextThemeWrapper(context, style));
    }

    private static ViewGroup createWrapper(Context context, int style) {
        return new LinearLayout(new ContextThemeWrapper(context, style));
    }

    /**
     * Day titles get no side margin; appointment texts get 20 dp on each side.
     */
    private static TextView createDayTextView(Context context, int style) {
        return createTextView(context, style, 0);
    }

    /**
     * Registers the view for a context menu and stores the ID as a string tag. For example, ID 42
     * becomes "42", which onCreateContextMenu parses back with Long.parseLong.
     */
    private static TextView createAppointmentTextView(Activity activity, AppointmentBase appointment, boolean isRtl, int style) {
        TextView tvAppointment = createTextView(activity, style, 20);
        tvAppointment.setElevation(10.0F);
        // The appointment ID is read back in onCreateContextMenu
        tvAppointment.setTag("" + appointment.getID());
        tvAppointment.setText(appointment.toDayDisplayString(activity, true, isRtl));
        activity.registerForContextMenu(tvAppointment);
        if (isRtl) {
            tvAppointment.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        return tvAppointment;
    }

    /**
     * The style is given both through the theme wrapper and as the default style resource, and 20
     * dp start and end margins are converted to pixels. A tap opens manual reminder sending.
     */
    private Button createSendRemindersButton() {
        Button sendRemindersButton = new Button(new ContextThemeWrapper(this, R.style.DashBoardSendNotificationButtonStyle), null, R.style.DashBoardSendNotificationButtonStyle);
        sendRemindersButton.setText(R.string.deshboard_send_reminders);
        sendRemindersButton.setOnClickListener(view -> startManualMessagesActivity());

        int pixelUnitsFromDpUnits = NataScreenUtils.getPixelUnitsFromDpUnits(this, 20);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(pixelUnitsFromDpUnits);
        layoutParams.setMarginEnd(pixelUnitsFromDpUnits);
        sendRemindersButton.setLayoutParams(layoutParams);
        return sendRemindersButton;
    }

    /**
     * Full width with weight 1, content height, and the same dp margin on both sides, converted to
     * pixels for the device.
     */
    private static TextView createTextView(Context context, int style, int marginDp) {
        int pixelUnitsFromDpUnits = NataScreenUtils.getPixelUnitsFromDpUnits(context, marginDp);
        TextView textView = new TextView(new ContextThemeWrapper(context, style));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        layoutParams.setMarginStart(pixelUnitsFromDpUnits);
        layoutParams.setMarginEnd(pixelUnitsFromDpUnits);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * The helper returns null when there is nothing to send; the user then gets a toast instead of
     * an empty screen.
     */
    private void startManualMessagesActivity() {
        Intent intent = ManualMessagesAppointmentReminderHelper.createAppointmentsNotificationMessageIntent(this, nataDB);
        if (intent == null) {
            showToastLong(R.string.manual_messages_sender_no_data, new Object[0]);
            return;
        }
        startActivity(intent);
    }

    /**
     * Nothing is inflated in BLOCKED mode, with an empty or non-numeric tag, or when the ID is not
     * in the database. In those cases no item exists, so onContextItemSelected cannot run with a
     * stale appointment from this press.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (isWorkModeLimited()) {
            Log.i(TAG, "in onCreateContextMenu() - Work Mode - BLOCKED");
            return;
        }

        String idStr = view.getTag().toString();
        Log.i(TAG, "in onCreateContextMenu() - Appointment ID: " + idStr);

        if (idStr.isEmpty()) {
            Log.e(TAG, "idStr.isEmpty()");
            return;
        }

        long appointmentID;
        try {
            appointmentID = Long.parseLong(idStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, ":", e);
            return;
        }

        // Stored in the field so the item handler can read it after the menu closes.
        appointment = nataDB.appointmentGetByID(appointmentID);
        if (appointment == null) {
            Log.e(TAG, "Appointment " + appointmentID + " is NULL !!!");
            return;
        }

        getMenuInflater().inflate(R.menu.popup_menu_dashboard, menu);
        menu.setHeaderTitle(appointment.toDayDisplayString(this, true, NataGeneralParams.getInstance(this).isRTL()));
    }

    /**
     * Only the go-to-day item is handled; any other item returns false for default handling. The
     * calendar opens in day view at the appointment's start time, and the launch goes through
     * NataActionCounter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_goto_day) {
            return false;
        }

        Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
        intent.putExtra("AppointmentID", appointment.getID());
        intent.putExtra("Date", appointment.getStartTimeMillis());
        intent.putExtra("ViewType", CalendarViewType.DAY);
        NataActionCounter.startActivity(this, intent);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "in onActivityResult() - requestCode: " + requestCode);

        // Only request code 1001 is checked. A non-OK result is logged, with RESULT_CANCELED
        // labelled as canceled and any other code shown as unknown with its value.
        if (requestCode == 1001 && resultCode != Activity.RESULT_OK) {
            String msg = resultCode == Activity.RESULT_CANCELED ? "Operation Canceled (0)" : "Unknown (" + resultCode + ")";
            Log.e(TAG, "PURCHASE_DATA resultCode: " + msg);
        }
    }

    /**
     * Reflects the resource boolean read in onCreate; it keeps its default of true until then.
     */
    public boolean isTablet() {
        return isTablet;
    }

}
