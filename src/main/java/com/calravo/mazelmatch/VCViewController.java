/*
 * Runs a one-to-one audio or video call screen on top of CallActivity, reading caller, callee,
 * call type and minutes allowed from the launching intent. An outgoing call picks a random room
 * name, notifies the callee through a web request, connects at once and starts a 60-second
 * no-answer timer. An incoming call connects only after the accept button and the camera and
 * microphone permission checks. When the remote video track arrives, the waiting timer stops and a
 * per-second countdown of the allowed minutes begins, hanging up at zero. Hangup runs once, and a
 * started outgoing call is logged with start and end times before the screen is dismissed.
 */
package com.calravo.mazelmatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calravo.AppRTC.CallActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.UUID;

import org.json.JSONObject;

public class VCViewController extends CallActivity {

    /**
     * Both switches are false here; DEBUG_VCR_ON would skip both the call countdown and the
     * waiting timer, while DEBUG_NO_TIMER_WAITING skips only the waiting timer.
     */
    public final boolean DEBUG_VCR_ON = false, DEBUG_NO_TIMER_WAITING = false;
    /**
     * Only DISPLAY_TYPE_VID has an initializer, so DISPLAY_TYPE_AUD and WITH_CONSTRAINT start at
     * 0; a callType extra of 0 therefore means audio and 1 means video.
     */
    public static int WITH_CONSTRAINT, DISPLAY_TYPE_AUD, DISPLAY_TYPE_VID = 1;
    /**
     * Defaults to false, in which case incrementRoomName uses the room root unchanged.
     */
    public static boolean WITH_ROOM_INC;
    public static String REFRESH_CALL_STATS = "RefreshCallStats";

    /**
     * Seconds the caller waits for a remote video track before the waiting timer's finish hangs
     * up.
     */
    public final int CALL_TIME_OUT = 60;
    /**
     * isIncoming is true only when the "outgoing" extra equals "0"; alreadyHungup makes hangup run
     * once; bReceivedRemote gates remoteDisconnected and the no-answer timeout.
     */
    private boolean isIncoming, alreadyHungup, bReceivedRemote;
    /**
     * sCallStartTime is set only when the countdown starts, so it stays null if the remote never
     * answered; hangupButtonPressed relies on that to decide whether to log a duration.
     */
    private String currentUserId, viewedUserId, currImgName, viewedImgName, viewedUserName, sCallStartTime, sCallEndTime;
    /**
     * secTimerCounter holds the seconds left in the countdown; nTimeLeft is the allowance in whole
     * minutes.
     */
    private int secTimerCounter, displayType, nTimeLeft;
    private ImageButton hangupButton, videoButton, audioButton, acceptButton;
    private ImageView remoteStill, localStill;
    private final int kLocalVideoCorners = 10;
    private boolean isAudioMute = false, isVideoMute = false;
    private TextView lblCounter, lblWaiting;
    /**
     * cTimer is null whenever no countdown runs, and increaseTimeCount uses that to ignore late
     * callbacks.
     */
    private CountDownTimer cTimer = null, cCallerWaitingTimer = null;
    /**
     * Starts at 0, so the first incrementRoomName makes the suffix 1.
     */
    private int roomIteration;

    /**
     * Any exception here, such as a missing bundle or a non-numeric callType or timeleft, is
     * swallowed and leaves every field after the failing line at its default.
     */
    protected void setDetailItem() {

        try {

            getIntent();
            Bundle bundle = getIntent().getExtras();

            currentUserId = bundle.getString("currentUserId");
            viewedUserId = bundle.getString("viewedUserId");
            try {
                // A missing "outgoing" extra throws on equals and is treated as an outgoing call.
                isIncoming = bundle.getString("outgoing").equals("0");
            }catch (Exception e){
                isIncoming = false;
            }

            // The callee reuses the room id from the "UUID" extra, while the caller makes a fresh
            // random one.
            if (isIncoming) {
                roomNameRoot = bundle.getString("UUID");
            }else{
                roomNameRoot = UUID.randomUUID().toString();
            }

            // Hyphens are dropped and the first 10 characters kept, e.g. a value beginning
            // 1234abcd-5678 gives 1234abcd56; a value shorter than 10 characters throws and ends
            // this method through the catch.
            roomNameRoot = roomNameRoot.replace("-","");
            roomNameRoot = roomNameRoot.substring(0,10);

            incrementRoomName();

            roomUrl = "https://appr.tc";

            displayType = Integer.parseInt(bundle.getString("callType"));
            if ((displayType == DISPLAY_TYPE_AUD)&&(videoButton != null)){
                videoButton.setVisibility(View.GONE);
            }
            currImgName = bundle.getString("c1i");
            viewedImgName = bundle.getString("c2i");
            viewedUserName = bundle.getString("username");
            // timeleft is in minutes; it is multiplied by 60 for the countdown and sent as tr to
            // the callee.
            nTimeLeft = Integer.parseInt(bundle.getString("timeleft"));
        } catch (Exception e2) { }

    }

    /**
     * With WITH_ROOM_INC on, each call appends a rising suffix, so root abc gives abci1, then
     * abci2; otherwise the name equals the root.
     */
    private void incrementRoomName(){
        if (WITH_ROOM_INC) {
            ++roomIteration;
            roomName = roomNameRoot + "i" + roomIteration;
        }else{
            roomName = roomNameRoot;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewDidLoad();
    }

    /**
     * Extras must be read before the views are wired, because displayType and isIncoming decide
     * which controls are shown.
     */
    private void viewDidLoad() {

        setDetailItem();
        initViewUI();

        lblWaiting = findViewById(R.id.lblWaiting);
        lblWaiting.setBackgroundColor(Color.RED);
        lblWaiting.setTextColor(ContextCompat.getColor(this, R.color.quantum_googred50));

        lblCounter = findViewById(R.id.lblCounter);
        lblCounter.setTextSize(30.0F);
        lblCounter.setTextColor(ContextCompat.getColor(this, R.color.quantum_googred50));

        this.hangupButton = findViewById(R.id.hangupButton);
        this.hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupButtonPressed();
            }
        });
        this.videoButton = findViewById(R.id.videoButton);
        this.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoButtonPressed();
            }
        });
        this.audioButton = findViewById(R.id.audioButton);
        this.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioButtonPressed();
            }
        });
        this.acceptButton = findViewById(R.id.acceptButton);
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptButtonPressed();
            }
        });

        // Keeps the display awake for as long as the call screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Audio calls hide the video toggle and both video renderers.
        if (displayType == DISPLAY_TYPE_AUD) {
            this.videoButton.setVisibility(View.GONE);
            if (fullscreenRenderer != null) {
                this.fullscreenRenderer.setVisibility(View.GONE);
            }
            if (pipRenderer != null) {
                this.pipRenderer.setVisibility(View.GONE);
            }
        }

        remoteStill = findViewById(R.id.remoteStill);
        localStill = findViewById(R.id.localStill);
        remoteStill.setVisibility(View.VISIBLE);
        // The local still is shown only for outgoing audio calls; the incoming branch below hides
        // it anyway.
        localStill.setVisibility((displayType == DISPLAY_TYPE_AUD) && !isIncoming ? View.VISIBLE : View.INVISIBLE);

        Glide.with(this).load("http://app-host.example/images/" + viewedImgName).into(remoteStill);

        // Corner radius of 10 comes from kLocalVideoCorners.
        int rdius = (int) kLocalVideoCorners;
        Glide.with(this).asBitmap().load("http://app-host.example/images/" + currImgName)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(rdius))).into(localStill);

        // The caller notifies and connects immediately; the callee only sees who is calling and
        // the accept button until accepting.
        if (!isIncoming) {
            doNotifyCallee();
            updateWaitLabel();
            doConnectClient();
        }
        else {
            updateWantsCallLabel();
            if (displayType == DISPLAY_TYPE_AUD) {
                acceptButton.setImageResource(R.drawable.do_call);
            }
            localStill.setVisibility(View.GONE);
            if (pipRenderer != null) {
                pipRenderer.setVisibility(View.GONE);
            }
            acceptButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void remoteDisconnected(){
        // Acts only after the remote track arrived, so a disconnect before the callee answers is
        // left to the caller's waiting timer.
        if (bReceivedRemote) {
            cancelTimer();
            hangupButtonPressed();
        }
    }

    private void audioButtonPressed() {
        // onToggleMic returns the new mute state, and the icon and toast follow it.
        isAudioMute = onToggleMic();
        audioButton.setImageResource(isAudioMute ? R.drawable.aud_off : R.drawable.aud_on);
        Toast.makeText(getApplicationContext(),
                getString(R.string.MSG_AUD_STA) + " " + getString(isAudioMute ? R.string.MSG_STA_OFF : R.string.MSG_STA_ON),
                Toast.LENGTH_SHORT).show();
    }

    private void videoButtonPressed() {
        isVideoMute = onToggleVid();
        videoButton.setImageResource(isVideoMute ? R.drawable.cam_off : R.drawable.cam_on);
        // In video calls the local still is hidden while the camera is muted.
        if (displayType == DISPLAY_TYPE_VID) {
            localStill.setVisibility(isVideoMute ? View.GONE : View.VISIBLE);
        }
        Toast.makeText(getApplicationContext(),
                getString(R.string.MSG_VID_STA) + " " + getString(isVideoMute ? R.string.MSG_STA_OFF : R.string.MSG_STA_ON),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the waiting timer first so its timeout cannot fire after the call has ended.
     */
    private void doHangUp(){
        cancelCallerWaitingTimer();
        onCallHangUp();
        clearCounter();
    }

    private void doDismiss(){
        dismissDialog();
    }

    private void updateCallDuration() {

        new VCViewControllerUpdateCallDurationDispatcher(this).execute();
    }

    private void doNotifyCallee() {

        new VCViewControllerNotifyCaleeDispatcher(this).execute();
    }

    private void hangupButtonPressed() {

        // Later presses, and the countdown reaching zero after a manual hangup, return here
        // without repeating the teardown.
        if (alreadyHungup) { return; }
        alreadyHungup = true;
        doHangUp();
        // Callees and calls that never reached the countdown close at once; otherwise the duration
        // dispatcher closes the screen after its request.
        if (isIncoming || (sCallStartTime == null)){
            doDismiss();
        }else{
            // The end time must be set before the dispatcher builds its URL, which reads both
            // start and end times.
            sCallEndTime = WebUtils.getCurrentDate();
            updateCallDuration();
        }
    }

    /**
     * Reached only after the permission checks pass; it connects first and then reveals the call
     * controls for the call type.
     */
    private void acceptAuthorized() {
        acceptButton.setVisibility(View.GONE);
        doConnectClient();
        if (displayType == DISPLAY_TYPE_VID) {
            videoButton.setVisibility(View.VISIBLE);
            pipRenderer.setVisibility(View.VISIBLE);
        }
        else {
            localStill.setVisibility(View.VISIBLE);
        }
        audioButton.setVisibility(View.VISIBLE);
    }

    /**
     * Accepting always goes through the permission chain before connecting.
     */
    private void acceptButtonPressed() {
        checkCamPermissions();
    }

    private void clearCounter(){
        lblCounter.setText("");
        lblCounter.setVisibility(View.GONE);
    }

    @Override
    protected void didReceiveRemoteVideoTrack(){
        // Marks the call as answered and stops the no-answer timer before the countdown begins.
        bReceivedRemote = true;
        cancelCallerWaitingTimer();
        if (displayType == DISPLAY_TYPE_VID) {
            remoteStill.setVisibility(View.GONE);
        }
        clearWaitingMsg();
        // Shows the full allowance before the first tick, e.g. nTimeLeft 5 gives 300 seconds and
        // the label 5:00.
        lblCounter.setText(getTimeLeftLabel(nTimeLeft * 60));
        lblCounter.setVisibility(View.VISIBLE);
        startTimer();
    }

    @Override
    protected void didChangeStateLocalConnected(){
        if (displayType == DISPLAY_TYPE_AUD) {
            // Audio calls mute local video as soon as the local side connects.
            isVideoMute = muteVideo(true);
        }
        // Only the caller waits for an answer; the callee has already accepted.
        if (!isIncoming){
            startCallerWaitingTimer();
        }
    }

    /**
     * Reconnects under the next room name; with WITH_ROOM_INC off the name stays the same.
     */
    private void restablishRoom(){
        incrementRoomName();
        updateWaitLabel();
        doConnectClient();
    }
    
    private void doConnectClient(){
        doConnectCall();
    }

    private void clearWaitingMsg(){
        lblWaiting.setVisibility(View.GONE);
    }

    private void updateWaitLabel(){
        lblWaiting.setText((displayType == DISPLAY_TYPE_AUD ? getString(R.string.MSG_AU_THEM) : getString(R.string.MSG_VC_THEM)) + " " + viewedUserName + ", " + getString(R.string.MSG_PLS_WAIT) + "");//Waiting
    }

    private void updateWantsCallLabel(){
        lblWaiting.setText(viewedUserName + " " + (displayType == DISPLAY_TYPE_AUD ? getString(R.string.MSG_AU_WANT) : getString(R.string.MSG_VC_WANT)) + "");
    }

    // Counts down once per second; hangs up at 0 and clears the counter at -1
    private void increaseTimeCount(){
        // Ignores callbacks that arrive after cancelTimer has nulled cTimer.
        if (cTimer==null){ return; }
        // Values below -1 are ignored; e.g. starting at 2 the label shows 00:02, then 00:01, then
        // 00:00 and hangs up.
        if (secTimerCounter >= -1) {
            if (secTimerCounter >= 0) {
                lblCounter.setText(getTimeLeftLabel(secTimerCounter));
            }
            if (secTimerCounter == 0) {
                hangupButtonPressed();
            }
            else if (secTimerCounter == -1){
                cancelTimer();
                clearCounter();
            }
            --secTimerCounter;
        }
    }

    /**
     * Nulling the field makes increaseTimeCount ignore any later tick.
     */
    void cancelTimer() {
        if(cTimer!=null) {
            cTimer.cancel();
            cTimer = null;
        }
    }

    /**
     * Called on hangup and when the remote track arrives, so the no-answer timeout cannot fire
     * afterwards.
     */
    void cancelCallerWaitingTimer() {
        if(cCallerWaitingTimer!=null) {
            cCallerWaitingTimer.cancel();
            cCallerWaitingTimer = null;
        }
    }

    /**
     * Minutes are not zero-padded but seconds are: 45 gives 00:45, 125 gives 2:05, 600 gives
     * 10:00.
     */
    private String getTimeLeftLabel(int secs){
        return (((secs < 60)? "00" : String.valueOf(secs/60)) + ":" + (((secs % 60) < 10)? "0" : "") + String.valueOf(secs % 60));
    }

    void startTimer() {
        if (DEBUG_VCR_ON) return;
        cancelTimer();
        // Recomputed from nTimeLeft on each start, so restarting resets the countdown to the full
        // allowance.
        secTimerCounter = (nTimeLeft * 60);
        // Recording the start time here is what later makes hangup log a duration.
        sCallStartTime = WebUtils.getCurrentDate();
        // Runs for the whole allowance in one-second steps; both ticks and the finish advance the
        // countdown by one.
        cTimer = new CountDownTimer((secTimerCounter * 1000), 1000) {

                public void onTick(long millisUntilFinished) {
                    increaseTimeCount();
                }

                public void onFinish() {
                    increaseTimeCount();
                }
        };
        cTimer.start();
    }

    private void startCallerWaitingTimer() {
        if (DEBUG_VCR_ON
                || (DEBUG_NO_TIMER_WAITING)) return;
        cancelCallerWaitingTimer();
        // Ticks do nothing; only the finish after 60000 ms matters.
        cCallerWaitingTimer = new CountDownTimer(CALL_TIME_OUT * 1000, 1000) {
            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                callerWaitingTimedOut();
            }
        };
        cCallerWaitingTimer.start();
    }

    private void callerWaitingTimedOut(){
        // An answered call is left alone even if the timer finishes.
        if (bReceivedRemote) return;
        doHangUp();
        // The no-answer dialog's OK button closes the screen; failures while showing it are only
        // printed.
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.TITLE_NO_ANSWER));
            alertDialog.setMessage(getString(R.string.MSG_NO_ANSWER));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.BTN_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                doDismiss();
                            } catch (Exception ign) { }
                        }
                    });
            alertDialog.show();
        }
        catch (Exception e1){
            e1.printStackTrace();
        }

    }

    private void preShowRecord(){
        acceptAuthorized();
    }

    /**
     * Audio calls skip the camera check, but both call types need the microphone; a missing
     * permission triggers a request that continues in onRequestPermissionsResult.
     */
    private void checkCamPermissions(){
        if (displayType == DISPLAY_TYPE_AUD || CameraRecorderController.checkPermissionCamera(this)){
            if (CameraRecorderController.checkPermissionRecordAudio(this)) {
                preShowRecord();
            }
            else{
                CameraRecorderController.requestPermissionRecordAudio(this);
            }
        }
        else{
            CameraRecorderController.requestPermissionCamera(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Camera permission request
        if (requestCode == CameraRecorderController.CAMERA_PERMISSION_REQUEST_CODE){
            // A granted camera moves on to the microphone check, mirroring checkCamPermissions.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                if (CameraRecorderController.checkPermissionRecordAudio(this)) {
                    preShowRecord();
                }
                else{
                    CameraRecorderController.requestPermissionRecordAudio(this);
                }
            }else{
                // A denial only shows a message, leaving the accept button in place.
                WebUtils.showMessage(getString(R.string.PERM_CAM_TITLE), getString(R.string.PERM_VID_MSG1), VCViewController.this);
            }
        }
        // Audio permission request
        else if (requestCode == CameraRecorderController.RECORD_AUDIO_PERMISSION_REQUEST_CODE){
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                preShowRecord();
            }else{
                WebUtils.showMessage(getString(R.string.PERM_AUD_TITLE), getString(R.string.PERM_AUD_MSG1), VCViewController.this);
            }
        }
    }

    /**
     * Sends the callee the caller and callee ids, both image names, call type, room name and
     * minutes allowed; the response is only logged.
     */
    private class VCViewControllerNotifyCaleeDispatcher extends ListDispatcher {

        VCViewControllerNotifyCaleeDispatcher(Context theContext) {
            super(theContext);
            this.theContext = theContext;
            mSupressMessages = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any exception while building, such as a null image name, yields an empty string.
         */
        @Override
        protected String getURL() {
            try {
                String new_c1_img = WebUtils.encodeText(currImgName, currImgName.length());
                String new_c2_img = WebUtils.encodeText(viewedImgName, viewedImgName.length());
                String new_rm = WebUtils.encodeText(roomName, roomName.length());

                Uri.Builder builder = Uri.parse("https://app-host.example/wscalls.php?call=NotifyCallee").buildUpon()
                        .appendQueryParameter("c1_id", currentUserId)
                        .appendQueryParameter("c2_id", viewedUserId)
                        .appendQueryParameter("c1_img", new_c1_img)
                        .appendQueryParameter("c2_img", new_c2_img)
                        .appendQueryParameter("c_type", String.valueOf(displayType))
                        .appendQueryParameter("rm", new_rm)
                        .appendQueryParameter("tr", String.valueOf(nTimeLeft));
                String nextPageURL = builder.build().toString();
                return nextPageURL;
            }
            catch (Exception e1){
                return "";
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // error_code is parsed as an int; a non-zero code is logged with its message, and
                // a null response or missing field lands in the catch.
                String err_cde = json.getString("error_code");
                String err_msge = json.getString("error_message");
                int err_data = Integer.parseInt(err_cde);
                if (err_data != 0) {
                    String sMessage = err_cde + ": " + err_msge;
                    Log.println(Log.ERROR, "NCD_PE1", sMessage);
                }
            }
            catch (Exception e1){
                Log.println(Log.ERROR, "NCD_PE2", e1.getLocalizedMessage());
            }
        }
    }

    /**
     * Posts the call's start and end times and type, then closes the screen once the response
     * arrives.
     */
    private class VCViewControllerUpdateCallDurationDispatcher extends ListDispatcher {

        VCViewControllerUpdateCallDurationDispatcher(Context theContext) {
            super(theContext);
            this.theContext = theContext;
            mSupressMessages = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Tells the user the call is ending before the request is sent.
            Toast.makeText(this.theContext, getString(R.string.MSG_DIS_CALL),Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String getURL() {
            try {
                String st1 = sCallStartTime;
                String et1 = sCallEndTime;
                Uri.Builder builder = Uri.parse("https://app-host.example/wscalls.php?call=UpdCallLog").buildUpon()
                        .appendQueryParameter("c1", currentUserId)
                        .appendQueryParameter("c2", viewedUserId)
                        .appendQueryParameter("t1", st1)
                        .appendQueryParameter("t2", et1)
                        .appendQueryParameter("ctype", String.valueOf(displayType));
                String nextPageURL = builder.build().toString();
                return nextPageURL;
            }
            catch (Exception e1){
                return "";
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Every branch, parse failures included, dismisses the screen, so a failed log never
            // keeps the call screen open.
            try {
                String err_cde = json.getString("error_code");
                String err_msge = json.getString("error_message");
                int err_data = Integer.parseInt(err_cde);
                if (err_data == 0) {
                    doDismiss();
                }
                else{
                    String sMessage = err_cde + ": " + err_msge;
                    Log.println(Log.ERROR, "UCD_PE1", sMessage);
                    doDismiss();
                }
            }
            catch (Exception e1){
                Log.println(Log.ERROR, "UCD_PE2", e1.getLocalizedMessage());
                doDismiss();
            }
        }
    }


}
