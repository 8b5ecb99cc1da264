package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

/**
 * The messages the user received or sent; a row opens its conversation.
 */
public class InboxViewController extends MazelMatchNavigator {

    private static final int SHOW_CONVERSATION = 1;

    private TabLayout panelButtons;
    private ListAdapterInbox inboxAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewDidLoad();
    }

    @Override
    protected void viewDidLoad() {
        setDetailItem();
        setContentView(R.layout.inbox_main);
        setTitle(getString(R.string.nav_messages));
        setupNaviationButtons();
        updateHomePageStats();

        panelButtons = findViewById(R.id.panelButtons);
        panelButtons.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                initContent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        final ListView listView = findViewById(R.id.custom_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doOpenConversation(position);
            }
        });
        initContent();
    }

    private boolean isReceivedMode() {
        return panelButtons.getSelectedTabPosition() == 0;
    }

    private void initContent() {
        new InboxViewControllerReloadDispatcher(this).execute();
    }

    private void doOpenConversation(int position) {
        try {
            if (inboxAdapter.markAsRead(position)) {
                inboxAdapter.notifyDataSetChanged();
            }
            JSONObject row = inboxAdapter.matchesArray.getJSONObject(position);
            Intent theView = new Intent(this, BubbleMessageViewController.class);
            theView.putExtra("senderId", row.getString(DB.DB_TBL_MESSAGES_SENDER_ID));
            theView.putExtra("receiverId", row.getString(DB.DB_TBL_MESSAGES_RECEIVER_ID));
            theView.putExtra("ConversationWith", row.getString(DB.DB_TBL_USER_FLD_USERNAME));
            theView.putExtra("currentUserId", currentUserId);
            theView.putExtra("currentUserImage", userMainImage);
            theView.putExtra("Subscription", BubbleMessageViewController.SUBSCRIBE_SEND_DELETE);
            startActivityForResult(theView, SHOW_CONVERSATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHOW_CONVERSATION && data != null && "1".equals(data.getStringExtra("doRefresh"))) {
            initContent();
        }
    }

    private class InboxViewControllerReloadDispatcher extends ListDispatcher {

        InboxViewControllerReloadDispatcher(Context context) {
            super(context);
        }

        @Override
        protected String getURL() {
            return "https://app-server.example/wscalls.php?call=GetInbox&user_id=" + currentUserId + "&received=" + (isReceivedMode() ? "1" : "0");
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            safeCloseDialog();
            ListView listView = findViewById(R.id.custom_list);
            inboxAdapter = new ListAdapterInbox(false, isReceivedMode(), theContext, matchesArray);
            listView.setAdapter(inboxAdapter);
            boolean empty = inboxAdapter.getCount() == 0;
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
            findViewById(R.id.lblNoMessages).setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
