/*
 * Backs a calendar spinner whose first entry is a "not selected" item, followed by the calendars
 * the user owns. updateCalendarList refills the list and selects the entry whose id matches the id
 * given at construction. addCalendar appends a newly created calendar and selects it. The adapter
 * also records the primary calendar's time zone and the id of the last added calendar for callers
 * to read.
 */
package com.dordarel.nata.settings.calendarsync;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataSpinnerAdapter;

import java.util.List;

class GoogleCalendarSyncCalendarsComboAdapter extends NataSpinnerAdapter<GoogleCalendarSyncCalendarsComboItem> {

  private final GoogleCalendarSyncCalendarsComboItem NOT_SELECTED_ITEM;

  private String primaryTimeZone = null;
  private String calendarIDAdded = null;

  private String syncCalendarID = null;

  /**
   * This is the same list instance passed to the superclass, so clearing or adding here changes
   * what the spinner shows.
   */
  private List<GoogleCalendarSyncCalendarsComboItem> calendarsList = null;

  private View setViewText(int position, View view) {
    final GoogleCalendarSyncCalendarsComboItem item = getItem(position);
    if (item != null && view instanceof TextView) {
      TextView textView = (TextView) view;
      textView.setText(item.getName());
    }
    return view;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return setViewText(position, super.getDropDownView(position, convertView, parent));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return setViewText(position, super.getView(position, convertView, parent));
  }

  GoogleCalendarSyncCalendarsComboAdapter(Spinner spinner, String id,
      List<GoogleCalendarSyncCalendarsComboItem> calendarsList) {
    super(spinner, calendarsList);
    this.syncCalendarID = id;
    this.calendarsList = calendarsList;
    final String notSelectedName = spinner.getContext().getString(R.string.not_selected);
    // Built once, so init re-adds the same instance and selectNotSelected can find it by position.
    NOT_SELECTED_ITEM = new GoogleCalendarSyncCalendarsComboItem(notSelectedName, "NOT_SELECTED_CALENDAR_1234");

    // init must run after NOT_SELECTED_ITEM is assigned, because init adds that item.
    init();

  }

  void init() {
    calendarsList.clear();
    calendarsList.add(NOT_SELECTED_ITEM);
  }

  void addCalendar(Calendar calendar) {

    final String id = calendar.getId();
    final String name = calendar.getSummary();
    GoogleCalendarSyncCalendarsComboItem item = new GoogleCalendarSyncCalendarsComboItem(name, id);
    calendarIDAdded = id;
    calendarsList.add(item);
    selectItem(item);

    notifyDataSetChanged();
  }

  void updateCalendarList(List<CalendarListEntry> availableCalendarList) {

    init();

    GoogleCalendarSyncCalendarsComboItem itemSelected = null;

    for (CalendarListEntry calendarListEntry : availableCalendarList) {

      // Only calendars whose access role is "owner" are offered; all others are skipped.
      if (!calendarListEntry.getAccessRole().equals("owner")) {
        continue;
      }

      final String id = calendarListEntry.getId();
      String name = calendarListEntry.getSummary();
      if (calendarListEntry.isPrimary()) {
        name = spinner.getContext().getString(R.string.activity_calendar_sync_primary_calendar) + " (" + name + ")";
        primaryTimeZone = calendarListEntry.getTimeZone();
      }

      GoogleCalendarSyncCalendarsComboItem item = new GoogleCalendarSyncCalendarsComboItem(name, id);
      calendarsList.add(item);

      // If no entry matches, or the stored id is null or empty, itemSelected stays null and the
      // spinner's selection is left unchanged.
      if (syncCalendarID != null && !syncCalendarID.isEmpty() && id.equals(syncCalendarID)) {
        itemSelected = item;
      }

    }

    selectItem(itemSelected);

    notifyDataSetChanged();
  }

  private void selectItem(GoogleCalendarSyncCalendarsComboItem item) {
    if (item != null) {
      // Only a position above -1 is applied; otherwise the spinner's selection is left unchanged.
      int position = getPosition(item);
      if (position > -1) {
        spinner.setSelection(position);
      }
    }
  }

  void selectNotSelected() {
    selectItem(NOT_SELECTED_ITEM);
    notifyDataSetChanged();
  }

  /**
   * Compares display names, so the primary calendar matches only under its decorated name, and the
   * "not selected" label also counts as existing.
   */
  boolean isCalendarExist(String calendarName) {
    for (GoogleCalendarSyncCalendarsComboItem item : calendarsList) {
      if (item.getName().equals(calendarName)) {
        return true;
      }
    }
    return false;
  }

  String getCalendarIDAdded() {
    return calendarIDAdded;
  }

  String getPrimaryTimeZone() {
    return primaryTimeZone;
  }

}
