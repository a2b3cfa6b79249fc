package com.dordarel.nata.balance;

import java.util.Calendar;

/** Interface for balance manager. */
interface IBalanceManager {
    /**
     * handle change of date.
     * @param calendar The date that has changed.
     */
    void dateChanged(Calendar calendar);

    /**
     * If Edit mode - do not allow any other actions.
     * @param enable  If false - edit mode.
     */
    void enableEditButtons(boolean enable);
}
