/*
 * Robolectric tests of the first-run wizard, driven through its Next and Back buttons and its
 * click handlers. Choices are made in spinners, and one price item and one client are added
 * through child screens whose results are handed back by hand. The tests check the summary page,
 * the stored params and database rows after saving, and that the menu opens. They also check that
 * Back on the first page does nothing, that a denied contacts permission still opens the client
 * screen, and that the added data survives recreation of the activity. Every step idles the main
 * looper so changes posted by the wizard are done before the next read.
 */
package com.dordarel.nata.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.clients.ClientsAddEditDialog;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataCurrency;
import com.dordarel.nata.common.NataDateFormat;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.pricelist.PriceListAddEditItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void wizardStoresTheChoicesAnItemAndAClientThenOpensTheMenu() throws Exception {
        WizardActivity wizard = (WizardActivity) AppHost.start();
        next(wizard);
        ((NataLanguageSpinner) wizard.findViewById(R.id.wizard_language_spinner)).selectLanguage(NataLanguage.HEBREW);
        ShadowLooper.idleMainLooper();
        // The Hebrew choice finishes this wizard. The new instance is taken from what it started
        // and used from then on.
        assertTrue(wizard.isFinishing()); // a new language restarts the wizard
        wizard = (WizardActivity) AppHost.next(wizard);
        next(wizard);
        // Values are chosen by their shown text from the wizard's own resources, so they match the
        // language now in use.
        select(wizard, R.id.wizard_currency_spinner, NataCurrency.EURO.getDisplay(wizard.getResources()));
        next(wizard);
        select(wizard, R.id.wizard_first_day_of_week_spinner, CalendarFirstDayOfWeek.SATURDAY.getDisplay(wizard.getResources()));
        next(wizard);

        addHaircut(wizard);
        next(wizard);

        addDana(wizard);
        next(wizard);
        String summary = ((TextView) wizard.findViewById(R.id.summaryBodyTextView)).getText().toString();
        // The summary text is passed as the failure message, so a failing check shows what was on
        // the page.
        assertTrue(summary, summary.contains("Haircut") && summary.contains("Dana") && summary.contains("Euro"));

        next(wizard); // Save
        // The last Next saves. The activity the wizard then starts must be the phone menu.
        Activity menu = AppHost.follow(wizard);
        assertTrue(menu.getClass().getName(), menu instanceof MenuActivityPhone);
        NataGeneralParams params = NataGeneralParams.getInstance(menu);
        assertEquals(NataLanguage.HEBREW, params.getLanguage());
        // No page chose a date format. This is the value the wizard stored on its own with these
        // choices.
        assertEquals(NataDateFormat.DOT_DD_MM_YYYY, params.getDateFormat());
        assertEquals(NataCurrency.EURO, params.getCurrency());
        assertEquals(CalendarFirstDayOfWeek.SATURDAY, params.getFirstDayOfWeek());
        NataDB db = new NataDB(menu);
        assertEquals("Haircut", db.priceListGetAllItems().get(0).getItemName());
        // The wizard's item and client are the first rows read from the database.
        assertEquals("Dana", db.clientsGetAll(menu, false).get(0).getFullName());
    }

    @Test
    public void backStaysOnTheFirstPageAndADeniedContactsPermissionStillOpensTheClientDialog() throws Exception {
        WizardActivity wizard = (WizardActivity) AppHost.start();
        ViewPager pages = wizard.findViewById(R.id.viewPager);
        next(wizard);
        wizard.onBackButtonClick(null);
        // A second Back on the first page neither finishes the wizard nor changes the page, and
        // the Back button is hidden there.
        wizard.onBackButtonClick(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pages.getCurrentItem());
        assertFalse(wizard.isFinishing() || wizard.findViewById(R.id.buttonBack).isShown());
        for (int page = 0; page < 4; page++) {
            next(wizard);
        }
        // Even with the permission denied, asking to add a client still opens the client add/edit
        // screen.
        assertTrue(addClient(wizard, PackageManager.PERMISSION_DENIED) instanceof ClientsAddEditDialog);
    }

    @Test
    public void aRecreatedWizardStillAddsToItsPagesAndShowsThemInTheSummary() throws Exception {
        AppHost.start();
        // A fresh wizard is built and recreated before any input, so the added item must still
        // reach the summary after the state-restore path has run.
        ActivityController<WizardActivity> rotated = Robolectric.buildActivity(WizardActivity.class).setup();
        rotated.recreate();
        WizardActivity wizard = rotated.get();
        for (int page = 0; page < 3; page++) {
            next(wizard);
        }
        addHaircut(wizard);
        next(wizard);
        next(wizard);
        String summary = ((TextView) wizard.findViewById(R.id.summaryBodyTextView)).getText().toString();
        assertTrue(summary, summary.contains("Haircut"));
    }

    @Test
    public void aRotatedWizardKeepsTheItemsAndClientsAddedBeforeIt() throws Exception {
        AppHost.start();
        ActivityController<WizardActivity> rotated = Robolectric.buildActivity(WizardActivity.class).setup();
        WizardActivity wizard = rotated.get();
        for (int page = 0; page < 3; page++) {
            next(wizard);
        }
        addHaircut(wizard);
        next(wizard);
        addDana(wizard);
        // Recreated after both additions. The next summary still lists the item and the client, so
        // they were carried across the recreation.
        rotated.recreate();
        wizard = rotated.get();
        next(wizard);
        String summary = ((TextView) wizard.findViewById(R.id.summaryBodyTextView)).getText().toString();
        assertTrue(summary, summary.contains("Haircut") && summary.contains("Dana"));
    }

    private static void next(WizardActivity wizard) {
        // The click is followed by an idle of the main looper, so the page change has run before
        // the test reads anything.
        wizard.findViewById(R.id.buttonNext).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void select(Activity wizard, int spinner, String value) {
        NataActivity.selectSpinnerValue((Spinner) wizard.findViewById(spinner), value);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the price list page's Add and saves a Haircut item. */
    private static void addHaircut(WizardActivity wizard) {
        // The price-list Add handler is called directly with a null view. The child screen is
        // filled in with name Haircut, duration 30 and price 50.
        wizard.onNewPriceListItemClick(null);
        PriceListAddEditItem item = (PriceListAddEditItem) AppHost.next(wizard);
        ((EditText) item.findViewById(R.id.item_text)).setText("Haircut");
        ((EditText) item.findViewById(R.id.duration_text)).setText("30");
        ((EditText) item.findViewById(R.id.price_text)).setText("50");
        item.onOKClick(null);
        returnResult(wizard, item);
    }

    /** Taps the clients page's Add, allows the contacts permission and saves a client named Dana. */
    private static void addDana(WizardActivity wizard) {
        ClientsAddEditDialog client = (ClientsAddEditDialog) addClient(wizard, PackageManager.PERMISSION_GRANTED);
        ((EditText) client.findViewById(R.id.first_name_text)).setText("Dana");
        client.findViewById(R.id.dialogButtonOK).performClick();
        returnResult(wizard, client);
    }

    /** Taps the clients page's Add and answers the contacts permission request as the user does. */
    private static Activity addClient(WizardActivity wizard, int answer) {
        wizard.onNewClientClick(null);
        // The permission request the wizard just made is answered here by hand. Permissions are
        // granted in the shadow application only for a granted answer, so later checks see them.
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(wizard.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // The same answer is given for two permissions in the result array.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer, answer});
        return AppHost.next(wizard);
    }

    private static void returnResult(Activity wizard, Activity finished) {
        // The child screen must have finished, which shows its OK was accepted, before its result
        // code and intent are passed back to the wizard.
        assertTrue(finished.isFinishing());
        shadowOf(wizard).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
