// Stand-in for the chat library the app was written against (see README): the messages (oldest first, each with its
// sender's picture), a text field and the send button R.id.slyce_messaging_image_view_send.
package com.calravo.BubbleChat;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calravo.mazelmatch.R;
import com.calravo.mazelmatch.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class SlyceMessagingFragment extends Fragment {
    private final List<Message> messages = new ArrayList<>();
    private final MessagesAdapter adapter = new MessagesAdapter();
    private UserSendsMessageListener sendsMessageListener;
    private UserClicksAvatarPictureListener avatarListener;
    private String defaultAvatarUrl;
    private boolean sendMessageOn = true;
    private ListView listView;
    private EditText input;
    private ImageView pictureButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(context);
        pictureButton = new ImageView(context);
        pictureButton.setImageResource(android.R.drawable.ic_menu_camera);
        bar.addView(pictureButton, new LinearLayout.LayoutParams(96, 96));
        input = new EditText(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ImageView sendButton = new ImageView(context);
        sendButton.setId(R.id.slyce_messaging_image_view_send);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        bar.addView(sendButton, new LinearLayout.LayoutParams(96, 96));
        root.addView(bar);
        return root;
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (sendMessageOn && !text.isEmpty()) {
            TextMessage message = new TextMessage();
            message.setText(text);
            message.initWithText(WebUtils.getCurrentDate(), defaultAvatarUrl, null, false, null, true);
            addNewMessages(new ArrayList<Message>(java.util.Collections.singletonList(message)));
            input.setText("");
        }
        if (sendsMessageListener != null) {
            sendsMessageListener.onUserSendsTextMessage(text);
        }
    }

    public void setPictureButtonVisible(boolean visible) {
        pictureButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnSendMessageListener(UserSendsMessageListener listener) {
        sendsMessageListener = listener;
    }

    public void setUserClicksAvatarPictureListener(UserClicksAvatarPictureListener listener) {
        avatarListener = listener;
    }

    public void setDefaultAvatarUrl(String url) {
        defaultAvatarUrl = url;
    }

    /** false: what the user sends is no longer added to the conversation shown. */
    public void toggleSendMessage(boolean on) {
        sendMessageOn = on;
    }

    public void addNewMessages(ArrayList<Message> newMessages) {
        messages.addAll(newMessages);
        adapter.notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);
    }

    private class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Message message = messages.get(position);
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setGravity(message.isFromLoggedUser ? Gravity.END : Gravity.START);
            ImageView avatar = new ImageView(context);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (avatarListener != null) {
                        avatarListener.userClicksAvatarPhoto(message.userId);
                    }
                }
            });
            TextView text = new TextView(context);
            text.setText((message instanceof TextMessage ? ((TextMessage) message).text : "") + "\n" + message.date);
            text.setPadding(16, 8, 16, 8);
            row.addView(avatar, new LinearLayout.LayoutParams(96, 96));
            row.addView(text);
            String url = message.avatarUrl != null ? message.avatarUrl : defaultAvatarUrl;
            if (url != null) {
                Glide.with(context).load(url).into(avatar);
            }
            return row;
        }
    }
}
