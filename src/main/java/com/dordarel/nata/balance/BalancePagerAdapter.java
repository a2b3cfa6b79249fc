package com.dordarel.nata.balance;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataViewPagerPosEnum;

import java.util.Calendar;

/**
 * This class is responsible for updating the fragments when the horizontal ViewPager scrolls:<br>
 * In all the cases (next/prev/now) the date is updated and fragment visibility (calendar)<br>
 * is advanced/moved back.<br>
 *<br>
 * In LT2RT languages:<br>
 * When the user scrolls to the right - we want to move back in time in order to show the<br>
 * previous status of the balance.<br>
 * When the user scrolls to the left - we move forward to see the future movements/balance.<br>
 *<br>
 * In RT2LT (Hebrew) languages:<br>
 * There is an opposite logic - When the user scrolls to right - we move forward to see the<br>
 * future movements/balance. <br>
 * When the user scrolls to left - we want to move back in time in order to show the
 * previous status of the balance.<br>
 */

class BalancePagerAdapter extends FragmentStatePagerAdapter {
    /** Balance manager for date change handling. */
    private IBalanceManager  balanceManager;
    /** TAG for this class. */
    private final String TAG = "BalancePagerAdapter (" + String.format("%08X", hashCode()) + ")";
    /** Current date. **/
    private Calendar calendar;
    /**
     * All the balance fragments.
     */
    /** Previous fragment. */
    private BalanceFragment balanceFragmentPrev;
    /** Current fragment. */
    private BalanceFragment balanceFragmentCur;
    /** Next fragment. */
    private BalanceFragment balanceFragmentNext;
    /** Are we running on right to left platform? */
    private boolean isRTL;

    /**
     * Constructor.
     *
     * @param viewPager         The view pager this adapter serves.
     * @param fm                The fragment manager.
     * @param balanceManager    The balance manager.
     */
    BalancePagerAdapter(ViewPager viewPager, FragmentManager fm,
                        IBalanceManager balanceManager) {
        super(fm);
        Log.d(TAG, "In BalancePagerAdapter");
        this.balanceManager = balanceManager;
        // The direction flag is read once here, and every position-to-role mapping below depends
        // on it, so a language change needs a new adapter.
        isRTL = NataGeneralParams.getInstance(viewPager.getContext()).isRTL();
        // Only SCROLL_STATE_IDLE does any work, so the dates shift once the swipe has fully
        // settled, not while the user is dragging.
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {}

                    @Override
                    public void onPageSelected(int position) {
                        Log.d(TAG, "--->> onPageSelected: " + position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        switch (state) {
                            case ViewPager.SCROLL_STATE_DRAGGING:
                                break;
                            case ViewPager.SCROLL_STATE_SETTLING:
                                break;
                            case ViewPager.SCROLL_STATE_IDLE:
                                Log.d(TAG, "--->> SCROLL_STATE_IDLE");
                                int curItem = viewPager.getCurrentItem();
                                NataViewPagerPosEnum nvppe =
                                        NataViewPagerPosEnum.fromPosition(isRTL, curItem);
                                // Landing back on the centre page returns early, so there is no
                                // re-centring and no dateChanged call.
                                switch (nvppe) {
                                    case POS_CUR:
                                        // Nothing to do here - we selected the current...
                                        return;
                                    case POS_NEXT:
                                    case POS_NEXT_RTL:
                                        // All cached fragments step forward together, so the
                                        // neighbours stay one step on either side of the current
                                        // date.
                                        nextPressed();
                                        break;
                                    case POS_PREV:
                                    case POS_PREV_RTL:
                                        prevPressed();
                                        break;
                                }
                                // The dates were shifted in the fragments instead of the page, so
                                // the pager snaps back to the centre without animation and always
                                // keeps a page on each side.
                                viewPager.setCurrentItem(NataViewPagerPosEnum.POS_CUR.getVal(), false);
                                // The manager is notified only after the shift, with the current
                                // fragment's updated calendar.
                                balanceManager.dateChanged(balanceFragmentCur.getCalendar());
                                break;
                        }
                    }
                });
        Log.d(TAG, "In BalancePagerAdapter - Done");
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "In destroyItem: position " + position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG, "In instantiateItem: position " + position);
        // super.instantiateItem may return a fragment restored from saved state rather than one
        // built by getItem, so the roles are captured here as well.
        Object object = super.instantiateItem(container, position);
        if (object instanceof BalanceFragment) {
            NataViewPagerPosEnum nvppe = NataViewPagerPosEnum.fromPosition(isRTL, position);
            switch (nvppe) {
                case POS_CUR:
                    // Only the first instance for each role is kept; later calls leave the cached
                    // fragment and its date alone.
                    if (balanceFragmentCur == null) {
                        // We only want to update the date for this one...
                        balanceFragmentCur = (BalanceFragment) object;
                        // The current fragment holds the adapter's own calendar object;
                        // setCalendar must have been called before any page is instantiated,
                        // because the neighbours clone it.
                        balanceFragmentCur.setCalendar(calendar, true);
                        balanceFragmentCur.setBalanceManager(balanceManager);
                    }
                    break;
                case POS_NEXT:
                case POS_NEXT_RTL:
                    if (balanceFragmentNext == null) {
                        balanceFragmentNext = (BalanceFragment) object;
                        balanceFragmentNext.setBalanceManager(balanceManager);
                        // We need to clone the calendar here - we don't want to share same object...
                        balanceFragmentNext.setCalendar((Calendar) calendar.clone(), false);
                        balanceFragmentNext.nextPressed(true);
                    }
                    break;
                case POS_PREV:
                case POS_PREV_RTL:
                    if (balanceFragmentPrev == null) {
                        balanceFragmentPrev = (BalanceFragment) object;
                        balanceFragmentPrev.setBalanceManager(balanceManager);
                        balanceFragmentPrev.setCalendar((Calendar) calendar.clone(), false);
                        balanceFragmentPrev.prevPressed(true);
                    }
                    break;
                default:
                    break;
            }
        }
        return object;
    }


    @Override
    public Fragment getItem(int position) {
        // Fragments built here get no calendar; instantiateItem assigns dates once the pager
        // attaches them.
        Log.d(TAG, "In getItem @ " + position);
        NataViewPagerPosEnum es = NataViewPagerPosEnum.fromPosition(isRTL, position);
        switch (es) {
            case POS_NEXT:
            case POS_NEXT_RTL:
                if (balanceFragmentNext == null) {
                    balanceFragmentNext = new BalanceFragment();
                    balanceFragmentNext.setBalanceManager(balanceManager);
                    balanceFragmentNext.nextPressed(false);
                }
                return balanceFragmentNext;
            case POS_PREV:
            case POS_PREV_RTL:
                if(balanceFragmentPrev==null) {
                    balanceFragmentPrev = new BalanceFragment();
                    balanceFragmentPrev.setBalanceManager(balanceManager);
                    balanceFragmentPrev.prevPressed(false);
                }
                return balanceFragmentPrev;
            case POS_CUR:
                break;
            // An unknown position falls through to the current fragment, so this never returns
            // null.
            default:
                Log.e(TAG, "Invalid position: " + position);
                break;
        }
        if(balanceFragmentCur==null) {
            balanceFragmentCur = new BalanceFragment();
            balanceFragmentCur.setBalanceManager(balanceManager);
        }
        return balanceFragmentCur;
    }

    /**
     * Moves all the cached fragments forward.
     * This method is invoked by swipe.
     */
    private void nextPressed() {
        Log.d(TAG, "In nextPressed");
        if (balanceFragmentCur != null) {
            balanceFragmentCur.nextPressed(true);
        }
        if (balanceFragmentPrev != null) {
            balanceFragmentPrev.nextPressed(true);
        }
        if (balanceFragmentNext != null) {
            balanceFragmentNext.nextPressed(true);
        }
    }

    /**
     * Moves all the cached fragments back.
     * This method is invoked by swipe.
     */
    private void prevPressed() {
        Log.d(TAG, "In prevPressed");
        if (balanceFragmentCur != null) {
            balanceFragmentCur.prevPressed(true);
        }
        if (balanceFragmentPrev != null) {
            balanceFragmentPrev.prevPressed(true);
        }
        if (balanceFragmentNext != null) {
            balanceFragmentNext.prevPressed(true);
        }
    }

    /**
     * Reset all the visible fragments to hold the current date.
     */
    void onNowClick(Calendar calendar) {
        // The current fragment takes the given calendar itself, and the neighbours get clones
        // stepped one back or forward. The manager is not notified from here.
        Log.d(TAG, "In onNowClick");
        if (balanceFragmentCur != null) {
            balanceFragmentCur.setCalendar(calendar, true);
        }
        if (balanceFragmentPrev != null) {
            balanceFragmentPrev.setCalendar((Calendar) calendar.clone(), false);
            balanceFragmentPrev.prevPressed(true);
        }
        if (balanceFragmentNext != null) {
            balanceFragmentNext.setCalendar((Calendar) calendar.clone(),false);
            balanceFragmentNext.nextPressed(true);
        }
    }

    /**
     * How many elements managed in the ViewPager.
     * @return Enum size.
     */
    @Override
    public int getCount() {
        // The page count comes from the position enum, so adding a role means changing POS_MAX
        // there.
        return NataViewPagerPosEnum.POS_MAX.getVal();
    }

    /**
     * Row actions go only to the centre fragment and do nothing before it exists.
     */
    void moveClick() {
        if (balanceFragmentCur != null) {
            balanceFragmentCur.moveClick();
        }
    }

    void newClick() {
        if (balanceFragmentCur != null) {
            balanceFragmentCur.newClick();
        }
    }

    void deleteClick() {
        if (balanceFragmentCur != null) {
            balanceFragmentCur.deleteClick();
        }
    }

    void editClick() {
        if (balanceFragmentCur != null) {
            balanceFragmentCur.editClick();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are never recreated on notifyDataSetChanged; content changes happen by re-dating
        // the existing fragments.
        return POSITION_UNCHANGED;
    }

    /**
     * The reference is stored, not copied, and later handed to the current fragment unchanged.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }
}
