/*
 * Drives a ViewPager of three calendar pages (current, previous and next) so it can be swiped
 * without end: when a swipe settles on a side page, all three fragments step one unit back or
 * forward and the pager snaps back to the current slot. getItem creates or reuses the fragment for
 * each slot and gives it a Calendar. instantiateItem records the fragment the FragmentManager
 * actually returns, and destroyItem clears that slot. Navigation calls fan out to every held
 * fragment, and a global layout listener rebuilds the pages whenever the update flag asks for it.
 */
package com.dordarel.nata.calendar;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordarel.nata.calendar.sync.google.GoogleCalendarSyncChangeEvent;
import com.dordarel.nata.calendar.sync.google.IGoogleCalendarSyncChangeListener;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataViewPagerPosEnum;

import java.util.Calendar;

/**
 * T must be both a Fragment and an ICalendarFragment, so the adapter can hand it to the
 * FragmentManager and also drive its calendar methods; aClass is used to create new instances of
 * it reflectively.
 */
class CalendarPagerAdapter<T extends Fragment & ICalendarFragment> extends FragmentStatePagerAdapter
        implements ICalendar, IGoogleCalendarSyncChangeListener {

    private static final String TAG = "CalendarPagerAdapter";

    private final Class<T> aClass;
    private final ViewPager viewPager;
    /**
     * Date the current page shows. getItem fills it on first use and setCalendar replaces it; the
     * neighbour pages are always given clones of it, never the object itself.
     */
    private Calendar calendar;
    /**
     * When true, the next global layout pass calls buildCalendar on every held fragment and then
     * clears the flag.
     */
    private boolean viewPagerViewNeedToUpdate;
    private final ICalendarManager calendarManager;
    /**
     * Slot references for the three pages. Any of them may be null before the pager instantiates
     * that page or after destroyItem drops it.
     */
    private T calendarFragmentCur;
    private T calendarFragmentPrev;
    private T calendarFragmentNext;
    /**
     * Lets finishUpdate request a full rebuild only after the pager's first transaction completes.
     */
    private boolean firstUpdate = true;
    /**
     * Passed to NataViewPagerPosEnum.fromPosition so that page indices map to the right slot in
     * right-to-left layouts.
     */
    private final boolean isRTL;

    @SuppressWarnings("deprecation")
    CalendarPagerAdapter(Class<T> aClass, ViewPager viewPager, FragmentManager fm, ICalendarManager calendarManager) {
        super(fm);

        this.aClass = aClass;
        this.viewPager = viewPager;
        this.calendarManager = calendarManager;

        isRTL = NataGeneralParams.getInstance(viewPager.getContext()).isRTL();

        // Rebuilding runs from a global layout callback rather than right away, so buildCalendar
        // runs during a layout pass. The flag keeps ordinary layout passes from rebuilding the
        // pages again.
        ViewTreeObserver vto = viewPager.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(() -> {
            if (!viewPagerViewNeedToUpdate) {
                return;
            }

            Log.d(TAG, "onGlobalLayout");

            callBuildCalendar(calendarFragmentCur);
            callBuildCalendar(calendarFragmentPrev);
            callBuildCalendar(calendarFragmentNext);

            viewPagerViewNeedToUpdate = false;

            Log.d(TAG, "onGlobalLayout - Done");
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "--->> onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // While the user drags, both neighbour pages are scrolled to the current page's
                // scroll position, so the page sliding in shows the same scroll offset as the one
                // sliding out.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    Log.d(TAG, "--->> SCROLL_STATE_DRAGGING");

                    if (calendarFragmentCur != null) {
                        int nPos = calendarFragmentCur.getScrollPos();

                        if (calendarFragmentPrev != null) {
                            calendarFragmentPrev.scrollTo(nPos);
                        }

                        if (calendarFragmentNext != null) {
                            calendarFragmentNext.scrollTo(nPos);
                        }
                    }

                    return;
                }

                // Only the settled state goes on from here; settling is the point where the result
                // of the swipe is applied.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    return;
                }

                Log.d(TAG, "--->> SCROLL_STATE_IDLE");

                int nCurItem = viewPager.getCurrentItem();

                NataViewPagerPosEnum nvppe = NataViewPagerPosEnum.fromPosition(isRTL, nCurItem);

                // Landing on a side slot is turned into a step of the whole set: prevPressed or
                // nextPressed moves all three fragments, so the current fragment now shows what
                // the side page showed. Staying on the current slot changes nothing and returns
                // early.
                switch (nvppe) {
                    case POS_CUR:
                        return;

                    case POS_PREV:
                    case POS_PREV_RTL:
                        prevPressed();
                        break;

                    case POS_NEXT:
                    case POS_NEXT_RTL:
                        nextPressed();
                        break;

                    default:
                        break;
                }

                // Adjust the Day-Of-Month to current selected DayOfMonth if was changed from swiping!
                if (calendarFragmentCur != null && calendarFragmentPrev != null && calendarFragmentNext != null) {
                    if (calendarFragmentCur instanceof CalendarFragmentMonth) {
                        int nDayOfMonth = ((CalendarFragmentMonth) calendarFragmentCur).getDayOfMonth();

                        int nDayOfMonthPrev = ((CalendarFragmentMonth) calendarFragmentPrev).getDayOfMonth();
                        int nDayOfMonthNext = ((CalendarFragmentMonth) calendarFragmentNext).getDayOfMonth();

                        // For example, if the current month page has day 15 and the next page
                        // still has day 1, both neighbours are reset from clones of the adapter's
                        // calendar, stepped with prevPressed and nextPressed, and then told to
                        // selectDay.
                        if (nDayOfMonth != nDayOfMonthPrev || (nDayOfMonth != nDayOfMonthNext)) {

                            ((ICalendar) calendarFragmentPrev).setCalendar((Calendar) calendar.clone());
                            ((ICalendar) calendarFragmentPrev).prevPressed();

                            ((ICalendar) calendarFragmentNext).setCalendar((Calendar) calendar.clone());
                            ((ICalendar) calendarFragmentNext).nextPressed();

                            ((CalendarFragmentMonth) calendarFragmentPrev).selectDay();
                            ((CalendarFragmentMonth) calendarFragmentNext).selectDay();
                        }
                    }
                }

                if (calendarManager != null) {
                    calendarManager.dateChanged(calendar);
                }

                // getItemPosition reports every page as unchanged, so this refreshes the pager
                // without recreating any fragment.
                notifyDataSetChanged();

                // Returns the pager to the current slot without animation. The fragments were
                // already stepped, so the visible content stays the same while the pager's index
                // resets.
                viewPager.setCurrentItem(NataViewPagerPosEnum.POS_CUR.getVal(), false);
            }
        });

        // Makes the first layout pass after construction build all pages.
        this.viewPagerViewNeedToUpdate = true;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        Log.d(TAG, "instantiateItem: position: " + position);

        // The fragment returned by super may be one the FragmentManager restored rather than the
        // one getItem made. It is recorded only when the slot is still empty, so an existing
        // reference is kept.
        NataViewPagerPosEnum nvppe = NataViewPagerPosEnum.fromPosition(isRTL, position);

        switch (nvppe) {
            case POS_CUR: {
                Fragment obj = (Fragment) super.instantiateItem(container, position);

                //noinspection ConstantConditions
                if (calendarFragmentCur == null) {
                    calendarFragmentCur = (T) obj;
                }
                return obj;
            }
            case POS_PREV:
            case POS_PREV_RTL: {
                Fragment obj = (Fragment) super.instantiateItem(container, position);

                //noinspection ConstantConditions
                if (calendarFragmentPrev == null) {
                    calendarFragmentPrev = (T) obj;
                }
                return obj;
            }
            case POS_NEXT:
            case POS_NEXT_RTL: {
                Fragment obj = (Fragment) super.instantiateItem(container, position);

                //noinspection ConstantConditions
                if (calendarFragmentNext == null) {
                    calendarFragmentNext = (T) obj;
                }
                return obj;
            }
            // Positions outside the three slots get a blank fragment that is never passed to the
            // FragmentManager.
            default: {
                return new Fragment();
            }
        }
    }

    private void deactivateView(T calendarFragment) {
        if (calendarFragment != null) {
            calendarFragment.setActive(false);
        }
    }

    /**
     * Marks every held fragment as inactive; getItem later reactivates only the current one.
     */
    void deactivateView() {
        deactivateView(calendarFragmentCur);
        deactivateView(calendarFragmentNext);
        deactivateView(calendarFragmentPrev);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // Clearing the slot lets getItem and instantiateItem store a fresh fragment when the page
        // is created again.
        super.destroyItem(container, position, object);

        Log.d(TAG, "destroyItem: position: " + position);

        NataViewPagerPosEnum nvppe = NataViewPagerPosEnum.fromPosition(isRTL, position);

        switch (nvppe) {
            case POS_CUR:
                calendarFragmentCur = null;
                break;

            case POS_PREV:
            case POS_PREV_RTL:
                calendarFragmentPrev = null;
                break;

            case POS_NEXT:
            case POS_NEXT_RTL:
                calendarFragmentNext = null;
                break;

            default:
                break;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);

        // Only the first completed transaction sets the rebuild flag, but every transaction
        // reports the current date to the manager.
        if (firstUpdate) {
            viewPagerViewNeedToUpdate = true;
        }
        firstUpdate = false;

        if (calendarManager != null) {
            calendarManager.dateChanged(calendar);
        }
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        viewPager.invalidate();
        Log.d(TAG, "  +++++++ notifyDataSetChanged");
    }

    private void callBuildCalendar(T abstractCalendarFragment) {
        if (abstractCalendarFragment != null) {
            abstractCalendarFragment.buildCalendar();
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        // The shared date is set up on first use: it takes the manager's calendar when one is
        // offered, and otherwise the current date and time.
        if (calendar == null) {
            if (calendarManager != null) {
                calendar = calendarManager.getCalendar();
            }
            if (calendar == null) {
                calendar = Calendar.getInstance();   // Init to current date
            }
        }

        try {
            T fragment;

            Log.d(TAG, "getItem: position=" + position);

            NataViewPagerPosEnum nvppe = NataViewPagerPosEnum.fromPosition(isRTL, position);

            switch (nvppe) {
                // The current fragment receives the adapter's Calendar object itself, not a clone.
                // It is the only slot marked active and the only one asked to scroll to the first
                // appointment.
                case POS_CUR: {
                    //noinspection ConstantConditions
                    if (calendarFragmentCur == null) {
                        calendarFragmentCur = aClass.newInstance();
                    }

                    calendarFragmentCur.setActive(true);

                    calendarFragmentCur.setCalendar(calendar);
                    calendarFragmentCur.setScrollToFirstAppointmentStart(true);

                    fragment = calendarFragmentCur;
                    break;
                }
                case POS_PREV:
                case POS_PREV_RTL: {
                    // The neighbours work on clones, so decrementing or incrementing them leaves
                    // the shared date as it was.
                    Calendar calendarPrev = (Calendar) calendar.clone();
                    //noinspection ConstantConditions
                    if (calendarFragmentPrev == null) {
                        calendarFragmentPrev = aClass.newInstance();
                    }

                    calendarFragmentPrev.setActive(false);

                    calendarFragmentPrev.setCalendar(calendarPrev);
                    calendarFragmentPrev.decrementCalendar();

                    fragment = calendarFragmentPrev;
                    break;
                }
                case POS_NEXT:
                case POS_NEXT_RTL: {
                    Calendar calendarNext = (Calendar) calendar.clone();
                    //noinspection ConstantConditions
                    if (calendarFragmentNext == null) {
                        calendarFragmentNext = aClass.newInstance();
                    }

                    calendarFragmentNext.setActive(false);

                    calendarFragmentNext.setCalendar(calendarNext);
                    calendarFragmentNext.incrementCalendar();

                    fragment = calendarFragmentNext;
                    break;
                }
                default: {
                    fragment = (T) new Fragment();
                    break;
                }
            }

            return fragment;
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, ":", e);
        }
        return null;
    }

    long getNewTimeMillis() {
        // Returns 0 when no current page is held.
        return calendarFragmentCur != null ? calendarFragmentCur.getNewTimeMillis() : 0;
    }

    /**
     * Points the current page back at the shared calendar and rebuilds the neighbours from clones
     * stepped once in each direction. It also sets the rebuild flag, so the next layout pass
     * redraws all three pages.
     */
    @Override
    public void nowPressed() {
        if (calendarFragmentCur != null) {
            calendarFragmentCur.setCalendar(calendar);
            calendarFragmentCur.setScrollToFirstAppointmentStart(true);
        }
        viewPagerViewNeedToUpdate = true;

        if (calendarFragmentPrev != null) {
            calendarFragmentPrev.setCalendar((Calendar) calendar.clone());
            calendarFragmentPrev.prevPressed();
        }
        if (calendarFragmentNext != null) {
            calendarFragmentNext.setCalendar((Calendar) calendar.clone());
            calendarFragmentNext.nextPressed();
        }
    }

    /**
     * Steps all three fragments forward together so their relative order stays previous, current,
     * next. The settle handler also calls this after a swipe onto a next slot.
     */
    @Override
    public void nextPressed() {

        //noinspection ConstantConditions
        if (calendarFragmentCur != null) {
            calendarFragmentCur.nextPressed();
        }

        //noinspection ConstantConditions
        if (calendarFragmentPrev != null) {
            calendarFragmentPrev.nextPressed();
        }

        //noinspection ConstantConditions
        if (calendarFragmentNext != null) {
            calendarFragmentNext.nextPressed();
        }
    }

    @Override
    public void prevPressed() {

        //noinspection ConstantConditions
        if (calendarFragmentCur != null) {
            calendarFragmentCur.prevPressed();
        }

        //noinspection ConstantConditions
        if (calendarFragmentPrev != null) {
            calendarFragmentPrev.prevPressed();
        }

        //noinspection ConstantConditions
        if (calendarFragmentNext != null) {
            calendarFragmentNext.prevPressed();
        }
    }

    /**
     * Because every page is reported unchanged, ViewPager keeps the existing fragments on
     * notifyDataSetChanged; content changes are pushed into the fragments directly instead.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        // The page count is fixed by the enum's POS_MAX value.
        return NataViewPagerPosEnum.POS_MAX.getVal();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }

    @Override
    public String getDisplayDate() {
        return calendarFragmentCur != null ? calendarFragmentCur.getDisplayDate() : "";
    }

    @Override
    public void setCalendar(Calendar calendarNew) {
        this.calendar = calendarNew;
        if (calendarFragmentCur != null) {
            calendarFragmentCur.setCalendar(calendarNew);
        } else {
            Log.w(TAG, "setCalendar: calendarFragmentCur is NULL !!!");
        }
    }

    @Override
    public void newAdded() {
        // Do nothing
    }

    /**
     * Returning null gives the pager no saved fragment state to restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void dayViewSelected(View view) {
        Log.d(TAG, "dayViewSelected");
        calendarFragmentCur.dayViewSelected(view);
        calendarFragmentPrev.dayViewSelected(view);
        calendarFragmentNext.dayViewSelected(view);
    }

    @Override
    public void onShowSystemMenuClick(View view, boolean bClick) {
        calendarFragmentCur.onShowSystemMenuClick(view, bClick);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (calendarFragmentCur != null) {
            calendarFragmentCur.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.w(TAG, "onActivityResult: calendarFragmentCur is NULL !!!");
        }
    }

    /**
     * Only the current page receives sync changes. T is cast to the listener interface, which is
     * not part of its type bound.
     */
    @Override
    public void googleCalendarChanged(GoogleCalendarSyncChangeEvent calendarSyncChangeEvent) {
        if (calendarFragmentCur != null) {
            ((IGoogleCalendarSyncChangeListener) calendarFragmentCur).googleCalendarChanged(calendarSyncChangeEvent);
        }
    }

    /**
     * Refreshes each page that is currently held and skips empty slots.
     */
    void refreshFragment() {
        Log.d(TAG, "refreshFragment");
        if (calendarFragmentCur != null) {
            calendarFragmentCur.refreshFragment();
        }

        if (calendarFragmentPrev != null) {
            calendarFragmentPrev.refreshFragment();
        }

        if (calendarFragmentNext != null) {
            calendarFragmentNext.refreshFragment();
        }
    }
}
