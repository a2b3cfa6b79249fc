/*
 * Models a client appointment of type NATA made of an ordered list of treatments. Adding
 * treatments drives the duration and end time, which reCalcEndTime can rebuild from the list.
 * Pricing sums the treatment prices, with a group-price option for the move-to-balance total. The
 * display methods assemble HTML or plain strings for the day, month, dashboard and move-to-balance
 * views. The movedToBalance flag and the Firestore reminder document id travel with the
 * appointment but are reset in copies.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Appointment extends AppointmentBase {
    private long clientID;
    private String clientName, comments;
    private boolean movedToBalance;
    private String reminderFirestoreDocId;
    /**
     * getTreatments hands out copies of this list, so outside changes to a returned list do not
     * affect duration or price.
     */
    private List<Treatment> treatmentsList = Lists.newArrayList();

    public Appointment(long startTimeMillis, long clientID, String clientName, String comments) {
        // New appointments get id -1, a fresh UUID, synched false, zero duration and an end equal
        // to the start until treatments are added.
        this(-1L, AppointmentBase.generateUUID(), false, startTimeMillis, 0, clientID, clientName, comments, false, null);
    }

    public Appointment(long id, String calendarUUID, boolean synched, long startTimeMillis, long duration, long clientID, String clientName, String comments, boolean movedToBalance, String reminderFirestoreDocId) {
        super(id, calendarUUID, Type.NATA, synched, startTimeMillis, startTimeMillis, duration);
        this.clientID = clientID;
        this.clientName = clientName;
        this.comments = comments;
        this.movedToBalance = movedToBalance;
        this.reminderFirestoreDocId = reminderFirestoreDocId;
    }

    /**
     * Deep copy constructor
     */
    Appointment(Appointment original) {
        super(original);
        this.clientID = original.getClientID();
        this.clientName = original.getClientName();
        this.comments = original.getComments();
        // Unlike the original, the copy starts as not moved to balance and has no reminder
        // document.
        this.movedToBalance = false;
        this.reminderFirestoreDocId = null;
        // Each treatment is cloned and appended to the list directly, without adding its duration
        // again.
        for (Treatment t : original.getTreatments()) {
            this.treatmentsList.add(new Treatment(t));
        }
    }

    public static boolean isNataAppointment(AppointmentBase record) {
        // Requires both the NATA type and the Appointment class, so null or a record of another
        // class returns false.
        return record != null &&
                Type.NATA == record.getType() &&
                record instanceof Appointment;
    }


    /**
     * Extends the end time by the treatment's minutes. While the end still equals the start, one
     * minute is removed first, so the end marks the last occupied minute. For example, a 10:00
     * start plus a 30-minute treatment gives end 10:29 and duration 30, and a further 15-minute
     * treatment gives 10:44 and 45.
     */
    private void addTreatmentDuration(Treatment treatment) {
        int duration = treatment.getDuration();
        long endTime = getEndTimeMillisReal();
        if (endTime == startTimeMillis) {
            endTime -= ONE_MINUTE_IN_MILLIS;
        }
        endTime += duration * ONE_MINUTE_IN_MILLIS;
        setDuration(getDurationReal() + duration);
        setEndTimeMillis(endTime);
    }

    /**
     * Resetting end to start and duration to 0 makes the first treatment take the one-minute
     * offset again.
     */
    public void reCalcEndTime() {
        setEndTimeMillis(startTimeMillis);
        setDuration(0);
        // Summing again from zero keeps the duration and end consistent with the current list.
        for (Treatment t : treatmentsList) {
            addTreatmentDuration(t);
        }
    }

    /**
     * Each treatment goes through addTreatment, so durations accumulate in list order.
     */
    public void addAllTreatments(List<Treatment> treatments) {
        for (Treatment t : treatments) {
            addTreatment(t);
        }
    }

    public long getClientID() {
        return clientID;
    }

    void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public String getClientName() {
        return clientName;
    }

    void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getComments() {
        return comments;
    }

    void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Joins the treatment names with commas and appends the client name in parentheses. For
     * example, treatments A and B for client C give "A, B (C)", and with no treatments the result
     * is " (C)".
     */
    public String getMoveToBalanceDetails() {
        StringBuilder details = new StringBuilder();
        for (Treatment t : treatmentsList) {
            if (details.length() > 0)
                details.append(", ");
            details.append(t.getName());
        }
        details.append(" (").append(getClientName()).append(")");
        return details.toString();
    }

    public void addTreatment(Treatment t) {
        addTreatmentDuration(t);
        treatmentsList.add(t);
    }

    /**
     * Plain sum of the treatment prices; the group price is used only by the move-to-balance
     * total.
     */
    public float getTotalPrice() {
        return getTotalPrice(false);
    }

    /**
     * With reducePrice and exactly one treatment that belongs to a non-null group, the group price
     * is used. A group price of 0, or any other case, falls back to the sum. For example, one
     * treatment priced 50 in a group priced 40 gives 40, or 50 if the group price is 0.
     */
    private float getTotalPrice(boolean reducePrice) {
        float total = 0;
        if (reducePrice && treatmentsList.size() == 1) {
            Treatment t = treatmentsList.get(0);
            if (t.isBelongsToGroup()) {
                TreatmentGroup treatmentGroup = t.getTreatmentGroup();
                if (treatmentGroup != null) {
                    total = treatmentGroup.getPrice();
                }
            }
        }
        if (total == 0) {
            for (Treatment t : treatmentsList) {
                total += t.getPrice();
            }
        }
        return total;
    }

    /**
     * Returns a new list on each call; the Treatment objects inside are the same instances.
     */
    public List<Treatment> getTreatments() {
        return new ArrayList<>(treatmentsList);
    }

    /**
     * Builds HTML for the day view: the bold time and client name, then the duration in minutes,
     * each piece prefixed with getRTLMark(isRTL). Treatment names are HTML-escaped. A single
     * treatment appears in parentheses. Several treatments are comma-joined in parentheses on the
     * balance page and otherwise listed one per line.
     */
    @Override
    public CharSequence toDayDisplayString(Context ctx, boolean inBalancePage, boolean isRTL) {
        StringBuilder sb = new StringBuilder();
        String phrase = ctx.getString(R.string.calendar_minutes);
        String rt = getRTLMark(isRTL);
        String time = getTimeStr();
        int duration = getDurationReal();
        sb.append("<b>").append(rt).append(time).append("</b> ")
                .append("<b>").append(rt).append(clientName).append("</b> ")
                .append(rt).append(duration).append(" ").append(rt).append(phrase);
        if (treatmentsList.size() == 1) {
            Treatment t = treatmentsList.get(0);
            sb.append(" (").append(rt).append(TextUtils.htmlEncode(String.valueOf(t.getName()))).append(")");
        } else {
            if (inBalancePage) {
                String treatmentsStr = "";
                for (Treatment t : treatmentsList) {
                    if (treatmentsStr.length() > 0) {
                        treatmentsStr += ", ";
                    }
                    treatmentsStr += TextUtils.htmlEncode(String.valueOf(t.getName()));
                }
                if (treatmentsStr.length() > 0) {
                    sb.append(" (").append(rt).append(treatmentsStr).append(")");
                }
            } else {
                sb.append("<br>");
                for (Treatment t : treatmentsList) {
                    sb.append("  ");
                    sb.append(rt).append(TextUtils.htmlEncode(t.toDayDisplayString(ctx))).append("<br>");
                }
            }
        }
        return NataScreenUtils.fromHtml(sb.toString());
    }

    /**
     * A single treatment gets a leading space. Several treatments are each indented by two spaces
     * and separated by <br>, with no trailing break.
     */
    CharSequence toMoveToBalanceDisplayString(Activity activity) {
        StringBuilder sb = new StringBuilder();
        if (treatmentsList.size() == 1) {
            Treatment t = treatmentsList.get(0);
            sb.append(" ").append(t.toMoveToBalanceDisplayString(activity));
        } else {
            for (Treatment t : treatmentsList) {
                if (sb.length() > 0) {
                    sb.append("<br>");
                }
                sb.append("  ").append(t.toMoveToBalanceDisplayString(activity));
            }
        }
        return NataScreenUtils.fromHtml(sb);
    }

    CharSequence getMoveToBalanceTotalPriceDisplayString() {
        // Uses the reduced total, so a lone grouped treatment shows its group price.
        return NataScreenUtils.fromHtml("<b>" + getPriceFormattedString(getTotalPrice(true), false) + "</b> ");
    }

    @Override
    public String getMonthDayDisplayString(boolean isRTL) {
        // For example, 9:05 for client C gives "09:05 C", after the RTL mark when one is
        // requested.
        return String.format(Locale.getDefault(), "%s%02d:%02d %s",
                getRTLMark(isRTL),
                getHour(), getMinutes(), getClientName());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" ").append(clientName).append("(").append(clientID).append(")\n");
        for (Treatment t : treatmentsList) {
            sb.append("\t").append(t.toString()).append("\n");
        }
        // trim drops the last treatment's trailing newline.
        return sb.toString().trim();
    }

    public String getReminderFirestoreDocId() {
        return reminderFirestoreDocId;
    }

    public void setReminderFirestoreDocId(String reminderFirestoreDocId) {
        this.reminderFirestoreDocId = reminderFirestoreDocId;
    }

    @Override
    public int getMenuWrapperStyle() {
        return R.style.DashBoardAppointmentWrapperAppointment;
    }

    @Override
    public int getMenuStyle(boolean isToday, int screenWidth) {
        // Today's text scales with screen width: over 1000 uses the 18 style, 800 to 1000 the 15
        // style, and below 800 the 12 style; other days always use the 15 style.
        if (isToday) {
            if (screenWidth > 1000) {
                return R.style.DashBoardAppointmentTodayTextView18;
            } else if (screenWidth >= 800) {
                return R.style.DashBoardAppointmentTodayTextView15;
            } else {
                return R.style.DashBoardAppointmentTodayTextView12;
            }
        } else {
            return R.style.DashBoardAppointmentTodayTextView15;
        }
    }

    @Override
    public int getMonthStyle() {
        return R.style.CalendarMonthCellLine;
    }

    @Override
    public int getDayStyle(boolean isToday, boolean toFocus, boolean isMoved) {
        // Focus takes precedence over the plain style, and moved appointments get their own
        // variant in both cases.
        if (toFocus) {
            if (isMoved) {
                return R.style.CalendarDayMovedAppointmentTextViewSelected;
            }
            return R.style.CalendarDayAppointmentTextViewSelected;
        }
        if (isMoved) {
            return R.style.CalendarDayMovedAppointmentTextView;
        }
        return R.style.CalendarDayAppointmentTextView;
    }

    @Override
    public boolean isAllDay() {
        return false;
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public boolean isMovedToBalance() {
        return movedToBalance;
    }

    public void setMovedToBalance() {
        this.movedToBalance = true;
    }

}
