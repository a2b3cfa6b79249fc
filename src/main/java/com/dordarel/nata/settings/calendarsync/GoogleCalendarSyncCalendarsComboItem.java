/*
 * Name and id pair for a calendar choice. isNotSelected marks the placeholder entry whose id
 * equals NOT_SELECTED_ID; it uses equals on the constant, so a null id gives false.
 */
package com.dordarel.nata.settings.calendarsync;

class GoogleCalendarSyncCalendarsComboItem {

  private static final String NOT_SELECTED_ID = "NOT_SELECTED_CALENDAR_1234";

  private final String name;
  private final String id;

  GoogleCalendarSyncCalendarsComboItem(String name, String id) {
    this.name = name;
    this.id = id;
  }

  String getName() {
    return name;
  }

  String getId() {
    return id;
  }

  boolean isNotSelected() {
    return NOT_SELECTED_ID.equals(id);
  }
}
