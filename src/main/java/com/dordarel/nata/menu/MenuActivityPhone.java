/*
 * Phone version of the main menu, which reaches every section through a navigation drawer opened
 * from the toolbar. onCreate sets the layout, runs the parent's shared setup and then builds the
 * drawer. The drawer hides items for features switched off in the general settings and disables
 * most items when the parent reports limited work mode. A selected item maps to one target
 * activity, which is started through the action counter before the drawer closes. Back presses,
 * post-create and configuration changes are forwarded to the drawer and its toggle so the toolbar
 * icon stays in step.
 */
package com.dordarel.nata.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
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

public class MenuActivityPhone extends MenuActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Kept as a field because item selection and back handling both close or query this drawer after
   * setup.
   */
  private DrawerLayout drawerLayout;
  /**
   * Must exist before onPostCreate and onConfigurationChanged run, since both call it unguarded;
   * onCreate guarantees that by building it there.
   */
  private ActionBarDrawerToggle drawerToggle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menu);
    onCreateCommon();
    // Runs after setContentView because every view it looks up comes from that layout.
    initMenuNavigationDrawer();
  }

  private void initMenuNavigationDrawer() {
    Toolbar toolbar = findViewById(R.id.menu_toolbar);
    drawerLayout = findViewById(R.id.drawer_layout);
    NavigationView navigationView = findViewById(R.id.navigation_view);
    navigationView.setNavigationItemSelectedListener(this);
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    drawerLayout.addDrawerListener(drawerToggle);
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    // Matches the toolbar icon to the drawer's current open or closed state; it runs again in
    // onPostCreate.
    drawerToggle.syncState();
    // Settings are read once here, so hidden and disabled items stay as set for this activity
    // instance.
    NataGeneralParams settingsGeneral = NataGeneralParams.getInstance(this);
    Menu menu = navigationView.getMenu();
    // The flag is negated: an item is hidden when its feature is off, for example balance disabled
    // gives hide true.
    hideMenuItem(menu, R.id.navigation_balance, !settingsGeneral.isEnableBalance());
    hideMenuItem(menu, R.id.navigation_sms_coins, !settingsGeneral.isSmsCoinsEnable());
    // Limited mode disables these items but leaves them visible; settings, about and SMS coins
    // stay usable.
    if (isWorkModeLimited()) {
      disableMenuItem(menu, R.id.navigation_calendar);
      disableMenuItem(menu, R.id.navigation_price_list);
      disableMenuItem(menu, R.id.navigation_clients);
      disableMenuItem(menu, R.id.navigation_treatments_tracking);
      disableMenuItem(menu, R.id.navigation_balance);
      disableMenuItem(menu, R.id.navigation_backup_and_restore);
    }
  }

  /**
   * Only ever hides; a false flag leaves the item as the menu resource defined it. findItem
   * returns null for an id missing from the menu, so the id must exist there.
   */
  private void hideMenuItem(Menu menu, int menuItemId, boolean hide) {
    if (hide) {
      MenuItem menuItem = menu.findItem(menuItemId);
      menuItem.setVisible(false);
    }
  }

  /**
   * Same precondition as hideMenuItem: the id must be in the drawer menu or setEnabled is called
   * on null.
   */
  private void disableMenuItem(Menu menu, int menuItemId) {
    MenuItem menuItem = menu.findItem(menuItemId);
    menuItem.setEnabled(false);
  }

  /**
   * The lint check is suppressed because the switch needs R ids to be compile-time constants.
   */
  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
    Intent intent;
    switch (menuItem.getItemId()) {
      case R.id.navigation_calendar:
        intent = new Intent(this, CalendarActivity.class);
        break;
      case R.id.navigation_price_list:
        intent = new Intent(this, PriceListActivity.class);
        break;
      case R.id.navigation_clients:
        intent = new Intent(this, ClientsActivity.class);
        break;
      case R.id.navigation_treatments_tracking:
        intent = new Intent(this, TreatmentsTrackingActivity.class);
        break;
      case R.id.navigation_balance:
        intent = new Intent(this, BalanceActivity.class);
        break;
      case R.id.navigation_sms_coins:
        intent = new Intent(this, SmsCoinsActivity.class);
        break;
      case R.id.navigation_settings:
        intent = new Intent(this, SettingsActivity.class);
        break;
      case R.id.navigation_backup_and_restore:
        intent = new Intent(this, NataDBBackupRestoreActivity.class);
        break;
      case R.id.navigation_about:
        intent = new Intent(this, AboutActivity.class);
        break;
      // Returning false reports the item as unhandled, so no activity starts and the drawer stays
      // open.
      default:
        return false;
    }
    NataActionCounter.startActivity(this, intent);
    // Closed after starting the activity so the drawer is shut when the user comes back to the
    // menu.
    drawerLayout.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  public void onBackPressed() {
    // A back press with the drawer open only closes it; the activity finishes only on a back press
    // with the drawer shut.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // A second sync after state restore puts the toolbar icon in line with a drawer that
    // restoration reopened.
    drawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Forwarded so the toggle can refresh its icon and sizing after rotation or other config
    // changes.
    drawerToggle.onConfigurationChanged(newConfig);
  }
}
