/*
 * Tablet version of the main menu, where each section has its own button on one screen instead of
 * a drawer. onCreate sets the layout, runs the parent's shared setup and updates the action
 * counter button text. Each onResume re-reads the general settings to show or hide the balance and
 * SMS coins buttons and to disable or enable most buttons for limited work mode. Every click
 * handler except About starts its target activity through the action counter.
 */
package com.dordarel.nata.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordarel.nata.R;
import com.dordarel.nata.about.AboutActivity;
import com.dordarel.nata.balance.BalanceActivity;
import com.dordarel.nata.calendar.CalendarActivity;
import com.dordarel.nata.clients.ClientsActivity;
import com.dordarel.nata.common.NataActionCounter;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.dbbackup.NataDBBackupRestoreActivity;
import com.dordarel.nata.pricelist.PriceListActivity;
import com.dordarel.nata.settings.SettingsActivity;
import com.dordarel.nata.smscoins.SmsCoinsActivity;
import com.dordarel.nata.treatmentstracking.TreatmentsTrackingActivity;

public class MenuActivityTablet extends MenuActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menu);
    onCreateCommon();
    // Done only at creation; onResume doesn't refresh this text.
    updateActionCounterButtonText();
  }

  @Override
  public void onResume() {
    super.onResume();
    NataGeneralParams settingsGeneral = NataGeneralParams.getInstance(this);
    // Unlike the phone drawer this both hides and re-shows: a false flag sets VISIBLE again.
    hideMenuButton(R.id.buttonIncomeAndExpenses, !settingsGeneral.isEnableBalance());
    hideMenuButton(R.id.buttonSmsCoins, !settingsGeneral.isSmsCoinsEnable());
    if (isWorkModeLimited()) {
      disableMenuButton(R.id.buttonCalender);
      disableMenuButton(R.id.buttonPriceList);
      disableMenuButton(R.id.buttonClients);
      disableMenuButton(R.id.buttonTreatmentsTracking);
      disableMenuButton(R.id.buttonIncomeAndExpenses);
      disableMenuButton(R.id.buttonBackupAndRestore);
    } else {
      enableMenuButton(R.id.buttonCalender);
      enableMenuButton(R.id.buttonPriceList);
      enableMenuButton(R.id.buttonClients);
      enableMenuButton(R.id.buttonTreatmentsTracking);
      enableMenuButton(R.id.buttonIncomeAndExpenses);
      enableMenuButton(R.id.buttonBackupAndRestore);
    }
  }

  /**
   * GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
   */
  private void hideMenuButton(int menuButtonId, boolean hide) {
    View button = findViewById(menuButtonId);
    button.setVisibility((hide ? View.GONE : View.VISIBLE));
  }

  private void disableMenuButton(int menuButtonId) {
    View button = findViewById(menuButtonId);
    button.setEnabled(false);
  }

  private void enableMenuButton(int menuButtonId) {
    View button = findViewById(menuButtonId);
    button.setEnabled(true);
  }

  /**
   * Public with a single View parameter, the signature the framework needs to call a handler named
   * in a layout's onClick attribute; renaming it breaks that link.
   */
  @SuppressWarnings("unused")
  public void onCalenderClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, CalendarActivity.class));
  }

  @SuppressWarnings("unused")
  public void onPriceListClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, PriceListActivity.class));
  }

  @SuppressWarnings("unused")
  public void onClientsClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, ClientsActivity.class));
  }

  @SuppressWarnings("unused")
  public void onTreatmentsTrackingClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, TreatmentsTrackingActivity.class));
  }

  @SuppressWarnings("unused")
  public void onIncomeAndExpensesClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, BalanceActivity.class));
  }

  @SuppressWarnings("unused")
  public void onSmsCoinsClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, SmsCoinsActivity.class));
  }

  @SuppressWarnings("unused")
  public void onSettingsClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, SettingsActivity.class));
  }

  @SuppressWarnings("unused")
  public void onBackupAndRestoreClick(View view) {
    NataActionCounter.startActivity(this, new Intent(this, NataDBBackupRestoreActivity.class));
  }

  @SuppressWarnings("unused")
  public void onAboutClick(View view) {
    // Starts About with a plain startActivity, unlike every other button here, so it doesn't go
    // through the action counter.
    startActivity(new Intent(this, AboutActivity.class));
  }
}
