/*
 * Turns the adapter's calendar list and tick map into two parallel semicolon-joined strings, one
 * of ids and one of names, for the ticked calendars in list order. Example: list A, B, C with A
 * and C mapped to true gives ids "A;C".
 */
package com.dordarel.nata.settings.calendarsync;

import com.dordarel.nata.settings.calendarsync.GoogleCalendarSyncAdditionalAdapter.CalendarData;

import java.util.List;
import java.util.Map;

class GoogleCalendarSyncAdditionalCalendarsResult {

  private String syncAdditionalIDs = "";
  private String syncAdditionalNames = "";

  GoogleCalendarSyncAdditionalCalendarsResult(List<CalendarData> calendarDataList, Map<String, Boolean> selectedIDsHashMap) {

    for (CalendarData calendarData : calendarDataList) {
      final Boolean selected = selectedIDsHashMap.get(calendarData.id);
      if (selected != null && selected) {
        // A separator is added only after a first id, so there is no leading or trailing ";".
        // Names are joined in step with ids.
        if (syncAdditionalIDs.length() > 0) {
          syncAdditionalIDs += ";";
          syncAdditionalNames += ";";
        }
        syncAdditionalIDs += calendarData.id;
        syncAdditionalNames += calendarData.name;
      }
    }
  }

  String getSyncAdditionalIDs() {
    return syncAdditionalIDs;
  }

  String getSyncAdditionalNames() {
    return syncAdditionalNames;
  }

}
