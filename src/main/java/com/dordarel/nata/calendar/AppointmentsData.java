/*
 * Collects one view's appointments, clusters the overlapping timed ones into groups and lays each
 * group out in side-by-side columns. addAppointment files every appointment in an ID lookup and in
 * a group list, where each all-day appointment is kept as a one-member group at the front. arrange
 * must then run to set every appointment's column number and column count through its display
 * metadata. The same groups feed getAppointmentList, a flat sorted list, and
 * getFutureAppointmentsMapByDay, which buckets appointments that have not yet ended into
 * DayAppointments by start date.
 */
package com.dordarel.nata.calendar;

import android.util.LongSparseArray;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppointmentsData {
    private List<AppointmentsGroup> appointmentGroupList = Lists.newArrayList();
    private android.util.LongSparseArray<AppointmentBase> appointmentsSparseArray = new LongSparseArray<>();
    /**
     * Keys in yyyy.MM.dd form sort as text in date order, so the TreeMap in
     * getFutureAppointmentsMapByDay iterates days chronologically.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    /**
     * Only stored here and returned by isDay; nothing in this class acts on it.
     */
    private boolean isDay;

    public AppointmentsData(boolean isDay) {
        this.isDay = isDay;
    }

    AppointmentBase getAppointmentByID(long id) {
        return this.appointmentsSparseArray.get(id);
    }

    /**
     * A timed appointment joins every group it overlaps. The first match becomes the target and
     * each later match is folded into it, so an appointment bridging two groups merges them into
     * one.
     */
    public void addAppointment(AppointmentBase appointment) {
        appointmentsSparseArray.append(appointment.getID(), appointment);
        AppointmentsGroup targetGroup = null;
        if (!appointment.isAllDay()) {
            // Iterates a copy because merged groups are removed from appointmentGroupList inside
            // the loop.
            List<AppointmentsGroup> ag = new ArrayList<>(appointmentGroupList);
            for (AppointmentsGroup appointmentGroup : ag) {
                if (appointmentGroup.isBelongs(appointment)) {
                    if (targetGroup != null) {
                        targetGroup.addAll(appointmentGroup);
                        appointmentGroupList.remove(appointmentGroup);
                    } else {
                        targetGroup = appointmentGroup;
                    }

                    // For a merged group this add comes after its contents were copied, so it
                    // lands only in the discarded group object and the target holds the
                    // appointment once.
                    appointmentGroup.add(appointment);
                }
            }
        }

        // No overlap starts a new group, and an all-day appointment never searches, so it always
        // does. All-day groups go in at index 0, so a later all-day appointment is placed ahead of
        // earlier ones.
        if (targetGroup == null) {
            AppointmentsGroup newGroup = new AppointmentsGroup(appointment);
            if (appointment.isAllDay()) {
                appointmentGroupList.add(0, newGroup);
            } else {
                appointmentGroupList.add(newGroup);
            }
        }
    }

    void arrange() {
        for (AppointmentsGroup appointmentGroup : appointmentGroupList) {
            appointmentGroup.arrange();
        }
    }

    public List<AppointmentBase> getAppointmentList() {
        List<AppointmentBase> resultList = Lists.newArrayList();

        for (AppointmentsGroup appointmentGroup : appointmentGroupList) {
            resultList.addAll(appointmentGroup.appointmentList);
        }
        // The order comes from AppointmentBase's own comparison, not from the grouping.
        Collections.sort(resultList);

        return resultList;
    }

    public Map<String, DayAppointments> getFutureAppointmentsMapByDay() {
        Map<String, DayAppointments> resultMap = Maps.newTreeMap();
        long now = System.currentTimeMillis();
        for (AppointmentsGroup appointmentGroup : appointmentGroupList) {
            for (AppointmentBase appointment : appointmentGroup.appointmentList) {
                // Appointments whose real end is already past are left out; one that has started
                // but not ended still counts.
                if (now > appointment.getEndTimeMillisReal()) {
                    continue;
                }

                // Bucketed by start date only, so an appointment spanning midnight appears under
                // its first day alone.
                String key = DATE_FORMAT.format(appointment.getStartTimeMillis());

                DayAppointments dayAppointments = resultMap.get(key);
                if (dayAppointments == null) {
                    dayAppointments = new DayAppointments();
                    resultMap.put(key, dayAppointments);
                }

                dayAppointments.add(appointment);
            }
        }

        // Only the timed lists are sorted; all-day lists keep insertion order.
        for (DayAppointments dayAppointments : resultMap.values()) {
            dayAppointments.sortAppointments();
        }

        return resultMap;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AppointmentsData: " + appointmentGroupList.size() + " Appointment Groups");

        for (AppointmentsGroup appointmentGroup : appointmentGroupList) {
            // Dumps each group's open and close events one per line, with a blank line after each
            // group.
            for (AppointmentsGroup.AppointmentsTimeContainer container : appointmentGroup.collisionCalcList) {
                sb.append(container.toString());
                sb.append("\n");
            }
            sb.append("\n");
        }


        return sb.toString();
    }

    public boolean isDay() {
        return isDay;
    }

    private class AppointmentsGroup {
        private List<AppointmentsTimeContainer> collisionCalcList = Lists.newArrayList();
        private List<AppointmentBase> appointmentList = Lists.newArrayList();

        AppointmentsGroup(AppointmentBase appointment) {
            add(appointment);
        }


        /**
         * All-day members are skipped, so an all-day group never accepts anything and stays a
         * singleton. Overlap is decided by isUnionWith against each timed member.
         */
        boolean isBelongs(AppointmentBase appointment) {
            boolean result = false;
            for (AppointmentBase app : appointmentList) {
                if (app.isAllDay()) {
                    continue;
                }
                result = app.isUnionWith(appointment);
                if (result) {
                    break;
                }
            }
            return result;
        }

        /**
         * Each appointment adds an open event at its start and a close event at its display end;
         * arrange sweeps these in time order.
         */
        void add(AppointmentBase appointment) {
            appointmentList.add(appointment);
            collisionCalcList.add(new AppointmentsTimeContainer(appointment, appointment.getStartTimeMillis(), true));
            collisionCalcList.add(new AppointmentsTimeContainer(appointment, appointment.getEndTimeMillisForCalcDisplay(), false));
        }


        void addAll(AppointmentsGroup other) {
            this.appointmentList.addAll(other.appointmentList);
            this.collisionCalcList.addAll(other.collisionCalcList);
        }

        /**
         * counter counts the appointments open at once, and its peak becomes the column count.
         * Each open takes a free column and each close frees its own. E.g. for A 9-11, B 10-12 and
         * C 11:30-12:30: A gets 1, B gets 2, A's close frees 1, C takes 1, and all three get 2
         * columns.
         */
        void arrange() {
            Map<Integer, Boolean> columns = Maps.newHashMap();

            // Make sure that are sorted
            Collections.sort(collisionCalcList);

            int maxColumnsNum = 0;
            int counter = 0;

            // Collections.sort is stable and compares only times, so events at the same
            // millisecond stay in the order they were added.
            for (AppointmentsTimeContainer container : collisionCalcList) {
                if (container.isOpen) {
                    counter++;
                    if (counter > maxColumnsNum) {
                        maxColumnsNum = counter;
                    }
                } else {
                    counter--;
                }

                if (container.isOpen) {
                    int freeNumber = 0;
                    for (Integer columnNumber : columns.keySet()) {
                        if (!columns.get(columnNumber)) {
                            freeNumber = columnNumber;
                            break;
                        }
                    }

                    // Column numbers start at 1, so 0 means no free column was found. A new column
                    // is then opened, one past the current count.
                    if (freeNumber == 0) {
                        freeNumber = columns.size() + 1;
                    }
                    columns.put(freeNumber, true);
                    container.appointment.getDisplayMetaData().setColumnNumber(freeNumber);
                } else {
                    // A close looks up the column its own open assigned, which needs that open to
                    // come earlier in the sorted list.
                    columns.put(container.appointment.getDisplayMetaData().getColumnNumber(), false);
                }
            }

            // Keeps the column count at least 1 when the sweep saw no open event.
            if (maxColumnsNum == 0) {
                maxColumnsNum = 1;
            }

            for (AppointmentBase appointment : appointmentList) {
                appointment.getDisplayMetaData().setMaxColumns(maxColumnsNum);
            }
        }

        @Override
        public String toString() {
            return "Group: " + appointmentList.size() + " Appointments";
        }


        class AppointmentsTimeContainer implements Comparable<AppointmentsTimeContainer> {
            AppointmentBase appointment;
            long milliseconds;
            boolean isOpen;

            AppointmentsTimeContainer(AppointmentBase app, long milliseconds, boolean isOpen) {
                this.appointment = app;
                this.milliseconds = milliseconds;
                this.isOpen = isOpen;
            }

            @Override
            public int compareTo(AppointmentsTimeContainer another) {
                return Long.compare(milliseconds, another.milliseconds);
            }

            @Override
            public String toString() {
                String result = isOpen ? " Open  " : " Close ";
                result += milliseconds;
                // Every type other than the four named ones is cast to Appointment to read a
                // client name.
                switch (appointment.getType()) {
                    case NATA_GENERAL:
                    case EXTERNAL_GENERAL:
                        result = ((AppointmentGeneral) appointment).getTitle() + result;
                        break;

                    case NATA_ALL_DAY:
                    case EXTERNAL_ALL_DAY:
                        result = ((AppointmentAllDay) appointment).getTitle() + result;
                        break;

                    default:
                        result = ((Appointment) appointment).getClientName() + result;
                        break;


                }

                return result;
            }
        }
    }

    /**
     * Holds one day's appointments split into all-day and timed lists; size and isEmpty count
     * both.
     */
    public class DayAppointments {

        private List<AppointmentBase> appointmentList = Lists.newArrayList();

        /**
         * No arranged
         */
        private List<AppointmentBase> allDayList = Lists.newArrayList();

        void add(AppointmentBase appointment) {
            if (appointment.isAllDay()) {
                allDayList.add(appointment);
            } else {
                appointmentList.add(appointment);
            }
        }

        /**
         * All-day appointments come first; the result is null only when both lists are empty.
         */
        public AppointmentBase firstAppointment() {
            if (allDayList.size() > 0) {
                return allDayList.get(0);
            }

            if (appointmentList.size() > 0) {
                return appointmentList.get(0);
            }

            return null;
        }

        void sortAppointments() {
            Collections.sort(appointmentList);
        }

        public int size() {
            return appointmentList.size() + allDayList.size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Returns the internal list itself, so changes made by the caller show up here.
         */
        public List<AppointmentBase> getAllDayList() {
            return allDayList;
        }

        public List<AppointmentBase> getAppointmentList() {
            return appointmentList;
        }
    }

}
