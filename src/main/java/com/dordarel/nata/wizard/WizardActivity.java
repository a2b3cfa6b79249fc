/*
 * Runs a paged setup wizard. Six page fragments sit in a ViewPager, and the Next and Back buttons
 * or swipes move between them. Reaching the last page fills the summary from every page and turns
 * Next into Save. Saving asks each page to save, saves the general params and calls
 * NataGeneralUtil.restart. Results from the add-client and add-price-item screens and from the
 * contacts permission request go to the matching page, and a language-change broadcast relaunches
 * the wizard.
 */
package com.dordarel.nata.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clients.ClientsActivity;
import com.dordarel.nata.clients.ClientsAddEditDialog;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.pricelist.PriceListAddEditItem;
import com.dordarel.nata.pricelist.PriceListItem;

import java.io.Serializable;
import java.util.List;

public class WizardActivity extends NataActivity
{
    public static final boolean DEBUG = false;

    private static final String TAG = "WizardActivity";

    /**
     * Pages in display order. It is filled from fragments in onCreate, and it is both passed to
     * the summary page and iterated by save.
     */
    private final List<WizardFragmentBase> pagesList = Lists.newArrayList();
    /**
     * These pages are also kept in their own fields so button handlers and activity results can
     * call page-specific methods. onCreate swaps them for restored instances so they stay the same
     * objects as those in fragments.
     */
    private WizardFragmentPriceList wizardFragmentPriceList = new WizardFragmentPriceList();
    private WizardFragmentClients wizardFragmentClients = new WizardFragmentClients();
    private WizardFragmentSummary wizardFragmentSummary = new WizardFragmentSummary();
    /**
     * Page order of the wizard. After recreation, entries are swapped for the fragments the
     * manager restored.
     */
    private final WizardFragmentBase[] fragments = { new WizardFragmentWelcome(), new WizardFragmentLanguageCoin(),
            new WizardFragmentFirstDayOfWeek(), wizardFragmentPriceList, wizardFragmentClients,
            wizardFragmentSummary};
    private Button buttonNext, buttonBack;
    private ViewPager pager;
    private WizardActivityPagerAdapter pagerAdapter;
    private BroadcastReceiver languageChangedReceiver;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The flag is set before calling super.attachBaseContext so it is already in place during
        // that call.
        super.setLocalDefaults = true;
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, false);
        // After recreation the fragment manager holds the restored pages; use them in place of
        // the new instances so the adapter and the fields refer to the same fragments.
        for (Fragment restored : getSupportFragmentManager().getFragments())
        {
            for (int i = 0; i < fragments.length; i++)
            {
                // Matching is by exact class, which relies on each page class appearing only once
                // in the array.
                if (restored.getClass() == fragments[i].getClass())
                {
                    fragments[i] = (WizardFragmentBase) restored;
                }
            }
            if (restored instanceof WizardFragmentPriceList)
            {
                wizardFragmentPriceList = (WizardFragmentPriceList) restored;
            }
            else if (restored instanceof WizardFragmentClients)
            {
                wizardFragmentClients = (WizardFragmentClients) restored;
            }
            else if (restored instanceof WizardFragmentSummary)
            {
                wizardFragmentSummary = (WizardFragmentSummary) restored;
            }
        }
        setContentView(R.layout.activity_wizared);
        buttonNext = findViewById(R.id.buttonNext);
        buttonBack = findViewById(R.id.buttonBack);
        pager = findViewById(R.id.viewPager);

        // The wizard opens on the first page, which has no previous step.
        buttonBack.setVisibility(View.GONE);
        pagerAdapter = new WizardActivityPagerAdapter(getSupportFragmentManager());

        // Pages must be added before setAdapter below, since the adapter takes its count from
        // pagesList.
        for (WizardFragmentBase fragment : fragments)
        {
            pagerAdapter.addFragment(fragment);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Remembers the previous page so each selection, including one made by swiping, can be
            // told apart as a step back or a step forward.
            int lastPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                System.out.println("onPageSelected: " + position);

                // For example, going from page 2 to page 1 resets Next, and landing on page 0 also
                // hides Back.
                if (lastPosition > position)
                {
                    buttonNext.setText(R.string.wizard_next);
                    if (isFirst())
                    {
                        buttonBack.setVisibility(View.GONE);
                    }
                }
                else
                {
                    buttonBack.setVisibility(View.VISIBLE);
                    // Moving forward onto the last page switches Next to Save and builds the
                    // summary, the same as nextPressed does for the button.
                    if (isLast())
                    {
                        buttonNext.setText(R.string.save);
                        wizardFragmentSummary.showSummary(WizardActivity.this, pagesList);
                    }
                }
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        pager.setAdapter(pagerAdapter);
        // With six pages this limit keeps every page alive, so their views and entered data are
        // not torn down while paging.
        pager.setOffscreenPageLimit(fragments.length);
        pager.setCurrentItem(0);

        languageChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Restarts the wizard with its own intent so the layout is rebuilt in the new
                // language; finish closes the old instance.
                startActivity(getIntent());
                finish();
            }
        };
        // Registered here and unregistered in onDestroy.
        registerReceiver(languageChangedReceiver, new IntentFilter("Language.changed"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (languageChangedReceiver != null)
        {
            // Unregistering a receiver that is not registered throws, so errors are ignored. The
            // field is cleared only when unregistering succeeds.
            try
            {
                unregisterReceiver(languageChangedReceiver);
                languageChangedReceiver = null;
            }
            catch (Exception ignored)
            {}
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.i(TAG, "onKeyDown: KEYCODE_BACK");
            // super is not called for the back key, so it moves the wizard one page back instead
            // of using the activity's default back handling.
            onBackButtonClick();
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onBackButtonClick()
    {
        buttonNext.setText(R.string.wizard_next);
        // On the first page there is nowhere to go back to, so only Back is hidden. Otherwise the
        // page-change listener updates the buttons after the move.
        if (isFirst())
        {
            buttonBack.setVisibility(View.INVISIBLE);
        }
        else
        {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public void onNextButtonClick(View view)
    {
        nextPressed();
    }

    private void nextPressed()
    {
        // On the last page, Next reads Save: it stores everything and closes the wizard.
        if (isLast())
        {
            save();
            finish();
        }
        else
        {
            buttonBack.setVisibility(View.VISIBLE);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            // Checked after moving, so it is true only when the pager has just reached the last
            // page, e.g. stepping from index 4 to 5 of six pages.
            if (isLast())
            {
                buttonNext.setText(R.string.save);
                wizardFragmentSummary.showSummary(WizardActivity.this, pagesList);
            }
        }
    }

    private void save()
    {
        // Runs in order: each page saves its own data first, then the general params are saved,
        // then NataGeneralUtil.restart is called.
        for (WizardFragmentBase fragment : pagesList)
        {
            fragment.save(this);
        }

        NataGeneralParams.getInstance(this).save();

        NataGeneralUtil.restart(this);
    }

    private boolean isFirst()
    {
        return (pager.getCurrentItem() == 0);
    }

    private boolean isLast()
    {
        // With six pages, the last index is 5.
        return (pager.getCurrentItem() == pagerAdapter.getCount() - 1);
    }

    /**
     * Serves the prebuilt page instances from pagesList instead of creating new fragments in
     * getItem.
     */
    private class WizardActivityPagerAdapter extends FragmentStatePagerAdapter
    {
        WizardActivityPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public WizardFragmentBase getItem(int position)
        {
            return pagesList.get(position);
        }

        @Override
        public int getCount()
        {
            return pagesList.size();
        }

        void addFragment(WizardFragmentBase wizardFragmentBase)
        {
            pagesList.add(wizardFragmentBase);
        }
    }

    public void onBackButtonClick(View view)
    {
        onBackButtonClick();
    }

    public void onNewClientClick(View view)
    {
        wizardFragmentClients.onNewClientClick(this);
    }

    public void onNewPriceListItemClick(View view)
    {
        wizardFragmentPriceList.onNewPriceListItemClick(this);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        Log.i(TAG, "onActivityResult resultCode: " + resultCode + " (reqCode=" + reqCode + ")");

        try
        {
            // data can be null. getExtras then throws, and the catch below logs the
            // NullPointerException.
            Bundle bundle = data.getExtras();

            switch (reqCode)
            {
                // price list item added
                case PriceListAddEditItem.INTENT_REQUEST_ADD_NOT_SAVE:
                    // The instanceof check also rejects a missing extra, because null is never an
                    // instance.
                    if (bundle != null)
                    {
                        Serializable result = bundle.getSerializable("RESULT");
                        if (result instanceof PriceListItem)
                        {
                            wizardFragmentPriceList.priceListItemAdded((PriceListItem) result);
                        }
                    }
                    break;

                // client added
                case ClientsAddEditDialog.INTENT_REQUEST_ADD:
                    if (bundle != null)
                    {
                        // Clients come back under a different extra key than price-list items.
                        Serializable result = bundle.getSerializable("RESULT_CLIENT");
                        if (result instanceof Client)
                        {
                            wizardFragmentClients.clientAdded(this, (Client) result);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "NullPointerException on onActivityResult: ", e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception on onActivityResult: ", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // READ_CONTACTS permission request
            case ClientsActivity.MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                // Results are only logged. The add-client dialog is opened whether or not access
                // was granted.
                for (int grantResult : grantResults)
                {
                    if (grantResult == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.i(TAG, "READ_CONTACTS PERMISSION_GRANTED");
                    }
                    else
                    {
                        Log.i(TAG, "READ_CONTACTS PERMISSION_DENIED");
                    }
                }

                runOnUiThread(() -> {
                    wizardFragmentClients.startClientsAddEditDialog(WizardActivity.this);
                });

                break;
        }
    }
}
