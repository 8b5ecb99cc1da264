/*
 * Runs one conversation screen between the current user and another user. onCreate reads the
 * intent extras, inflates the layout, and starts two server fetches: one loads the message history
 * into the messaging fragment, and one decides whether texting is allowed. Tapping the phone or
 * video item first disables both call items and fetches call metadata. Its reply sets bCanCall,
 * bOKExg, the time left and both users' images, then runs a post-check, asks for camera and
 * microphone permissions as needed, and opens VCViewController. The static Subscription value
 * decides whether sending or deleting tells the calling screen to refresh.
 */
package com.calravo.mazelmatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.calravo.BubbleChat.Message;
import com.calravo.BubbleChat.SlyceMessagingFragment;
import com.calravo.BubbleChat.TextMessage;
import com.calravo.BubbleChat.UserClicksAvatarPictureListener;
import com.calravo.BubbleChat.UserSendsMessageListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class BubbleMessageViewController extends MazelMatchNavigator {

	/**
	 * Static, so it holds the value from the most recently opened conversation. When it equals
	 * SUBSCRIBE_SEND_DELETE, a send or a delete makes the screen return a "doRefresh" extra.
	 */
	public static int Subscription = 0;
	public static int SUBSCRIBE_SEND_DELETE = 1;
	private ImageView sendButton;
	private Menu formMenu;
	/**
	 * Set once a message has been sent under SUBSCRIBE_SEND_DELETE. It is read only when the user
	 * leaves through the home button.
	 */
	public boolean refreshParent = false;
	private String senderId;
	private String receiverId;
	private String conversationWith;
	private boolean calledfromDetail;
	/**
	 * When false, both call menu items are hidden.
	 */
	private boolean WITH_VCR = true;

	private SlyceMessagingFragment slyceMessagingFragment = null;

	/**
	 * bCanCall starts false and only the call-metadata reply sets it. The explanation shown is the
	 * server's error_message from that reply.
	 */
	private boolean canCall() {

		if (!this.bCanCall)
		{
			String sTitle = this.getString(R.string.MSG_HOLD_ON);

			WebUtils.showMessage(sTitle, this.sCantCallExplanation, this);

			return false;
		}

		return true;
	}
	/**
	 * Stays false until GetMsgMeta answers with code 0. Until then, any non-empty message is
	 * refused with sCantTextExplanation.
	 */
	private boolean bCanText;
	private boolean bCanCall;
	private boolean bOKExg;
	private String sCantTextExplanation;
	private String sCantCallExplanation;
	private String sCallerMainImageFN;
	private String sCalleeMainImageFN;
	private String RefreshCallStats;
	/**
	 * Filled from time_left in the call-metadata reply and passed on to the call screen as a
	 * string.
	 */
	private int nTimeLeft;

	private MenuItem telButton;
	private MenuItem vidButton;
	/**
	 * Records which call type passed the checks: telButton means audio, and vidButton means video.
	 * It is null while no call is pending, and preShowRecord does nothing in that case.
	 */
	private MenuItem lastChatButtonSelected;

	/**
	 * The call items stay disabled until the GetCallMeta reply re-enables them, which blocks
	 * repeated taps while the request is in flight.
	 */
	private void doVideo() {
		this.hideCallButtons();

		this.getCallMeta(VCViewController.DISPLAY_TYPE_VID);

	}

	private void doVideoPostCheck() {

		if (!canCall()) return;

		// Cleared before the exchange check, so a refused call leaves no stale selection for the
		// permission flow.
		lastChatButtonSelected = null;

		if (!this.bOKExg)
		{
			String sTitle = this.getString(R.string.MSG_HOLD_ON);

			WebUtils.showMessage(sTitle, this.getString(R.string.MSG_MIN_EXC_VID), this);

			return;
		}

		this.lastChatButtonSelected = this.vidButton;

		// The same permission path serves both call types. The selected item tells
		// checkCamPermissions whether the camera is needed.
		this.checkCamPermissions();

	}


	private void preShowRecord()
	{
		// opens the call screen once a call button has been chosen
		if (lastChatButtonSelected !=null) {

			this.prepareForSegueVCR();


		}

	}

	/**
	 * For an audio call the camera check is skipped, because the || short-circuits once
	 * lastChatButtonSelected is telButton. Example: a video call with the camera granted but the
	 * microphone not yet granted requests the microphone, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkCamPermissions() {

		boolean permissionCamera = lastChatButtonSelected == telButton || CameraRecorderController.checkPermissionCamera(this);
		boolean permissionRecordAudio = true;

		if (permissionCamera) {
			permissionRecordAudio = CameraRecorderController.checkPermissionRecordAudio(this);

			if (!permissionRecordAudio) CameraRecorderController.requestPermissionRecordAudio(this);
			else preShowRecord();
		}
		else CameraRecorderController.requestPermissionCamera(this);

	}
	
	/**
	 * A camera grant still needs the microphone, so audio is checked or requested next. A
	 * microphone grant opens the call screen directly. An empty grantResults, as happens when the
	 * request is cancelled, counts as a denial and shows the matching message.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CameraRecorderController.CAMERA_PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				boolean permissionRecordAudio = CameraRecorderController.checkPermissionRecordAudio(this);
				
				if (permissionRecordAudio) this.prepareForSegueVCR();
				else CameraRecorderController.requestPermissionRecordAudio(this);
			} else {
				WebUtils.showMessage(getString(R.string.PERM_CAM_TITLE), 
						getString(R.string.PERM_VID_MSG1), 
						this);
			}
		} else if (requestCode == CameraRecorderController.RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.prepareForSegueVCR();
			} else {
				WebUtils.showMessage(getString(R.string.PERM_AUD_TITLE), 
						getString(R.string.PERM_AUD_MSG1), 
						this);
			}
		}
	}

	private void doTel() {

		this.hideCallButtons();	
		this.getCallMeta(VCViewController.DISPLAY_TYPE_AUD);

	}

	private void doTelPostCheck() {

		if (!canCall()) return;

		lastChatButtonSelected = null;

		if (!this.bOKExg)
		{
			String sTitle = this.getString(R.string.MSG_HOLD_ON);

			WebUtils.showMessage(sTitle, this.getString(R.string.MSG_MIN_EXC_TEL), this);

			return;
		}

		this.lastChatButtonSelected = this.telButton;

		this.checkCamPermissions();

	}

	private void hideCallButtons() {
		this.toggleCallButtons(false);

	}

	private void showCallButtons() {

		this.toggleCallButtons(true);
	}

	/**
	 * Needs onCreateOptionsMenu to have run already, so that both menu items are set.
	 */
	private void toggleCallButtons(boolean state)
	{

		this.vidButton.setEnabled(state);
		this.telButton.setEnabled(state);
	}

	private void getMsgMeta() {

		new BubbleMessageViewControllerMsgMetaDispatcher(this).execute();


	}
	/**
	 * callType is carried to the reply handler, which uses it to choose the video or the audio
	 * post-check.
	 */
	private void getCallMeta(int callType) {

		new BubbleMessageViewControllerCallMetaDispatcher(this, callType).execute();

	}
	private void initContent() {

		new BubbleMessageViewControllerDispatcher(this, this).execute();

	}

	/**
	 * Each optional extra is read in its own try, so a missing one falls back to a default without
	 * skipping the rest. The outer catch stops reading at the first failure among the required
	 * extras.
	 */
	@Override
	protected void setDetailItem()
	{
		super.setDetailItem();

		try
		{
			Intent myCaller = getIntent();
			Bundle extras = myCaller.getExtras();

			this.currentUserId = extras.getString("currentUserId");

			this.senderId = extras.getString("senderId");
			this.receiverId = extras.getString("receiverId");

			this.conversationWith = extras.getString("ConversationWith");

			try {this.userMainImage = extras.getString("currentUserImage"); } catch (Exception e) { this.userMainImage = null; }

			// Bundle.getInt returns 0 for a missing key, so a conversation opened without this
			// extra resets the static value to 0.
			try {Subscription = extras.getInt("Subscription"); } catch (Exception e) {  }

			// Only the string "1" counts as true. A missing extra gives null, and the resulting
			// exception falls back to false.
			try	{ this.calledfromDetail = extras.getString("calledfromDetail").equals("1"); }
			catch (Exception e) { this.calledfromDetail = false; }


		}
		catch (Exception e)
		{
		}

	}

	@Override
	protected void viewDidLoad() 
	{
		// Must run before setTitle, which uses conversationWith taken from the extras.
		this.setDetailItem();

		setContentView(R.layout.bc_activity_main);

		this.setTitle(this.conversationWith);

		Toolbar myToolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.sendButton = findViewById(R.id.slyce_messaging_image_view_send);
		// Stays disabled until the GetMsgMeta reply arrives with a code other than -1.
		this.sendButton.setEnabled(false);

		// The history fetch and the texting check run independently. Either reply may arrive
		// first, so both look up the messaging fragment lazily.
		initContent();

		this.getMsgMeta();



	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.viewDidLoad();


	}

	private void viewDidAppear()
	{
		if(!getSupportActionBar().isShowing())
			getSupportActionBar().show();	

	}

	@Override
	public void onResume() {

		super.onResume();

		this.viewDidAppear();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conv_menu, menu);

		this.formMenu = menu;

		// These items are kept so they can be enabled together and compared by identity to tell an
		// audio call from a video call.
		telButton = menu.findItem( R.id.telButton);
		vidButton = menu.findItem( R.id.vidButton);
		
		if (!WITH_VCR)
		{
			telButton.setVisible(false); 
		    vidButton.setVisible(false);
    	}

		return true;
	}


	public void toggleDeleteButton(boolean show)
	{
		// Does nothing if the menu has not been inflated yet.
		if (formMenu != null)
		{
			MenuItem item = formMenu.findItem( R.id.btnDeleteConv);

			if (item != null) item.setVisible(show);

		}
	}

	private void doDeleteConversation() 
	{
		// asks for confirmation before deleting the conversation
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.DEL_CONV_TITLE))
		.setMessage(getString(R.string.DEL_CONV_MSG))
		.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The delete request finishes this screen itself once the server answers.
				new BubbleMessageViewControllerDeleteConversation(BubbleMessageViewController.this).execute();

			}
		})

		.setNegativeButton(getString(R.string.BTN_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.btnDeleteConv) {
			this.doDeleteConversation();
		}

		else
			if (id == R.id.telButton) {
				this.doTel();
			}		
			else
				if (id == R.id.vidButton) {
					this.doVideo();
				}
				else
					if (id == android.R.id.home) {

						// The caller gets RESULT_OK either way. The "doRefresh" extra is added
						// only under SUBSCRIBE_SEND_DELETE and only after a message was sent here.
						Intent data = null;

						if (BubbleMessageViewController.Subscription == BubbleMessageViewController.SUBSCRIBE_SEND_DELETE)
						{

							if (this.refreshParent)
							{
								data = new Intent();
								data.putExtra("doRefresh", "1");
							}

						}
						else
						{

							data = null;

						}

						setResult(RESULT_OK, data);

						finish();
					}

		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts one typed message. The receiver is whichever conversation id is not the current user.
	 * Example: current "7", sender "7", receiver "9" gives receiver "9"; current "9" with the same
	 * pair gives "7".
	 */
	private class BubbleMessageViewControllerSendConversation extends ListDispatcher
	{
		String sMessage = null;

		BubbleMessageViewControllerSendConversation(Context theContext, String sMessage)
		{
			super(theContext);

			this.theContext = theContext;

			this.sMessage = sMessage;

		}

		protected String getURL()
		{
			try{

				String loc = "https://app-server.example/wscalls.php?call=AddConversationAN";

				String receiver = receiverId.equals(currentUserId)? senderId:receiverId;

				// appendQueryParameter encodes the message text and the date, so spaces and
				// symbols reach the server intact.
				Uri builtUri = Uri.parse(loc).buildUpon()
						.appendQueryParameter("receiver_id", receiver)
						.appendQueryParameter("sender_id", currentUserId)
						.appendQueryParameter("message", sMessage)
						.appendQueryParameter("date_sent", WebUtils.getCurrentDate())
						.build();    

				return builtUri.toString();

			}
			catch (Exception e){
				return "";
			}
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{

			// The reply body is not inspected. Completion alone marks the parent for refresh under
			// SUBSCRIBE_SEND_DELETE.
			safeCloseDialog();

			if (BubbleMessageViewController.Subscription == BubbleMessageViewController.SUBSCRIBE_SEND_DELETE)
			{

				refreshParent = true;

			}

		}

	}
	private class BubbleMessageViewControllerDeleteConversation extends ListDispatcher
	{

		BubbleMessageViewControllerDeleteConversation(Context theContext)
		{
			super(theContext);

			this.theContext = theContext;

		}

		protected String getURL()
		{
			try{

				String loc = "https://app-server.example/wscalls.php?call=DeleteConversation";

				Uri builtUri = Uri.parse(loc).buildUpon()
						.appendQueryParameter("user_id", currentUserId)
						.appendQueryParameter("sender_id", senderId)
						.appendQueryParameter("receiver_id", receiverId).build();    

				return builtUri.toString();

			}
			catch (Exception e){
				return "";
			}
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{

			safeCloseDialog();

			// theContext is the activity that was passed in when the delete was started from the
			// confirmation dialog.
			Activity theActivity = (Activity) theContext;

			Intent data = null;

			if (BubbleMessageViewController.Subscription == BubbleMessageViewController.SUBSCRIBE_SEND_DELETE)
			{

					data = new Intent();
					data.putExtra("doRefresh", "1");

			}
			else
			{
				data = null;
			}

			// The screen closes whatever the server answered, and carries "doRefresh" only under
			// SUBSCRIBE_SEND_DELETE.
			theActivity.setResult(RESULT_OK, data);

			theActivity.finish();

		}

	}


	private class BubbleMessageViewControllerDispatcher extends ListDispatcher
	{
		BubbleMessageViewController parentCaller = null;


		BubbleMessageViewControllerDispatcher(Context theContext, BubbleMessageViewController parentCaller)
		{
			super(theContext);
			this.parentCaller = parentCaller;
		}

		protected String getURL()
		{

			return "https://app-server.example/wscalls.php?call=GetConversation&user_id=" +currentUserId+"&sender_id=" + senderId + "&receiver_id=" + receiverId; 

		}

		/**
		 * Builds the message list from matchesArray rather than from the result argument.
		 */
		@Override
		protected void onPostExecute(JSONObject result)
		{
			try
			{
				String MSG = null;

				safeCloseDialog();

				// The fragment is looked up only if the GetMsgMeta reply has not already found it.
				if (slyceMessagingFragment == null)  
				{
					FragmentManager fragmentManager = getFragmentManager();
					slyceMessagingFragment = (SlyceMessagingFragment) fragmentManager.findFragmentById(R.id.fragment_for_slyce_messaging);
				}


				slyceMessagingFragment.setPictureButtonVisible(false);

				slyceMessagingFragment.setOnSendMessageListener(new UserSendsMessageListener() 
				{

					@Override
					public void onUserSendsTextMessage(String message) 
					{

						// Empty text is ignored. A non-empty message while texting is blocked
						// shows the server's explanation instead of sending.
						if (message.length() == 0) return;

						if (!bCanText) 
						{
							String sTitle = getString(R.string.MSG_HOLD_ON);

							WebUtils.showMessage(sTitle, sCantTextExplanation, parentCaller);

							return;
						}

						new BubbleMessageViewControllerSendConversation(parentCaller, message).execute();

					}

					@Override
					public void onUserSendsMediaMessage(Uri uriOfMedia) {
					}

				});         

				slyceMessagingFragment.setUserClicksAvatarPictureListener(new UserClicksAvatarPictureListener() {

					@Override
					public void userClicksAvatarPhoto(String userId)
					{

						launchDetailsView(userId);


					}

				});

				// set the default picture for avatar
				if (userMainImage != null)  slyceMessagingFragment.setDefaultAvatarUrl("http://app-server.example/images/" + userMainImage);

				// An empty history hides the delete item, since there is nothing to delete.
				if (matchesArray.length() >  0) 
				{
					// =====================================================================
					ArrayList<Message> messages = new ArrayList<>();

					// contruct the array of messages


					for (int i =0; i < matchesArray.length(); i++)
					{
						try
						{
							JSONObject jsonObject = matchesArray.getJSONObject(i);

							String senderId = jsonObject.getString("sender_id");
							String message = jsonObject.getString("message");
							String date_sent = jsonObject.getString("date_sent");
							String sUserImage = "http://app-server.example/images/"+jsonObject.getString("image_url"); 

							boolean isFromLoggedUser = senderId.equals(currentUserId); 

							// With no image from the extras, the first message sent by the
							// logged-in user supplies the default avatar. Later messages do not
							// replace it, because it is no longer null.
							if (isFromLoggedUser && userMainImage == null)
							{ 
								userMainImage = sUserImage; 
								slyceMessagingFragment.setDefaultAvatarUrl(userMainImage);
							}

							String wasRead_  = jsonObject.getString("was_read");
							boolean wasRead = false;
							String dateRead = null;

							// date_read is read only for messages marked "1"; all others keep
							// dateRead null.
							if (wasRead_ != null && wasRead_.equals("1"))
							{
								wasRead = true;

								dateRead = jsonObject.getString("date_read");
							}

							// =====================================================================

							TextMessage textMessage = new TextMessage();
							textMessage.setText(message);

							textMessage.initWithText(date_sent, sUserImage, senderId, wasRead, dateRead, isFromLoggedUser);

							messages.add(textMessage);
						}

						catch (Exception e)
						{
							// A malformed entry is skipped and the remaining messages are still
							// added.
							MSG = e.getMessage();
						}
					}
					// =====================================================================
					slyceMessagingFragment.addNewMessages(messages);

				}
				else
				{

					// empty discussion has been opened;

					parentCaller.toggleDeleteButton(false);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * Fetches whether a call to the other user is allowed, with the base class's messages
	 * suppressed. Code -1 only logs the error and re-enables the buttons. Code 0 allows the call
	 * and loads the time, images and exchange flag. Any other code blocks the call, and the
	 * post-check then shows error_message.
	 */
	private class BubbleMessageViewControllerCallMetaDispatcher extends ListDispatcher
	{

		private int mCallType;


		BubbleMessageViewControllerCallMetaDispatcher(Context theContext, int callType)
		{
			super(theContext);

			mSupressMessages = true;

			mCallType = callType;

		}

		protected String getURL()
		{

			return "https://app-server.example/wscalls.php?call=GetCallMeta&c1_id=" +currentUserId + "&c2_id=" + (currentUserId.equals(senderId) ? receiverId : senderId); 

		}

		@Override
		protected void onPostExecute(JSONObject result)
		{

			try
			{

				String error_code = result.getString("error_code");
				String error_desc = result.getString("error_message");

				int ncode = Integer.parseInt(error_code);

				if (ncode == -1)
				{

					Log.w(error_code, error_desc);
					showCallButtons();


				}
				else
				{

					// For nonzero codes bOKExg keeps its earlier value, but the post-check stops
					// at canCall before reading it.
					bCanCall = (ncode == 0);
					sCantCallExplanation = error_desc;

					if (bCanCall)
					{

						nTimeLeft = result.getInt("time_left");
						sCallerMainImageFN = result.getString("c1i");
						sCalleeMainImageFN = result.getString("c2i");
						String ok_xchg = result.getString("ok_exg");

						bOKExg = (ok_xchg.equals("1"));

					}

					// Any call type other than DISPLAY_TYPE_VID takes the audio path.
					if (mCallType == VCViewController.DISPLAY_TYPE_VID) doVideoPostCheck();
					else doTelPostCheck();

					// The call items are re-enabled on every path through this handler, including
					// the catch below.
					showCallButtons();

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				showCallButtons();
			}

		}

	}


	/**
	 * Fetches whether texting is allowed, with the base class's messages suppressed. Code -1
	 * leaves the send button disabled and bCanText false.
	 */
	private class BubbleMessageViewControllerMsgMetaDispatcher extends ListDispatcher
	{

		BubbleMessageViewControllerMsgMetaDispatcher(Context theContext)
		{
			super(theContext);

			mSupressMessages = true; 

		}

		protected String getURL()
		{

			return "https://app-server.example/wscalls.php?call=GetMsgMeta&c1_id=" +currentUserId + "&c2_id=" + (currentUserId.equals(senderId) ? receiverId : senderId); 

		}

		@Override
		protected void onPostExecute(JSONObject result)
		{

			safeCloseDialog();
			try
			{

				String error_code = result.getString("error_code");
				String error_desc = result.getString("error_message");

				int ncode = Integer.parseInt(error_code);

				if (ncode == -1)
				{

					Log.w(error_code, error_desc);


				}
				else
				{

					bCanText = (ncode == 0);
					sCantTextExplanation = error_desc;

					if (slyceMessagingFragment == null)  
					{
						FragmentManager fragmentManager = getFragmentManager();
						slyceMessagingFragment = (SlyceMessagingFragment) fragmentManager.findFragmentById(R.id.fragment_for_slyce_messaging);
					}

					slyceMessagingFragment.toggleSendMessage(bCanText);
					// The button is enabled even when texting is blocked, so a tap reaches the
					// send listener, which shows the explanation.
					sendButton.setEnabled(true);


				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * Passes every value as a string extra, including the call type and the time left, and opens
	 * the call screen with request code 1.
	 */
	private void prepareForSegueVCR() {

		boolean isAudioCall = (lastChatButtonSelected == telButton);

		String othUser = this.currentUserId.equals(senderId) ? receiverId : senderId; 

		int nCallType = isAudioCall ? VCViewController.DISPLAY_TYPE_AUD : VCViewController.DISPLAY_TYPE_VID;
		Intent newIntent = new Intent(this, VCViewController.class);  	

		newIntent.putExtra("currentUserId", this.currentUserId);
		newIntent.putExtra("viewedUserId", othUser);
		newIntent.putExtra("callType", String.valueOf(nCallType));
		newIntent.putExtra("c1i", this.sCallerMainImageFN);
		newIntent.putExtra("c2i", this.sCalleeMainImageFN);
		newIntent.putExtra("username", this.conversationWith);
		newIntent.putExtra("outgoing", "1");
		newIntent.putExtra("timeleft", String.valueOf(nTimeLeft));


		startActivityForResult(newIntent, 1);  
	}

	private void launchDetailsView(String userId) 
	{

		if (userId != null)
		{ 

			// A null id or the user's own avatar does nothing.
			if (!userId.equals(this.currentUserId))
			{

				// When this screen was opened from a details screen, it finishes back to that
				// screen instead of opening another on top of it.
				if (this.calledfromDetail) 
				{
					setResult(RESULT_OK, null);
					finish();

					return;
				}

				Intent newIntent = new Intent(this, DetailViewController.class);  	

				newIntent.putExtra("currentUserId", this.currentUserId);
				newIntent.putExtra("viewedUserId", userId);
				newIntent.putExtra("username", userId);

				newIntent.putExtra("calledfromMessage", "1");

				startActivityForResult(newIntent, 1);  

			}

		}

	}
}
