// Stand-in for the WebRTC call screen the app was written against (see README). WebRTC, its signalling service,
// camera and microphone streams can't be had here: this screen shows the call's views, and "connects" two calls
// in the same room of this process; a call alone in its room waits.
package com.calravo.AppRTC;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calravo.mazelmatch.R;
import com.calravo.mazelmatch.WordImageButton;

import java.util.HashMap;
import java.util.Map;

public class CallActivity extends AppCompatActivity {
    private static final Map<String, CallActivity> waitingRooms = new HashMap<>();

    protected String roomNameRoot;
    protected String roomName;
    protected String roomUrl;
    protected View fullscreenRenderer;
    protected View pipRenderer;
    private CallActivity peer;
    private boolean micEnabled = true;
    private boolean videoEnabled = true;

    /** Builds the call's views: the two video areas, the pictures, the labels and the buttons. */
    protected void initViewUI() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        fullscreenRenderer = new View(this);
        root.addView(fullscreenRenderer);
        ImageView remoteStill = new ImageView(this);
        remoteStill.setId(R.id.remoteStill);
        root.addView(remoteStill);
        pipRenderer = new View(this);
        root.addView(pipRenderer, new FrameLayout.LayoutParams(240, 320, Gravity.TOP | Gravity.END));
        ImageView localStill = new ImageView(this);
        localStill.setId(R.id.localStill);
        root.addView(localStill, new FrameLayout.LayoutParams(240, 320, Gravity.TOP | Gravity.END));

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(newText(R.id.lblWaiting));
        labels.addView(newText(R.id.lblCounter));
        root.addView(labels, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        int[][] idImageWord = {{R.id.audioButton, R.drawable.aud_on, R.string.MSG_AUD_STA}, {R.id.videoButton, R.drawable.cam_on, R.string.MSG_VID_STA},
                {R.id.hangupButton, R.drawable.shape_red, R.string.BTN_HANG_UP}, {R.id.acceptButton, R.drawable.cam_on, R.string.BTN_ANSWER}};
        for (int[] button : idImageWord) {
            WordImageButton view = new WordImageButton(this, null);
            view.setId(button[0]);
            view.setImageResource(button[1]);
            view.setContentDescription(getString(button[2]));
            buttons.addView(view, new LinearLayout.LayoutParams(144, 144));
        }
        buttons.findViewById(R.id.acceptButton).setVisibility(View.GONE);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView newText(int id) {
        TextView text = new TextView(this);
        text.setId(id);
        text.setPadding(16, 16, 16, 16);
        return text;
    }

    /** Joins the room: connected at once, and with the call already waiting there, if any. */
    protected void doConnectCall() {
        CallActivity waiting = waitingRooms.remove(roomName);
        didChangeStateLocalConnected();
        if (waiting != null && waiting != this) {
            peer = waiting;
            waiting.peer = this;
            waiting.didReceiveRemoteVideoTrack();
            didReceiveRemoteVideoTrack();
        } else {
            waitingRooms.put(roomName, this);
        }
    }

    /** Leaves the room; the other side is told. */
    protected void onCallHangUp() {
        waitingRooms.remove(roomName);
        if (peer != null) {
            CallActivity other = peer;
            peer = null;
            other.peer = null;
            other.remoteDisconnected();
        }
    }

    /** Closes the call screen. */
    protected void dismissDialog() {
        finish();
    }

    /** Returns whether the microphone is now muted. */
    public boolean onToggleMic() {
        micEnabled = !micEnabled;
        return !micEnabled;
    }

    /** Returns whether the camera is now muted. */
    public boolean onToggleVid() {
        videoEnabled = !videoEnabled;
        return !videoEnabled;
    }

    /** Returns whether the camera is muted afterwards. */
    protected boolean muteVideo(boolean mute) {
        videoEnabled = !mute;
        return !videoEnabled;
    }

    protected void didChangeStateLocalConnected() {
    }

    protected void didReceiveRemoteVideoTrack() {
    }

    protected void remoteDisconnected() {
    }
}
