/*
 * Collects the appointments that one local-side sync pass added, updated or canceled, so listeners
 * get them in a single callback. Package code fills the three lists through the addTo methods.
 * isChanged decides whether the pass notifies anyone, and the public getters return the live lists
 * themselves.
 */
package com.dordarel.nata.calendar.sync.google;

import com.google.common.collect.Lists;
import com.dordarel.nata.calendar.AppointmentBase;

import java.util.List;

public class GoogleCalendarSyncChangeEvent {
    private List<AppointmentBase> addedAppointmentList;
    private List<AppointmentBase> updatedAppointmentList;
    private List<AppointmentBase> canceledAppointmentList;

    public GoogleCalendarSyncChangeEvent() {
        addedAppointmentList = Lists.newArrayList();
        updatedAppointmentList = Lists.newArrayList();
        canceledAppointmentList = Lists.newArrayList();
    }

    void addToAddedList(AppointmentBase appointment) {
        addedAppointmentList.add(appointment);
    }

    void addToUpdatedList(AppointmentBase appointment) {
        updatedAppointmentList.add(appointment);
    }

    void addToCanceledList(AppointmentBase appointment) {
        canceledAppointmentList.add(appointment);
    }

    /**
     * True when any list is non-empty. For example, 0 added, 1 updated and 0 canceled sums to 1,
     * so listeners are notified.
     */
    boolean isChanged() {
        return addedAppointmentList.size() + updatedAppointmentList.size() + canceledAppointmentList.size() > 0;
    }

    public List<AppointmentBase> getAddedAppointmentList() {
        return addedAppointmentList;
    }

    public List<AppointmentBase> getCanceledAppointmentList() {
        return canceledAppointmentList;
    }

    public List<AppointmentBase> getUpdatedAppointmentList() {
        return updatedAppointmentList;
    }
}
