/*
 * Hosts the monthly balance screen: a ViewPager of month pages driven by BalancePagerAdapter, a
 * "month year" header, and buttons that forward to the adapter. The activity owns the displayed
 * month in calendar. The dateChanged callback (from IBalanceManager) and onNowClick update it,
 * push it to the adapter and redraw the header. The month is saved and restored across recreation.
 * Context-menu edit and delete are forwarded to the adapter, which acts on the selected movement.
 * The ad banner stays hidden until the license callback reports no subscription.
 */
package com.dordarel.nata.balance;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarFragmentUtils;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataShowcaseTip;
import com.dordarel.nata.common.NataViewPagerPosEnum;

import java.util.Calendar;

public class BalanceActivity extends NataActivity implements IBalanceManager {

    private static final String TAG = BalanceActivity.class.getSimpleName();
    /**
     * Bundle key under which the displayed month's time in millis is saved.
     */
    private static final String BUNDLE_SAVE_CURRENT_MILLIS = "CurrentMillis";

    private BalancePagerAdapter pagerAdapter;
    private TextView monthTextView;
    private Resources resources;
    private AdView adView = null;
    /**
     * Shared by reference with the adapter through setCalendar in dateChanged, not copied.
     */
    private Calendar calendar = Calendar.getInstance();

    public void onBackClick(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    //
    //    Called when the activity is first created.
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "In onCreate");

        setContentView(R.layout.activity_balance);

        final ViewPager pager = (ViewPager) findViewById(R.id.balance_pager);
        pagerAdapter = new BalancePagerAdapter(pager, getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        // The pager opens on the page marked as current by NataViewPagerPosEnum.
        pager.setCurrentItem(NataViewPagerPosEnum.POS_CUR.getVal(), false);

        resources = getResources();

        TextView balanceTitleTextView = (TextView)findViewById(R.id.balance_title);
        String currencySymbol = NataGeneralParams.getCurrencySign(this, resources);
        balanceTitleTextView.setText(getString(R.string.activity_balance_title) + " (" + currencySymbol + ")");

        monthTextView = (TextView)findViewById(R.id.text_select_month);

        // Must run after resources and monthTextView are assigned, because showDate reads both.
        showDate();

        // The banner stays hidden here; onLicenseNotSubscribed later initialises it, and the null
        // check tolerates layouts without it.
        adView = (AdView) findViewById(R.id.adView);
        if(null != adView) {
            adView.setVisibility(View.GONE);
        }

        // use the normal floating action button size
        FloatingActionButton btnFab = findViewById(R.id.balance_floating_action_button);
        btnFab.setSize(FloatingActionButton.SIZE_NORMAL);

        handleShowTips();

        Log.d(TAG, "In onCreate - Done");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unhandled items return false so other context-menu handlers still get a chance.
        switch (item.getItemId()) {
            case R.id.menu_edit:
                pagerAdapter.editClick();
                return true;
            case R.id.menu_delete:
                pagerAdapter.deleteClick();
                return true;
        }
        return false;
    }

    private void handleShowTips() {
        addTip(new NataShowcaseTip(this, "BalanceTipNavigate", R.string.showcase_balance_tip_navigate_content));
        addTip(new NataShowcaseTip(this, "BalanceTipLongPress", R.string.showcase_tip_long_press_context_menu));
    }

    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

    /**
     * This activity has no edit buttons to toggle, so the fragment's enable/disable calls are
     * ignored.
     */
    @Override
    public void enableEditButtons(boolean enable) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "In onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        long savedDateMillis = savedInstanceState.getLong(BUNDLE_SAVE_CURRENT_MILLIS);
        // getLong returns 0 when the key is absent, so only a positive saved value replaces the
        // current month and is pushed to the pager.
        if(savedDateMillis > 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(savedDateMillis);
            dateChanged(calendar);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "In onSaveInstanceState");

        super.onSaveInstanceState(outState);

        outState.putLong(BUNDLE_SAVE_CURRENT_MILLIS, calendar.getTimeInMillis());
    }

    @Override
    public void dateChanged(Calendar newCalendar) {
        // The new Calendar object itself becomes the shared month, so later changes to it by the
        // adapter or fragments are seen here too.
        calendar = newCalendar;
        pagerAdapter.setCalendar(calendar);

        showDate();
    }

    private void showDate() {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so March arrives as 2.
        String monthString = CalendarFragmentUtils.getMonthString(resources, month);   // 0-11 (!)

        String monthTextString = monthString + " " + year;
        monthTextView.setText(monthTextString);
    }

    public void onNowClick(View view) {
        // A fresh Calendar resets both the month and the day to the current time.
        calendar = Calendar.getInstance();
        pagerAdapter.onNowClick(calendar);

        showDate();
    }

    public void onNewClick(View view) {
        pagerAdapter.newClick();
    }

    public void onMoveClick(View view) {
        pagerAdapter.moveClick();
    }

}
