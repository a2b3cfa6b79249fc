/*
 * Hosts a calendar screen that swaps day, week and month swipe fragments in one container and
 * keeps a shared Calendar as the selected date. onCreate reads the start date and view type from
 * the launch intent, falling back to the stored view type, and hands the Calendar to whichever
 * fragment becomes current. The fragments report date changes back through dateChanged, which
 * refreshes the header label. Header buttons, a navigation drawer on non-tablet layouts, activity
 * results and Google calendar sync events are all routed to the current fragment. The activity
 * also drives the ad banner and interstitial and the system UI flags, and stays registered with
 * GoogleCalendarSync and ReminderManager until onDestroy.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSyncChangeEvent;
import com.dordarel.nata.calendar.sync.google.IGoogleCalendarSyncChangeListener;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataShowcaseTip;
import com.dordarel.nata.install.NataInstallChecker;
import com.dordarel.nata.install.NataWorkMode;
import com.dordarel.nata.reminder.ReminderManager;

import java.util.Calendar;
import java.util.List;

public class CalendarActivity extends NataActivity implements ICalendarManager, IGoogleCalendarSyncChangeListener {

    static final String ANALYTICS_CATEGORY = "Calendar";
    public static final String INTENT_APPOINTMENT_ID = "AppointmentID";
    public static final String INTENT_VIEW_TYPE = "ViewType";
    public static final String INTENT_DATE = "Date";
    private static final String TAG = "CalendarActivity";
    /**
     * Flags used while the system bars are shown: content is laid out full screen and behind the
     * navigation bar, with stable insets, so the layout does not jump when the bars are hidden
     * later.
     */
    private static final int SYSTEM_UI_VISIBLE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * The same layout flags plus hiding the navigation bar in immersive mode, used when the bars
     * are hidden.
     */
    private static final int SYSTEM_UI_NON_VISIBLE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * The selected date shared with the fragments; it is replaced in onCreate, dateChanged and
     * onNowClick, and handed to each fragment as it becomes current.
     */
    private Calendar calendar = Calendar.getInstance();
    private final CalendarSwipeFragmentDay calendarFragmentDay = new CalendarSwipeFragmentDay();
    private final CalendarSwipeFragmentMonth calendarFragmentMonth = new CalendarSwipeFragmentMonth();
    private final CalendarSwipeFragmentWeek calendarFragmentWeek = new CalendarSwipeFragmentWeek();
    /**
     * Starts as the month fragment, so selectFragment always has a fragment to deactivate and this
     * field is never null.
     */
    private CalendarSwipeFragment<?> currentView = calendarFragmentMonth;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Tells toggleSystemUI which flag set to apply next: true means the visible flags.
     */
    private boolean systemUIVisible = true;
    private Resources resources;
    private TextView textViewDate = null;
    /**
     * Read from a resource in onCreate; drawerToggle is created only when this is false, so every
     * use of drawerToggle is guarded by this flag.
     */
    private boolean isTablet = true;
    private AdView adView = null;
    private View calendarContentView;
    /**
     * Last ad view visibility seen by onAdLoadedAndVisible; -1 matches no visibility value, so the
     * first call always refreshes.
     */
    private int prevAdViewVisibility = -1;

    public void onBackClick(View view) {
        finish();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        resources = getResources();
        textViewDate = findViewById(R.id.text_date);
        calendarContentView = findViewById(R.id.calendar_fragment_container);
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        // Zero defaults mean no appointment and no start date were passed; appointmentID is only
        // logged here.
        long appointmentID = 0;
        long currentDate = 0;
        CalendarViewType tmpViewType = null;
        Intent intent = getIntent();
        if (intent != null) {
            appointmentID = intent.getLongExtra(INTENT_APPOINTMENT_ID, 0);
            currentDate = intent.getLongExtra(INTENT_DATE, 0);
            tmpViewType = (CalendarViewType) intent.getSerializableExtra(INTENT_VIEW_TYPE);
            Log.i(TAG,"appointmentID " + appointmentID);
        }
        CalendarViewType viewType = tmpViewType;
        // No view type in the intent, so the type stored in the general params is used.
        if (viewType == null) {
            viewType = NataGeneralParams.getInstance(this).getCalendarViewType();
            Log.i(TAG,"ViewType (From DB): " + viewType);
        } else {
            Log.i(TAG,"ViewType: " + viewType);
        }
        // A zero date keeps the current time set by the field initializer.
        if (currentDate != 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDate);
        }
        // The calendar must be fully set up before selectView, since selectFragment hands it to
        // the new fragment.
        CalendarFirstDayOfWeek.updateCalendar(this, calendar);
        selectView(viewType);
        // systemUIVisible starts true, so this first call applies the visible flags and leaves the
        // field false.
        toggleSystemUI();

        isTablet = resources.getBoolean(R.bool.isTablet);
        if (!isTablet) {
            onCreateDrawerLayout();
        }
        // The day fragment gets its manager here even when another view is selected first.
        calendarFragmentDay.setCalendarManager(this);
        GoogleCalendarSync.getInstance().addGoogleCalendarChangeListener(this);
        // The ReminderManager lookup runs on a worker thread, so onCreate does not wait for it. The
        // registration runs on the main thread, as the removal in onDestroy does, and is skipped
        // once the activity is destroyed.
        new Thread(() -> {
            ReminderManager reminderManager = ReminderManager.getInstance(this);
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    reminderManager.addAppointmentsChangeListener(this);
                }
            });
        }).start();
        FloatingActionButton floatingActionButton = findViewById(R.id.floating_action_button);
        floatingActionButton.setSize(FloatingActionButton.SIZE_NORMAL);
        handleShowTips();
    }

    @Override
    protected void onAdLoadedAndVisible() {
        Log.i(TAG,"onAdLoadedAndVisible");
        // Refreshes only when the visibility differs from the last call, e.g. GONE followed by
        // VISIBLE; repeated calls with the same visibility do nothing.
        int visibility = adView.getVisibility();
        if (prevAdViewVisibility != visibility) {
            Log.i(TAG,"onAdLoadedAndVisible - Refresh ...");
            prevAdViewVisibility = visibility;
            // After the banner's visibility changes, the fragment is refreshed and the container
            // is redrawn and laid out again.
            currentView.refreshFragment();
            calendarContentView.invalidate();
            calendarContentView.requestLayout();
        }
    }

    private void handleShowTips() {
        addTip(new NataShowcaseTip(this, "CalendarTipNavigate", resources.getString(R.string.showcase_calendar_tip_navigate_content)));
        addTip(new NataShowcaseTip(this, "CalendarTipContextMenu", resources.getString(R.string.showcase_calendar_tip_context_menu_content)));
    }

    private void handleMobileAdInterstitial() {
        if (isCloseToCompileTime()) {
            Log.i(TAG,"Very close to Build Time, Skip AdInterstitial.");
            return; // Will not show AD too soon after the build time.
        }
        handleMobileAdInterstitial("ca-app-pub-0000000000000000/0000000000", 40000);
    }

    @Override
    public void onLicenseNotSubscribed() {
        // The interstitial is attempted only in the FREE_HEAVY_ADS work mode; the banner is set up
        // whenever the license is not subscribed.
        if (NataInstallChecker.getInstance().getAndUpdateWorkMode(this) == NataWorkMode.FREE_HEAVY_ADS) {
            handleMobileAdInterstitial();
        }
        initMobileAdBanner(adView);
    }

    @Override
    public void onLicenseSubscribed() {
        // Nothing to do ...
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the superclass teardown; both listener registrations
        // made in onCreate are removed afterwards.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        GoogleCalendarSync.getInstance().removeGoogleCalendarChangeListener(this);
        ReminderManager.getInstance(this).removeAppointmentsChangeListener(this);
    }

    @SuppressWarnings("unchecked")
    protected void onCreateDrawerLayout() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerListView = findViewById(R.id.left_drawer);
        Toolbar drawerToolbar = findViewById(R.id.calendar_toolbar);
        // Item order fixes the drawer positions selectItem maps back to: 0 adds a new appointment,
        // 1 day, 2 week, 3 month.
        List<CalendarDrawerItem> menuItems = Lists.newArrayList();
        menuItems.add(new CalendarDrawerItem(R.string.add_new, this::handleOnNewClick));
        menuItems.add(new CalendarDrawerItem(R.string.calendar_activity_day, () -> selectView(CalendarViewType.DAY)));
        menuItems.add(new CalendarDrawerItem(R.string.calendar_activity_week, () -> selectView(CalendarViewType.WEEK)));
        menuItems.add(new CalendarDrawerItem(R.string.calendar_activity_month, () -> selectView(CalendarViewType.MONTH)));

        CalendarDrawerItemAdapter adapter = new CalendarDrawerItemAdapter(this, menuItems);
        drawerListView.setAdapter(adapter);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());
        // The toggle ties the drawer to the toolbar's navigation button; each open or close
        // rebuilds the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, drawerToolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar icon to the drawer's current state; onPostCreate syncs again after
        // any saved state is restored.
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        // Looks the item up by list position, runs its action and then closes the drawer; e.g.
        // position 2 switches to the week view.
        CalendarDrawerItem menuItem = ((CalendarDrawerItemAdapter) drawerListView.getAdapter()).getItem(position);
        Log.d(TAG, "menuItemName: " + resources.getString(menuItem.getNameRes()));
        menuItem.getClickListener().onClick();
        drawerLayout.closeDrawer(drawerListView);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle exists only when the drawer was built in onCreate, that is on non-tablet
        // layouts.
        if (!isTablet) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isTablet) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void onDaySelectClick(View view) {
        // The fragment handles the tapped day first, so the header then shows the date it chose.
        currentView.dayViewSelected(view);
        showDate();
    }

    public void onDayClick(View v) {
        Log.d(TAG,"onDayClick");
        selectView(CalendarViewType.DAY);
    }

    public void onMonthClick(View view) {
        Log.d(TAG,"onMonthClick");
        selectView(CalendarViewType.MONTH);
    }

    public void onWeekClick(View view) {
        Log.d(TAG,"onWeekClick");
        selectView(CalendarViewType.WEEK);
    }

    @Override
    public void onStart() {
        super.onStart();
        showDate();  // updates the header label
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called only when the superclass handled the back key and returned true; the
        // result is passed on unchanged.
        boolean retval = super.onKeyDown(keyCode, event);
        if (retval) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
            }
        }
        return retval;
    }

    private void toggleSystemUI() {
        View decorView = getWindow().getDecorView();
        // Applies the set the field names and then flips the field, so calls alternate: from true
        // it applies the visible flags and leaves false, and the next call applies the hidden
        // flags and leaves true.
        int uiOptions = (systemUIVisible ? SYSTEM_UI_VISIBLE_FLAGS : SYSTEM_UI_NON_VISIBLE_FLAGS);
        decorView.setSystemUiVisibility(uiOptions);
        systemUIVisible = !systemUIVisible;
    }

    public void onShowSystemMenuClick(View view) {
        toggleSystemUI();
        // The fragment receives the field's value after toggleSystemUI has flipped it.
        currentView.onShowSystemMenuClick(view, systemUIVisible);
    }

    public void onNewClick(View view) {
        handleOnNewClick();
    }

    public void handleOnNewClick() {
        Intent intent = new Intent(getApplicationContext(), CalendarAppointmentAddActivity.class);
        // The new appointment's start time comes from the current fragment; the add screen's
        // result comes back through onActivityResult.
        intent.putExtra("TimeInMillis", currentView.getNewTimeMillis());
        intent.putExtra("Type", CalendarAppointmentAddActivity.Type.ADD.getVal());
        startActivityForResult(intent, CalendarAppointmentAddActivity.INTENT_REQUEST_ADD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");
        // Every result, whatever its request or result code, is forwarded to the current fragment.
        currentView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Method used by the fragments to change the value of the date selected.
     * @param calendar  The new date (actually time) selected.
     */
    @Override
    public void dateChanged(Calendar calendar) {
        // The fragment's own Calendar object is kept, not a copy, so later changes the fragment
        // makes to it are seen here too.
        this.calendar = calendar;
        showDate();
    }

    /**
     * Update the current view to the current time.
     */
    public void onNowClick(View view) {
        // A fresh Calendar with the first-day-of-week setting applied is pushed to the fragment
        // before nowPressed is called.
        calendar = Calendar.getInstance();
        CalendarFirstDayOfWeek.updateCalendar(this, calendar);
        currentView.setCalendar(calendar);
        currentView.nowPressed();
        showDate();
    }

    private void showDate() {
        // The view may be missing from the layout; the label text always comes from the current
        // fragment.
        if (textViewDate != null)
            textViewDate.setText(currentView.getDisplayDate());
    }

    /**
     * Switch to the given view type and remember it as the selected one.
     */
    protected void selectView(CalendarViewType viewType) {
        // The header must be updated after selectFragment, since it reads its text from the
        // fragment just chosen; the stored type is what onCreate falls back to when the intent has
        // none.
        selectViewButtons(viewType);
        selectFragment(viewType);
        showDate();
        NataGeneralParams.getInstance(this).setCalendarViewType(viewType, true);
    }

    /**
     * Switch to selected view.
     */
    private void selectFragment(CalendarViewType viewType) {
        Log.d(TAG,"selectFragment: " + viewType);
        // The outgoing fragment is deactivated before currentView is replaced.
        if (currentView != null) {
            currentView.deactivateView();
        }
        switch(viewType) {
            case MONTH: currentView = calendarFragmentMonth; break;
            case WEEK: currentView = calendarFragmentWeek; break;
            // Any type other than MONTH or WEEK falls back to the day view.
            case DAY: default: currentView = calendarFragmentDay; break;
        }
        currentView.setCalendarManager(this);
        currentView.setCalendar(calendar);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each switch replaces the container's fragment and is added to the back stack.
        transaction.replace(calendarContentView.getId(), currentView);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void selectViewButtons(CalendarViewType viewType) {
        TextView titleBackDay = findViewById(R.id.text_select_day);
        TextView titleBackWeek = findViewById(R.id.text_select_week);
        TextView titleBackMonth = findViewById(R.id.text_select_month);
        // Returns when the layout has no view-selector buttons; the week and month buttons must
        // exist whenever the day button does.
        if (titleBackDay == null)
            return;
        switch(viewType) {
            case DAY:
                titleBackDay.setBackgroundResource(R.drawable.calendar_button_selected);
                titleBackWeek.setBackgroundResource(R.drawable.solid_border_title);
                titleBackMonth.setBackgroundResource(R.drawable.solid_border_title);
                break;
            case MONTH:
                titleBackDay.setBackgroundResource(R.drawable.solid_border_title);
                titleBackWeek.setBackgroundResource(R.drawable.solid_border_title);
                titleBackMonth.setBackgroundResource(R.drawable.calendar_button_selected);
                break;
            case WEEK:
                titleBackDay.setBackgroundResource(R.drawable.solid_border_title);
                titleBackWeek.setBackgroundResource(R.drawable.calendar_button_selected);
                titleBackMonth.setBackgroundResource(R.drawable.solid_border_title);
                break;
        }
    }

    @Override
    public void googleCalendarChanged(GoogleCalendarSyncChangeEvent event) {
        // Sync changes go only to the fragment currently shown.
        currentView.googleCalendarChanged(event);
    }

    @FunctionalInterface
    private interface CalendarOnClickListener {
        void onClick();
    }

    /**
     * Pairs a drawer label string resource with the action run when that row is tapped.
     */
    private static class CalendarDrawerItem {
        private final int nameRes;
        private final CalendarOnClickListener clickListener;

        CalendarDrawerItem(int nameRes, CalendarOnClickListener clickListener) {
            this.nameRes = nameRes;
            this.clickListener = clickListener;
        }

        CalendarOnClickListener getClickListener() {
            return clickListener;
        }

        int getNameRes() {
            return nameRes;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Shows each drawer item's label in a listview_menu_item row.
     */
    private static class CalendarDrawerItemAdapter extends ArrayAdapter<CalendarDrawerItem> {
        private final int layoutResourceId;
        private final Activity activity;

        CalendarDrawerItemAdapter(Activity activity, List<CalendarDrawerItem> objects) {
            super(activity, R.layout.listview_menu_item, objects);
            this.layoutResourceId = R.layout.listview_menu_item;
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView;
            // A row is inflated only when there is no recycled view to reuse.
            if(row == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

            }
            CalendarDrawerItem menuItem = getItem(position);
            TextView titleView = row.findViewById(R.id.menuItemNameTextView);
            if (menuItem != null) {
                titleView.setText(menuItem.getNameRes());
            }
            return row;
        }
    }

    protected AdView getAdView() {
        return adView;
    }

    @Override
    public Calendar getCalendar() {
        return calendar;
    }
}
