/*
 * Pairs a name string resource id with the Intent to launch for one drawer entry.
 */
package com.dordarel.nata.menu;

import android.content.Intent;

class MenuDrawerItem {
  private int nameRes;
  private Intent intent;

  MenuDrawerItem(int nameRes, Intent intent) {
    this.nameRes = nameRes;
    this.intent = intent;
  }

  public Intent getIntent() {
    return intent;
  }

  int getNameRes() {
    return nameRes;
  }
}
