/*
 * Shows message history in a vertical list. An optional client id from the launching intent picks
 * the rows. A positive id limits the adapter to that client's messages; anything else lists every
 * client's messages. The ad banner starts hidden and is set up only when onLicenseNotSubscribed is
 * called, through the base class's initMobileAdBanner.
 */
package com.dordarel.nata.clientsmessages;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.ads.AdView;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataRecyclerView;

public class ClientsMessagesActivity extends NataActivity {

    public static final String BUNDLE_KEY_CLIENT_ID = "CLIENT_ID";

    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients_messages_history);

        Bundle extras = getIntent().getExtras();
        // With no extras the id stays -1. With extras but no key, Bundle.getLong returns 0. Either
        // way the clientID > 0 test fails and all messages are shown.
        long clientID = -1;

        if (extras != null) {
            clientID = extras.getLong(BUNDLE_KEY_CLIENT_ID);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ClientsMessagesRecyclerViewAdapter adapter = clientID > 0 ?
                new ClientsMessagesRecyclerViewAdapter(this, clientID) :
                new ClientsMessagesRecyclerViewAdapter(this);
        NataRecyclerView recyclerView = findViewById(R.id.clients_messages_history_recycler_view);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAllowSelection(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalDecoration(false);

        // Kept in a field so that onLicenseNotSubscribed can later hand it to initMobileAdBanner;
        // the null check covers a layout without this view.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

}
