/*
 * Shows a list of prepared messages and lets the user send them one by one or all at once.
 * onCreate reads a ManualMessagesData from the intent extras under MESSAGE_LIST_KEY and shows its
 * title. It then hands the list to ManualMessagesRecyclerViewAdapter for per-row SMS and WhatsApp
 * sending. onSendAll works on the same list that onCreate stored in manualMessageContentList. It
 * totals the SMS coins needed on a worker thread, compares them with the purchased count, and
 * either shows a toast or passes the whole list to NataBackgroundSmsSender and closes.
 */
package com.dordarel.nata.manualmessages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;
import com.dordarel.nata.broadcastreceiver.NataBackgroundSmsSender;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.smscoins.NataFirestoreSmsCoins;

import java.io.Serializable;
import java.util.ArrayList;

public class ManualMessagesActivity extends NataActivity {

    public static final String MESSAGE_LIST_KEY = "MESSAGE_LIST";

    private static final String TAG = "ManualMessagesActivity";

    private ArrayList<ManualMessageContent> manualMessageContentList;

    /**
     * Blocks repeated send-all taps while a send is being checked or run; it is reset only when
     * coins are short.
     */
    private boolean sendAllInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_reminder);

        // The send-all bar is hidden whenever SMS coins are disabled, even before the extras are
        // checked.
        if (!NataGeneralParams.getInstance(this).isSmsCoinsEnable()) {
            ViewGroup sendAllConstraintLayout = findViewById(R.id.sendAllConstraintLayout);
            sendAllConstraintLayout.setVisibility(View.GONE);
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        Serializable serializable = extras.getSerializable(MESSAGE_LIST_KEY);
        // A missing or wrongly typed extra closes the activity; instanceof is also false for null.
        if (!(serializable instanceof ManualMessagesData)) {
            finish();
            return;
        }

        ManualMessagesData manualMessagesData = (ManualMessagesData) serializable;

        ArrayList<ManualMessageContent> messageContentList = manualMessagesData.getMessageContentList();

        // Stored before the empty check, so onSendAll must guard against null and empty on its
        // own.
        manualMessageContentList = messageContentList;

        TextView manualMessagesSenderTitleTextView = findViewById(R.id.manual_messages_sender_title_text_view);
        manualMessagesSenderTitleTextView.setText(manualMessagesData.getTitle());

        // With no messages the activity stays open, showing only the title and a toast, and no
        // adapter is attached.
        if (messageContentList == null || messageContentList.isEmpty()) {
            showToastLong(R.string.manual_messages_sender_no_data);
            return;
        }

        NataRecyclerView recyclerView = findViewById(R.id.manual_messages_sender_nata_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAllowSelection(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalDecoration(false);
        recyclerView.setAdapter(new ManualMessagesRecyclerViewAdapter(this, messageContentList));
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Returns at once on an empty list or while a send-all is already running.
     */
    public void onSendAll(View view) {
        if (manualMessageContentList == null || manualMessageContentList.isEmpty() || sendAllInProgress)
            return;
        sendAllInProgress = true;

        new Thread(() -> {

            // Runs on a new thread, so every UI change below goes through runOnUiThread.
            int smsCoinsRequiredCount = 0;
            int smsCoinsExistCount = NataFirestoreSmsCoins.getInstance().getPurchasedSmsCoinsCount(this);

            // One SMS coin per started block of 80 characters.
            for (ManualMessageContent manualMessageContent : manualMessageContentList) {
                String content = manualMessageContent.getContent();
                // Integer division plus a round-up: 170 characters gives 170/80 = 2, and 2*80 =
                // 160 < 170 raises it to 3 coins. Empty content costs 0.
                int smsCoinsRequired = content.length() / 80;
                if ((smsCoinsRequired * 80) < content.length())
                    smsCoinsRequired++;
                smsCoinsRequiredCount += smsCoinsRequired;
            }

            if (smsCoinsRequiredCount > smsCoinsExistCount) {
                // Copied into an effectively final local so the lambda can capture it.
                int finalSmsCoinsRequiredCount = smsCoinsRequiredCount;
                runOnUiThread(() -> {
                    sendAllInProgress = false;
                    showToastLong(R.string.manual_messages_sender_missing_sms_coins, finalSmsCoinsRequiredCount, smsCoinsExistCount);
                });
                Log.w(TAG, "Missing SMS Coins !!! Need: " + finalSmsCoinsRequiredCount + ", Exist: " + smsCoinsExistCount);
                return;
            }

            NataBackgroundSmsSender.getInstance().sendMessages(this, manualMessageContentList);
            // sendAllInProgress stays true here, so further taps are ignored until the activity
            // closes.
            runOnUiThread(this::finish);
        }).start();
    }
}
