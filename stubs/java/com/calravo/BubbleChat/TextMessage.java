// Stand-in for the chat library the app was written against (see README): a message made of text.
package com.calravo.BubbleChat;

public class TextMessage extends Message {
    String text;

    public void setText(String text) {
        this.text = text;
    }

    public void initWithText(String date, String avatarUrl, String userId, boolean wasRead, String dateRead, boolean isFromLoggedUser) {
        this.date = date;
        this.avatarUrl = avatarUrl;
        this.userId = userId;
        this.wasRead = wasRead;
        this.dateRead = dateRead;
        this.isFromLoggedUser = isFromLoggedUser;
    }
}
