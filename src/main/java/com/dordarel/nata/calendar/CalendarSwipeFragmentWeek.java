/*
 * Week variant of the swipe calendar: it supplies CalendarFragmentWeek as the page class for the
 * shared pager setup in initAndCreateView.
 */
package com.dordarel.nata.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CalendarSwipeFragmentWeek extends CalendarSwipeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.initAndCreateView(inflater, container, CalendarFragmentWeek.class);

    }

}
