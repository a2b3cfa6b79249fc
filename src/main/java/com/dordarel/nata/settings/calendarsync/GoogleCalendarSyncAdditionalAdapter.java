/*
 * Shows the user's calendars as a flat list of checkboxes for picking extra calendars to sync.
 * Each calendar is one expandable-list group, and no group has children. Which boxes are ticked is
 * kept in selectedIDsHashMap, keyed by calendar id. That map is first filled from a
 * semicolon-separated id string, then updated by checkbox changes and by row clicks. The calendar
 * chosen in the combo is tracked apart from the map, and its row is drawn disabled and unchecked.
 * getAdditionalCalendarsResult combines the list and the map into joined id and name strings.
 */
package com.dordarel.nata.settings.calendarsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.api.client.util.Lists;
import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.common.collect.Maps;
import com.dordarel.nata.R;

import java.util.List;
import java.util.Map;

class GoogleCalendarSyncAdditionalAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener {

  private Context context = null;
  private ExpandableListView additionalCalendarsListView = null;

  private List<CalendarData> calendarDataList = null;
  /**
   * Maps a calendar id to whether its box is ticked; an id with no entry counts as unticked.
   */
  private Map<String, Boolean> selectedIDsHashMap = null;

  private String selectedInComboID = null;

  private LayoutInflater layoutInflater = null;

  class CalendarData {
    String name = "";
    String id = "";

    CalendarData(String name, String id) {
      this.name = name;
      this.id = id;
    }
  }

  /**
   * Only calendars that are in calendarDataList and mapped to true reach the result, in list
   * order.
   */
  GoogleCalendarSyncAdditionalCalendarsResult getAdditionalCalendarsResult() {
    return new GoogleCalendarSyncAdditionalCalendarsResult(calendarDataList, selectedIDsHashMap);
  }

  GoogleCalendarSyncAdditionalAdapter(Context context, ExpandableListView additionalCalendarsListView, String selectedIDs) {

    this.context = context;
    this.additionalCalendarsListView = additionalCalendarsListView;

    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    calendarDataList = Lists.newArrayList();
    selectedIDsHashMap = Maps.newHashMap();

    // Example: "a;;b;" splits into "a", "", "b"; the empty piece is skipped, giving {a=true,
    // b=true}.
    if (selectedIDs != null && selectedIDs.length() > 0) {
      String[] items = selectedIDs.split(";");
      for (String id : items) {
        if (id.length() > 0) {
          selectedIDsHashMap.put(id, true);
        }
      }
    }

    // Groups never have children, so the expand arrow is hidden and row clicks go to onGroupClick
    // instead.
    additionalCalendarsListView.setGroupIndicator(null);
    additionalCalendarsListView.setOnGroupClickListener(this);

  }

  /**
   * selectedIDsHashMap is left as it is, so ticks survive a reload of the list.
   */
  void init() {
    calendarDataList.clear();
    selectedInComboID = null;
  }

  void setSelectedCombo(String id) {
    selectedInComboID = id;
    notifyDataSetChanged();
  }

  void addCalendar(Calendar calendar) {

    final String id = calendar.getId();
    final String name = calendar.getSummary();
    calendarDataList.add(new CalendarData(name, id));
    // The newly created calendar becomes the combo's choice, so its row is drawn disabled.
    setSelectedCombo(id);

    notifyDataSetChanged();
  }

  void enableControls(boolean enable) {
    // Only rows currently attached to the list are changed, and only one level deep. CheckBox
    // extends TextView, so the checkboxes are switched too. Rows bound later get their enabled
    // state from getGroupView.
    for (int i = 0; i < additionalCalendarsListView.getChildCount(); i++) {
      View v = additionalCalendarsListView.getChildAt(i);
      if (v instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) v;
        for (int j = 0; j < vg.getChildCount(); j++) {
          v = vg.getChildAt(j);
          if (v instanceof TextView) {
            v.setEnabled(enable);
          }
        }
      }
    }
  }

  void updateCalendarList(List<CalendarListEntry> availableCalendarList) {

    init();

    for (CalendarListEntry calendarListEntry : availableCalendarList) {

      final String id = calendarListEntry.getId();
      String name = calendarListEntry.getSummary();
      if (calendarListEntry.isPrimary()) {
        name = context.getString(R.string.activity_calendar_sync_primary_calendar) + " (" + name + ")";
      }
      calendarDataList.add(new CalendarData(name, id));
    }

    notifyDataSetChanged();

  }

  @Override
  public int getGroupCount() {
    return calendarDataList.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return 0;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return calendarDataList.get(groupPosition).name;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return null;
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

    View rowView = convertView;
    if (rowView == null) {
      rowView = layoutInflater.inflate(R.layout.layout_settings_calendar_sync_calendars_info, null);
    }

    final CheckBox calendarSelectedCheckBox = rowView.findViewById(R.id.calendar_selected_check_box);
    final TextView calendarNameTextView = rowView.findViewById(R.id.calendar_name_text_view);

    final CalendarData calendarData = calendarDataList.get(groupPosition);
    final Boolean selected = selectedIDsHashMap.get(calendarData.id);

    calendarNameTextView.setText(calendarData.name);
    calendarSelectedCheckBox.setText("");
    // The tag is set before setChecked, so a listener left on a reused row reads this row's id.
    calendarSelectedCheckBox.setTag(calendarData.id);

    // An id with no map entry is shown unchecked.
    boolean isChecked = (selected == null) ? false : selected;

    // disable and uncheck the calendar selected in combo
    if (selectedInComboID != null && selectedInComboID.equals(calendarData.id)) {

      rowView.setEnabled(false);
      calendarSelectedCheckBox.setChecked(false);
      calendarSelectedCheckBox.setEnabled(false);
      calendarNameTextView.setEnabled(false);

    } else {

      rowView.setEnabled(true);

      // The listener is attached before setChecked, so setting the first state also writes it into
      // the map. A calendar with no entry yet gets an explicit false.
      calendarSelectedCheckBox.setOnCheckedChangeListener((checkBox, isChecked1) -> {
        final String id = checkBox.getTag().toString();
        selectedIDsHashMap.put(id, isChecked1);
      });

      calendarSelectedCheckBox.setChecked(isChecked);
      calendarSelectedCheckBox.setEnabled(true);
      calendarNameTextView.setEnabled(true);
    }

    return rowView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent) {
    return null;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return false;
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

    // A missing or disabled checkbox, such as on the combo's calendar row, returns false so the
    // click is not consumed.
    final CheckBox calendarSelectedCheckBox = v.findViewById(R.id.calendar_selected_check_box);

    if (calendarSelectedCheckBox == null || !calendarSelectedCheckBox.isEnabled()) {
      return false;
    }

    final CalendarData calendarData = calendarDataList.get(groupPosition);
    // Toggles from the state the box shows and stores it in the map. Returning true stops the list
    // from treating the click as expand or collapse.
    final boolean isChecked = !calendarSelectedCheckBox.isChecked();

    selectedIDsHashMap.put(calendarData.id, isChecked);
    calendarSelectedCheckBox.setChecked(isChecked);

    return true;
  }

}
