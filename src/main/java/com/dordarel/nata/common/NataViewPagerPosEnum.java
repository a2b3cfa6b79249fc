/*
 * Maps the three pager slots to roles around the current page; in right-to-left layouts slot 0 is
 * next and slot 2 is previous.
 */
package com.dordarel.nata.common;

public enum NataViewPagerPosEnum {
    POS_CUR(1),
    POS_PREV(0),
    POS_PREV_RTL(2),
    POS_NEXT(2),
    POS_NEXT_RTL(0),
    POS_MAX(3);

    /**
     * Positions other than 0 and 2 give POS_CUR.
     */
    public static NataViewPagerPosEnum fromPosition(boolean rtl, int position) {
        switch (position) {
            case 0:
                return rtl ? POS_NEXT_RTL : POS_PREV;
            case 2:
                return rtl ? POS_PREV_RTL : POS_NEXT;
            case 1:
            default:
                return POS_CUR;
        }
    }

    public int getVal() {
        return val;
    }

    private NataViewPagerPosEnum(int val) {
        this.val = val;
    }

    private int val;
}
