// Stand-in for the chat library the app was written against (see README): told when the user sends.
package com.calravo.BubbleChat;

import android.net.Uri;

public interface UserSendsMessageListener {
    void onUserSendsTextMessage(String message);

    void onUserSendsMediaMessage(Uri uriOfMedia);
}
