/*
 * Callback told once when the remove-ad tip dialog is closed from its close button.
 */
package com.dordarel.nata.menu;

@FunctionalInterface
interface MenuShowcaseRemoveAdListener {
  void removeAdClosed();
}
