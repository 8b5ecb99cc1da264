// Stand-in for the chat library the app was written against (see README): told when a message's picture is tapped.
package com.calravo.BubbleChat;

public interface UserClicksAvatarPictureListener {
    void userClicksAvatarPhoto(String userId);
}
