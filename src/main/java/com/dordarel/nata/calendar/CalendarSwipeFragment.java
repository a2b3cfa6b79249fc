/*
 * Hosts a ViewPager of calendar page fragments of type T and forwards navigation, date, selection,
 * activity-result and sync calls to a CalendarPagerAdapter. initAndCreateView inflates the pager,
 * builds the adapter with the calendar manager set earlier, and registers a global layout
 * listener. That listener attaches the adapter on the first layout pass after creation, and again
 * after an orientation change, both guarded by fragmentViewNeedToUpdate. setCalendarManager must
 * be called before the view is created, because the adapter receives the manager when it is
 * constructed. Most forwarded calls do nothing until the adapter exists.
 */
package com.dordarel.nata.calendar;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordarel.nata.R;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSyncChangeEvent;
import com.dordarel.nata.calendar.sync.google.IGoogleCalendarSyncChangeListener;
import com.dordarel.nata.common.NataViewPagerPosEnum;

import java.util.Calendar;

/**
 * T must be both a Fragment and an ICalendarFragment; it is the page type whose class is handed to
 * the adapter.
 */
public abstract class CalendarSwipeFragment<T extends Fragment & ICalendarFragment> extends Fragment implements ICalendar, IGoogleCalendarSyncChangeListener {

    private static final String TAG = CalendarSwipeFragment.class.getSimpleName();

    private CalendarPagerAdapter<T>  pagerAdapter               = null;
    private ViewPager                viewPager                  = null;
    /**
     * Set when the pager needs its adapter attached again; cleared by the layout pass that
     * attaches it.
     */
    private boolean                  fragmentViewNeedToUpdate   = false;

    /**
     * Must be set through setCalendarManager before initAndCreateView, since the adapter is given
     * this value when it is built; null until then.
     */
    private ICalendarManager calendarManager      = null;

    /**
     * Kept so onDestroyView can unregister the same listener instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;

    abstract public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);


    /**
     * Called from each subclass's onCreateView with its page fragment class; it builds a fresh
     * adapter every time the view is created and returns the pager as the fragment's root view.
     */
    ViewPager initAndCreateView(LayoutInflater inflater, ViewGroup container, Class<T> fragmentClass) {

        Log.d(TAG, "initAndCreateView");

        viewPager =  (ViewPager)inflater.inflate(R.layout.activity_calendar_view_pager, container,false);

        pagerAdapter = new CalendarPagerAdapter<>(fragmentClass,
                viewPager,
                getFragmentManager(),
                calendarManager);

        // The adapter is attached once the pager has been laid out
        ViewTreeObserver viewTreeObserver = viewPager.getViewTreeObserver();
        // This listener fires on every layout pass until the view is destroyed. The update flag makes
        // only the first pass after creation or an orientation change attach the adapter.
        globalLayoutListener = this::handleOnGlobalLayout;
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

        fragmentViewNeedToUpdate = true;

        Log.d(TAG, "initAndCreateView - Done");

        return viewPager;
    }

    /**
     * Only the pass after the flag is set does any work: it attaches the adapter, jumps to the
     * current-position page without animation, and forces a redraw and a data refresh. Every later
     * pass returns at once.
     */
    private void handleOnGlobalLayout() {

        if( !fragmentViewNeedToUpdate) {
            return;
        }

        Log.d(TAG, "onGlobalLayout - setAdapter");

        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(NataViewPagerPosEnum.POS_CUR.getVal(), false);

        viewPager.invalidate();
        pagerAdapter.notifyDataSetChanged();

        fragmentViewNeedToUpdate = false;

        Log.d(TAG, "onGlobalLayout - Done");
    }

    /**
     * Passes through to the adapter; has no effect before a view has been created.
     */
    void deactivateView() {

        if( pagerAdapter != null) {
            pagerAdapter.deactivateView();
        }
    }



    @Override
    public void onDestroyView() {

        // The view is already detached here, so the listener is taken off the window's observer,
        // to which the pager's observer was merged when it was attached.
        if( globalLayoutListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }

        super.onDestroyView();
    }

    /**
     * Either orientation re-arms the flag, so the next layout pass re-attaches the adapter to the
     * resized pager; other orientation values leave the flag unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fragmentViewNeedToUpdate = true;
        }
        else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fragmentViewNeedToUpdate = true;
        }

    }



    @Override
    public void setCalendar(Calendar newCalendar) {

        if( pagerAdapter != null) {
            pagerAdapter.setCalendar(newCalendar);
        } else {
            Log.e(TAG, "setCalendar: pagerAdapter is NULL !!!");
        }
    }

    @Override
    public void nextPressed() {

        if( pagerAdapter != null){
            pagerAdapter.nextPressed();
        }
    }

    @Override
    public void prevPressed() {

        if( pagerAdapter != null){
            pagerAdapter.prevPressed();
        }
    }

    @Override
    public void nowPressed() {

        if( pagerAdapter != null) {
            pagerAdapter.nowPressed();
        }
    }

    /**
     * Falls back to the current time when there is no adapter or it reports zero or a negative
     * value; an adapter result of 0, for example, yields System.currentTimeMillis().
     */
    long getNewTimeMillis() {

        long ret = 0;
        if( pagerAdapter != null) {
            ret = pagerAdapter.getNewTimeMillis();
        }

        if( ret <= 0) {
            ret = System.currentTimeMillis();
        }

        return ret;
    }

    /**
     * Returns an empty string, with a warning log, until the adapter exists.
     */
    @Override
    public String getDisplayDate() {
        if( pagerAdapter != null) {
            return pagerAdapter.getDisplayDate();
        }

        Log.w(TAG, "getDisplayDate: pagerAdapter is NULL !!!");
        return "";
    }

    @Override
    public void dayViewSelected(View view) {

        Log.d(TAG, "dayViewSelected");

        if( pagerAdapter != null) {
            pagerAdapter.dayViewSelected(view);
        }
    }

    @Override
    public void onShowSystemMenuClick(View view, boolean b) {

        Log.d(TAG, "onShowSystemMenuClick");

        if( pagerAdapter != null) {
            pagerAdapter.onShowSystemMenuClick(view, b);
        }
    }

    /**
     * Unlike the other forwards this has no adapter check, so it relies on the view having been
     * created.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        pagerAdapter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has no effect in this class.
     */
    @Override
    public void newAdded() {

    }

    @Override
    public void googleCalendarChanged(GoogleCalendarSyncChangeEvent googleCalendarChangeEvent) {
        if( pagerAdapter != null) {
            pagerAdapter.googleCalendarChanged(googleCalendarChangeEvent);
        }
    }

    /**
     * Also unchecked, so it must only be called after the view has been created.
     */
    void refreshFragment() {
        pagerAdapter.refreshFragment();
    }

    void setCalendarManager(final ICalendarManager calendarManager) {
        this.calendarManager = calendarManager;
    }
}
