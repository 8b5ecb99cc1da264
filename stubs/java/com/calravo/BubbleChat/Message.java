// Stand-in for the chat library the app was written against (see README): one message of the conversation.
package com.calravo.BubbleChat;

public class Message {
    String date;
    String avatarUrl;
    String userId;
    boolean wasRead;
    String dateRead;
    boolean isFromLoggedUser;
}
