/*
 * Single-method callback that receives a GoogleCalendarSyncChangeEvent, usable as a lambda.
 */
package com.dordarel.nata.calendar.sync.google;

@FunctionalInterface
public interface IGoogleCalendarSyncChangeListener {
  public void googleCalendarChanged( GoogleCalendarSyncChangeEvent changeEvent );
}
