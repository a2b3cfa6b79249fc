/*
 * Single-method callback receiving the touched AppointmentBase, usable as a lambda.
 */
package com.dordarel.nata.calendar;

@FunctionalInterface
interface IAppointmentClickListener {

    void appointmentOnTouch(final AppointmentBase appointmentBase);
}
