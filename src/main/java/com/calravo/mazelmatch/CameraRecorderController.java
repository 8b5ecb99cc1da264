package com.calravo.mazelmatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraRecorderController extends MazelMatchNavigator {
	
	//for mode
    public final int K_STATE_STREAM = 0;
    public final int K_STATE_PREVIEW = 1;
    public final int K_STATE_FROZEN = 2;

    private final boolean TESTING_BUILD_PRE_N = false;
    private final boolean PAUSE_ENABLED = false;

	//permission codes
	public static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
	public static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 300;
	public static final int STORAGE_WRITE_PERMISSION_REQUEST_CODE = 400;
	
	//media types supported
	public static final String MEDIA_TYPE_IMAGE = "0";
	public static final String MEDIA_TYPE_VIDEO = "20";
	public static final String MEDIA_TYPE_AUDIO = "30";
	
	public static final String MEDIA_EXT_VIDEO = "mp4";
	public static final String MEDIA_EXT_AUD = "aud";
	
	//returnpropertyname for image
	private String returnPropertyName;
	private String returnValue = "";
	
	//set when the camera was released on pause, so it is reopened on resume
	private boolean bProcessWasPaused = false;
	
	//for displaying title
	private String formTitle = null;

	//context label, which describes the context where the call was made from
	private String formContextLabel = null;
	
	//for field name on detail view
	private String returnValuePropertyName;

	//question identifier
	private String QuestionId;
	
	//for what type of form to render
	//0=Video,1=Image
	private int formMode = 0;

	private int nPreviewState = K_STATE_STREAM;
	
	private MenuItem menuSave;
	
	private Camera mCamera;
	
	private CameraPreview preview;
	
	private MediaRecorder mMediaRecorder = null;
	private ImageButton recordButton, captureButton;
	private ImageButton stopButton;
	
	private boolean isRecording = false;
	private boolean isPausedRecording = false;

	/* maximum time in milliseconds */
	private int MPEG_MAX_SECS = 36000;
	/* keep track of the new mpeg file for playback */
	private String LAST_MEDIA_FILE = null;
	/* label */
	private TextView lblLabel,lblCounter;

	/* entry playback */
	private boolean bPlaybackOn = false;

	/* media control */
	private MediaController mc = null;
	private Handler mcHandler = null;

	/* the initial media URL presented */
	private String PlaybackURL;

	/* the orientation event detector */
	private OrientationEventListener orientationEventListener;
	
	protected ParcelFileDescriptor mParcelRead;
	protected ParcelFileDescriptor mParcelWrite;
	protected ParcelFileDescriptor[] mParcelFileDescriptors;

	/* used to measure record progress on the screen */
	private CountDownTimer cTimer = null;
	
	/* playback only, set when a media url was passed in */
	private boolean bPlaybackModeOnly = false;
	/* check if the play panel should be always on */
	private boolean PLAY_PANEL_ALWAYS_ON = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewDidLoad();
	}

    @Override
	protected void viewDidLoad() {
		try
		{
            //load page detail data
        	setDetailItem();
            //prevent the screen from timing out while displaying camera preview
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //configure the page layout
            setContentView(R.layout.rec_main_layout);

            if (formTitle != null)
            	this.setTitle(formTitle);
	    	
	        /* tool bar for navigation and logout */
	    	//adjust title
	    	this.lblLabel = findViewById(R.id.lblLabel);
	    	this.lblLabel.setText(this.formContextLabel);
	    	//disable drawer
	    	disableDrawer();
	        //let's start controlling the upper toolbar
	    	//the tool bar
	        Toolbar mToolbar = findViewById(R.id.toolbar);
	        setSupportActionBar(mToolbar);
	        //enable upper button
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        //record button
	        recordButton = findViewById(R.id.btnRec);
	        // Playback-only mode wires no record, stop or capture buttons and never opens the
	        // camera, so preview stays null.
	        if(bPlaybackModeOnly == true)
	        {
	        	recordButton.setVisibility(View.GONE);
	        	/* start playing the media straight away */
	        	doPlaybackVideo();
	        }
	        else
	        {
		        this.lblCounter = findViewById(R.id.lblCounter);
		        this.lblCounter.setTextSize(30);
		        this.lblCounter.setTextColor(ContextCompat.getColor(this, R.color.quantum_googred50));
		        stopButton = findViewById(R.id.btnStop);
		        captureButton = findViewById(R.id.btnSnap);
		        /*based on the form mode, show different options */
		        if(formMode == 0 )
		        {
		        	stopButton.setVisibility(View.GONE);
		        	recordButton.setVisibility(View.VISIBLE);
		        	// Listener for button.
		        	recordButton.setOnClickListener(new View.OnClickListener()
		            {
		                @Override
						public void onClick(View v)
		                {
		                	// start recording
		                	 try {
		                		 doStartRecord();
		                	 }
		                	 catch(Exception ex)
		                	 {
		                		 ex.printStackTrace();
		                    	 releaseMediaRecorder();       //if you are using MediaRecorder, release it first
		                    	 releaseCameraAndPreview();
		                	 }
		                }
		            });
		        	
		        	// Listener for button.
		        	stopButton.setOnClickListener(new View.OnClickListener()
		            {
		                @Override
						public void onClick(View v)
		                {
		                	// stop recording
		                	 try {
		                		 doStopRecord();
		                	 }
		                	 catch(Exception ex)
		                	 {
		                		 ex.printStackTrace();
		                    	 releaseMediaRecorder();       //if you are using MediaRecorder, release it first
		                    	 releaseCameraAndPreview();
		                	 }
		                }
		            });
		        }
		        else if( formMode == 1)//is image
		        {
		        	captureButton.setVisibility(View.VISIBLE);
		        	// Listener for button.
		        	captureButton.setOnClickListener(
		            new View.OnClickListener()
		            {
		            	//shutter attempt
		            	Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback(){

		            	  @Override
		            	  public void onShutter() {
		            		 doShutterClicked();
		            	  }
		            	  
		            	};

		            	//Raw callback
		            	Camera.PictureCallback mPicture_RAW = new Camera.PictureCallback() {

		            	    @Override
		            	    public void onPictureTaken(byte[] data, Camera camera) {
		            	       doPictureRawTaken(data,camera);
		            	      }
		            	    };

		            	//JPEG callback
		            	Camera.PictureCallback mJpegPicture = new Camera.PictureCallback() {

		            	    @Override
		            	    public void onPictureTaken(byte[] data, Camera camera) {
		            	       // The preview stops after takePicture, so it is restarted to keep
		            	       // the live view running.
		            	       camera.startPreview();
		            	       doJpegPictureTaken(data,camera);
		            	      }
		            	    };

		            	@Override
		                public void onClick(View v)
		                {
		                	// get an image from the camera
		                	 try {
		                		  // Taps are ignored until the asynchronous camera open has
		                		  // delivered a camera.
		                		  if (mCamera != null) {
		                		        // take a picture!
		                		        // 1. Shutter 
		                		  		// 2. Raw pic, 
		                		       	// 3. JPEG pic
		                			   mCamera.takePicture(
		          		        			myShutterCallback, 
		                		        			null, 
		                		        			mJpegPicture);
		                		  }
		                	 }
		                	 catch(Exception ex)
		                	 {
		                		 ex.printStackTrace();
		                	 }
		                }
		            } );
		        }
		        // set up the camera preview surface view
		        FrameLayout preview = findViewById(R.id.camera_preview);
		    	this.preview = new CameraPreview(this, 0);
		    	preview.addView(this.preview);
		    	preview.addView(this.preview.getSurfaceView());
		    	//get control of the camera
		    	restartCamera();
	        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void clickedSave()
	{
	}

	    public void doJpegPictureTaken(byte[] data, Camera camera)
	    {
	    }
	    
	    private void doPictureRawTaken(byte[] data, Camera camera)
	    {
	    	
	    }
	    
	    private void doShutterClicked()
	    {
	    	
	    }
	    
	    /**
	     * This maps the camera sensor orientation to the recorder orientation hint: 0 gives 90, 90
	     * and 180 give 270, and 270 gives 90. Any other value gives 45.
	     */
	    private int getRecordOrientation(int cameraOrientation)
	    {
	    	int nRecordRotation = 0;
	    	switch(cameraOrientation)
	    	{
	    		case 0:
	    		{
	    			nRecordRotation = 90;
	    			break;
	    		}
	    		case 90:
	    		case 180:
	    		{
	    			nRecordRotation = 270;
	    			break;
	    		}
	    		case 270:
	    		{
	    			nRecordRotation = 90;
	    			break;
	    		}
	    		default:
	    		{
	    			nRecordRotation = 45;
	    			break;
	    		}
	    	}
	    	return nRecordRotation;
	    }
	    
	    private void showDialogConfirmVideSave(int nMediaType, String sFilePath,String sReturnValue,String sYesText, String sNoText)
	    {
	    }
	    
		@Override
		protected void setDetailItem() {
			//read the parameters passed in by the caller
			Bundle bundle = getIntent().getExtras();
			try {
				// A missing extra makes get() return null and toString() throw, so the field keeps
				// its previous value.
				this.formTitle = bundle.get("formTitle").toString();
			} catch(Exception ex) 
			{}
			
			try {
				this.formContextLabel = bundle.get("formContextLabel").toString();
			} catch(Exception ex) 
			{}
			
			try
			{
				PlaybackURL  = bundle.get("url").toString();
				// Any non-empty "url" extra switches to playback-only mode. A missing extra throws
				// inside the try and leaves the normal mode.
				if(!PlaybackURL.equals("")) 
					bPlaybackModeOnly = true;
			}
			catch(Exception ex) {}
			
			if(!bPlaybackModeOnly)
			{
				/*the current + viewed userids are set to the same value*/
				currentUserId = bundle.getString("currentUserId");
				/* read the viewed user id */
				viewedUserId = bundle.get("viewedUserId") == null ? currentUserId : bundle.getString("viewedUserId");
				try
				{
					this.returnPropertyName =  bundle.get("targetProperty").toString();
				}
				catch(Exception ex) 
				{}
				
				try
				{
					// A missing or non-numeric formMode leaves video mode (0).
					formMode = Integer.parseInt( bundle.get("formMode").toString());
				}
				catch(Exception ex) 
				{}
				
				try
				{
					this.QuestionId = bundle.get("recordId").toString();
				}
				catch(Exception ex) 
				{}
				
				try
				{
					this.returnValuePropertyName = bundle.get("returnValuePropertyName").toString();
				}
				catch(Exception ex) 
				{}
				
				try
				{
					// The duration extra is in seconds and is stored as milliseconds, so "60"
					// becomes 60000. A missing or non-numeric value keeps the default of 36000 ms,
					// which is 36 seconds.
					MPEG_MAX_SECS = Integer.parseInt(bundle.get("duration").toString()) * 1000;
				}
				catch(Exception ex) 
				{}
			}
		}
	    
	    @Override
	    public void onBackPressed() {
	    	//when user leaves, release the camera first
	    	releaseCameraAndPreview();
	        //when user hits back , release the media controller
	        if( mc != null)
	        {
	        	if(mc.isShowing()) mc.hide();
	        	// mc is cleared so the next doPlaybackVideo builds a new controller.
	        	mc = null;
	        }
	        super.onBackPressed(); // Calls finish()
	    }


		@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Playback-only mode gets no save menu, and menuSave stays null, which enableSaveMenu
	        // tolerates.
	        if(!bPlaybackModeOnly) {
	            // Inflate the menu; this adds items to the action bar if it is present.
	            getMenuInflater().inflate(R.menu.editsliderview_menu, menu);
	            // The save action is expected to be the first item of this menu.
	            menuSave = menu.getItem(0);
	        }
	    	return true;
	    }

	    /* startup recordoperation */
		private void doStartRecord() {
			this.recordButton.setVisibility(View.GONE);
			this.stopButton.setVisibility(View.VISIBLE);
			//cancel playback mode
			if(bPlaybackOn)
				togglePlaybackPanelOn(false);
			// Saving is disabled during recording and comes back when setCamera runs after the
			// camera reopens.
			this.enableSaveMenu(false);
			// start recording
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				prepareAndStartVideoRecorder();
			}
			
	        if (isPausedRecording) {
	            this.recordButton.setVisibility(View.GONE);
	        } else  {
	            this.recordButton.setVisibility(View.GONE);
	        }
		}
	    
	    //enable or disable the save menu item
	    private void enableSaveMenu(boolean status)
		{
			if(menuSave != null)
			{
				menuSave.setEnabled(status);
			}
		}
	    
		private void doPlaybackVideo() {
			VideoView vdView = findViewById(R.id.video_view);
		  	togglePlaybackPanelOn(true);
		  	String vdPath = null;
			// Playback-only URLs are relative and get the media host prefix; otherwise the last
			// local recording is played.
			if(bPlaybackModeOnly)	{
				//append with base url
				vdPath = "http://mediahost.example/images/"+PlaybackURL;
			}
			else
				vdPath= LAST_MEDIA_FILE;
				
			vdView.setVideoURI(Uri.parse(vdPath));
	    	if(mc == null)
	    	{
	    		mc = new MediaController(this){
	    			  //always playback panel on media finished, auto hide will hide it
	    			  @Override
	    		      public void hide() {
	    		          // The panel is held open only while playback is on and
	    		          // PLAY_PANEL_ALWAYS_ON is true; otherwise hide works normally.
	    		          if(!bPlaybackOn || !PLAY_PANEL_ALWAYS_ON)
	    		        	  super.hide();
	    				 else
	    					 //keep showing, cancel the auto panel invocation
	    					 this.show();
	    		      }

	    			  @Override
	    			  public boolean dispatchKeyEvent(KeyEvent event) {
	    			      // While shown, the controller receives the back key before the activity
	    			      // does, so it releases the camera and finishes the activity itself.
	    			      if (event.getKeyCode() ==  KeyEvent.KEYCODE_BACK) {
	    			    	  //back pressed, terminate the media
	    			    	  releaseCameraAndPreview();
	    			            if( mc != null)
	    			            {
	    			            	if(mc.isShowing()) mc.hide();
	    			            	mc = null;
	    			            }
	    			           ((Activity) this.getContext()).finish();
	    			      }
	    			      return super.dispatchKeyEvent(event);
	    			  }
	    			};
	    	}
	    	vdView.setMediaController(mc);
	    	vdView.requestFocus();
	    	//right ontop of the video display
	    	if(mcHandler == null)
	    		mcHandler = new Handler();
	    	//show it
	        vdView.start();
	        mcHandler.postDelayed(new Runnable() {
	            public void run() {
	                // show(0) keeps the panel up with no timeout until hide is called.
	                mc.show(0);
	            }
	        }, 100);
		}
		
		/* toggle playback video panel on and off */
		private void togglePlaybackPanelOn(boolean mode) {
			// The camera preview and the video view are shown one at a time.
			toggleSurfaceView(!mode);
			findViewById(R.id.video_view).setVisibility(mode ? View.VISIBLE : View.GONE);
			findViewById(R.id.camera_preview).setVisibility(mode ? View.GONE : View.VISIBLE);
			//set state accordingly
			bPlaybackOn = mode;
		}
		
	    public void toggleSurfaceView(boolean turnOn)
	    {
	    	if(this.preview != null)
	    		this.preview.setVisibility( turnOn ?  View.VISIBLE :View.INVISIBLE);
	    }

	    public static boolean checkPermissionCamera(Context context)
	    {
	    	// Below API 23 permissions are granted at install time, so these checks pass.
	    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
	    			|| ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
	    }

	    public static boolean checkPermissionRecordAudio(Context context)
	    {
	    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
	    			|| ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
	    }

	    public static boolean checkPermissionStorage(Context context)
	    {
	    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
	    			|| ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
	    }

	    public static void requestPermissionCamera(Activity activity)
	    {
	    	ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, CAMERA_PERMISSION_REQUEST_CODE);
	    }

	    public static void requestPermissionRecordAudio(Activity activity)
	    {
	    	ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
	    }

	    public static void requestPermissionStorage(Activity activity)
	    {
	    	ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, STORAGE_WRITE_PERMISSION_REQUEST_CODE);
	    }

	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	    {
	    	// An empty result array, as delivered when the request is interrupted, counts as
	    	// denied.
	    	boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	    	// Permissions are requested one at a time in a chain: camera, then audio, then
	    	// storage. Each grant moves to the next request. Image mode (formMode 1) stops after
	    	// the camera.
	    	if(requestCode == CAMERA_PERMISSION_REQUEST_CODE)
	    	{
	    		if(granted)
	    		{
	    			if(formMode == 1)//for image, no audio required
	    				safeCameraOpen();
	    			else if(checkPermissionRecordAudio(this))
	    				safeCameraOpen();
	    			else
	    				requestPermissionRecordAudio(this);
	    		}
	    		else
	    		{
	    			WebUtils.showMessage(getString(R.string.PERM_CAM_TITLE), getString(R.string.PERM_VID_MSG1), this);
	    		}
	    	}
	    	else if(requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE)
	    	{
	    		if(granted)
	    		{
	    			if(formMode == 1)
	    				safeCameraOpen();
	    			else if(formMode == 0 && checkPermissionStorage(this))
	    				safeCameraOpen();
	    			else
	    				requestPermissionStorage(this);
	    		}
	    		else
	    		{
	    			WebUtils.showMessage(getString(R.string.PERM_AUD_TITLE), getString(R.string.PERM_AUD_MSG1), this);
	    		}
	    	}
	    	else if(requestCode == STORAGE_WRITE_PERMISSION_REQUEST_CODE)
	    	{
	    		//storage permission is not required from Android 13 on
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !granted)
	    			WebUtils.showMessage(getString(R.string.PERM_STORAGE_TITLE), getString(R.string.PERM_STORAGE_MSG2), this);
	    		else
	    			safeCameraOpen();
	    	}
	    }

	    private void doPauseRecord() {
	        if (mMediaRecorder != null) {
	            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                mMediaRecorder.stop(); // stop the recording
	            } else {
	                isPausedRecording = false;
	            }
	            releaseMediaRecorder();
	        }
	    }

	    private void doResumeRecord() {
	        if (mMediaRecorder != null) {
	            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                isPausedRecording = false;
	            }
	        }
	    }

	    /* start the counter */
	   	void startTimer(final int numSec) {
	   		// numSec is in milliseconds; the extra 1000 ms makes onFinish fire one second after
	   		// the recorder's own limit. For example, a duration extra of "30" gives 30000 ms, so
	   		// the timer runs 31000 ms and its first tick shows 00:31.
	   		this.cTimer = new CountDownTimer(numSec+1000, 1000) {
				// Minutes are whole minutes and seconds wrap at 60, so 95000 ms left shows as
				// 01:35.
				public void onTick (long millisUntilFinished) {
					//set the text to display
					lblCounter.setText(String.format(Locale.US, "%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60));
				}
				public void onFinish() {
					//auto stop recording
					doStopRecord();
				}
			};

			this.cTimer.start();
		}
	    
	    //cancels the timer object
		void cancelTimer() {
			if (this.cTimer!=null)
				this.cTimer.cancel();
		}
		
		/* stop the record process */
		private void doStopRecord() {
			//cancel timer
			this.cancelTimer();
			this.lblCounter.setText("");
			this.stopButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.VISIBLE);
	        // When no recorder exists, for example because start failed, only the buttons and
	        // counter are reset and no playback starts.
	        if (mMediaRecorder != null) {
	            // stop recording
	            mMediaRecorder.stop();  // stop the recording
	            // This must be cleared before the onPause call below, otherwise onPause would keep
	            // the camera open.
	            isRecording = false;
	          
	            /* activate playback mode */
	            doPlaybackVideo();
	            // Calling onPause releases the recorder and camera and sets bProcessWasPaused.
	            // onResume then reopens the camera through restartCamera, which gives a fresh
	            // recorder setup for the next recording. setCamera re-enables the save menu once
	            // the camera arrives.
	            onPause();
	            onResume();
	        }
		}

	    @Override
	    public void onPause() {
	        super.onPause();
	        //when on Pause, release camera in order to be used from other applications
	        if (!isRecording && mCamera!=null)
	        {
	        	if(mMediaRecorder!=null) releaseMediaRecorder();
	        	releaseCameraAndPreview();
	        	bProcessWasPaused = true;
	        }
	    }
	    
	    private void restartCamera()
	    {
	    	// This starts the same camera, audio, storage chain. Each missing permission comes
	    	// back through onRequestPermissionsResult.
	    	if(checkPermissionCamera(this))
	    	{
	    		if(formMode == 1)//for image, no audio required
	    			safeCameraOpen();
	    		else
	    		{
	    			if(checkPermissionRecordAudio(this))
	    			{
						if(checkPermissionStorage(this))
							safeCameraOpen();
					  	else {
						   requestPermissionStorage(this);
					  	}
	    			}
	    			else
	    			{
	    				requestPermissionRecordAudio(this);
	    			}
	    		}
	    	}
	    	else
	    	{
	    		requestPermissionCamera(this);
	    	}
	    }
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	        // The camera is reopened only if onPause released it and nothing has reopened it
	        // since. The flag is cleared first so a second resume does not reopen it again.
	        if(bProcessWasPaused)
	        {
	        	if(mCamera == null)
	        	{
	        		bProcessWasPaused = false;
					restartCamera();
	        	}
	        }
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	// Handle item selection
	        int itemId = item.getItemId();
	        if (itemId == R.id.btnSave)
	        {
	            	Uri imageUri = null;
	            	// LAST_MEDIA_FILE stays null until a recorder output file has been configured.
	            	if(this.LAST_MEDIA_FILE == null)
	        		{
	        			WebUtils.showMessage(this.getString(R.string.OOPS_TITLE),this.getString(R.string.NOTHING_RECORDED),this);
	        		}
	        		else
	        		{
	        			File mediaFile = null;
	        			try
	        			{
	        				mediaFile = new File(LAST_MEDIA_FILE);
	        			}
	        			catch(Exception ex)
	        			{
	        				ex.printStackTrace();
	        			}
	        			/* use file provider class if the target sdk is equal or greater than 24 */
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        				// The authority must match a provider declared as
	        				// "<package>.provider", or getUriForFile throws
	        				// IllegalArgumentException.
	        				imageUri = FileProvider.getUriForFile(this.getBaseContext(), this.getApplicationContext().getPackageName() + ".provider", mediaFile);
	        			} else {
	        				imageUri = Uri.fromFile(mediaFile);
	        			}
	        			new MediaUploadDispatcher(this,imageUri,MEDIA_EXT_VIDEO, MEDIA_TYPE_VIDEO).execute();
	        		}
	        }
	        else if (itemId == android.R.id.home)
	        {
	    	        onBackPressed();
					setResult(Activity.RESULT_OK, null);
					finish();
	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
		private void prepareAndStartVideoRecorder() {
			try
			{
				// The camera is opened asynchronously. Until CameraOpenThread delivers it, a
				// record tap returns here without creating a recorder, and isRecording stays
				// false.
				if(mCamera == null || this.preview == null) return;
				// Only one recorder may hold the camera, so any earlier one is released first.
				releaseMediaRecorder();
				//instantiate
				mMediaRecorder = new MediaRecorder();
	            // The camera must be unlocked before it is handed to MediaRecorder.setCamera, or
	            // the recorder cannot take it over.
	            mCamera.unlock();
				// The orientation hint must be set before prepare(). Calls after this point follow
				// the MediaRecorder state order: sources, then profile, then output file, then
				// preview surface, then prepare, then start. Reordering them throws
				// IllegalStateException, which the catch below turns into releasing both recorder
				// and camera.
				mMediaRecorder.setOrientationHint(getRecordOrientation(preview.getmCameraOrientation()));
	            // Step 2: Set sources
	            mMediaRecorder.setCamera(mCamera);
	            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	            // Step 3: Set a CamcorderProfile
	            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
		        // setMaxDuration takes milliseconds, which is what MPEG_MAX_SECS holds.
		        mMediaRecorder.setMaxDuration(MPEG_MAX_SECS);
	            // Step 4: Set output file
		        mMediaRecorder.setOutputFile(getOutputMediaFile(MEDIA_TYPE_VIDEO).toString());
	            // Step 5: Set the preview output
	            mMediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
	            // Step 6: Prepare configured MediaRecorder to make it ready
		        mMediaRecorder.prepare();
			 // Step 7: Start recording
		        mMediaRecorder.start();
		        //start the timer, 1 second more for programmatic callback stopRecording
		        startTimer(MPEG_MAX_SECS);
	            // This is set only after start() succeeds. onPause keeps the camera while it is
	            // true, and releaseMediaRecorder calls stop() only when it is true.
	            isRecording = true;
			}
			catch(IllegalStateException ex)
			{
				ex.printStackTrace();
            	releaseMediaRecorder();       //if you are using MediaRecorder, release it first
            	releaseCameraAndPreview();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
            	releaseMediaRecorder();       //if you are using MediaRecorder, release it first
            	releaseCameraAndPreview();
			}
	    }
		
	    /**
	     * Names have one-second resolution, so two files of the same type created within the same
	     * second get the same path. Only image and video types get a file; any other type returns
	     * null.
	     */
	    private File getOutputMediaFile(String nMediaType){
		    File ldir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	        
	        // Create a media file name
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        File mediaFile;
	        if (nMediaType.equals(MEDIA_TYPE_IMAGE)){
	            mediaFile = new File(ldir.getPath() + File.separator +
	                    "IMG_"+timeStamp + ".jpg");
	        } else {
	        	//save the last recorded file, can be used to called external applications
	        	if (nMediaType.equals(MEDIA_TYPE_VIDEO)){
	        		this.LAST_MEDIA_FILE = ldir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";
	        		mediaFile = new File(LAST_MEDIA_FILE);
	        	} else {
	        		return null;
	        	}	
	        }
	        return mediaFile;
	    }
	    
	    protected void createSockets() {
	        try {
	            // createPipe returns the read end at index 0 and the write end at index 1.
	            mParcelFileDescriptors = ParcelFileDescriptor.createPipe();
	            mParcelRead = new ParcelFileDescriptor(mParcelFileDescriptors[0]);
	            mParcelWrite = new ParcelFileDescriptor(mParcelFileDescriptors[1]);

	        }
	        catch(Exception ex) {
				ex.printStackTrace();
			}
	    }
	    
	    protected void closeSockets(){
	    	
	        try {
	        	if(mParcelFileDescriptors != null)
	        		mParcelFileDescriptors = null;
	        } catch(Exception ex)
	        { 
	        	//suppress exception on shutdown
	        	ex.printStackTrace();
	        }
	        
	        try {
	        	if(mParcelRead != null)
	        		mParcelRead.close();
	        } catch(Exception ex)
	        { 
	        	//suppress exception on shutdown
	        	ex.printStackTrace();
	        }
	        
	        try {
	        	if(mParcelWrite != null)
	        		mParcelWrite.close();
	        } catch(Exception ex)
	        { 
	        	//suppress exception on shutdown
	        	ex.printStackTrace();
	        }
	    }
	    
	    /**
	     * stop() is called only for an active recording, since stopping a recorder that never
	     * started throws. reset() then release() frees it, and the field is nulled so later calls
	     * skip it.
	     */
	    private void releaseMediaRecorder(){
	    	try	{
	            if(mMediaRecorder != null) {
	            	// clear recorder configuration
	                //have to stop the recording completely that queues operations
	            	// see if this recording was stopped
	            	if(isRecording)
	                    mMediaRecorder.stop();
	                isRecording = false;
	                mMediaRecorder.reset();
	                // release the recorder object
	                mMediaRecorder.release();
	                mMediaRecorder = null;
	            }
	        }
	        catch(Exception ex) {
	        	ex.printStackTrace();
			}
	    }
	    
	    /**
	     * Any previous camera is released first, because Camera.open fails while another instance
	     * holds the camera. preview must already exist to supply the camera index.
	     */
	    public void safeCameraOpen() {
	    	try
	    	{
	    		//close the previous instance
	    		releaseCameraAndPreview();
	    		new CameraOpenThread(this,this.preview.getFrontCameraIndex()).execute();
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }
	    
	    /**
	     * The preview is detached before the camera is released, and the recorder is released
	     * before the camera it uses. Repeated calls are harmless because every step checks for
	     * null.
	     */
	    private void releaseCameraAndPreview() {
	    	try
	    	{
		    	if(this.preview != null)
		    		this.preview.setCamera(null);
		        if (mCamera != null) {
		            releaseMediaRecorder();
		            mCamera.release();        // release the camera for other applications
		            mCamera = null;
		        }
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }
	    
	    /**
	     * cam is null when opening failed; the save menu is enabled either way.
	     */
	    private void setCamera(Camera camera)
	    {
	    	mCamera = camera;
	    	preview.setCamera(mCamera);
	    	this.enableSaveMenu(true);
	    }
	   	
	    /**
	     * Camera.open runs off the UI thread because it can block. The result is handed to
	     * setCamera on the UI thread in onPostExecute.
	     */
	    private class CameraOpenThread extends AsyncTask<Void, Void, Camera> {
	    	
	    	protected Context theContext;
	    	protected ProgressDialog pDialog;
	    	private int nCameraIndex;
	    	
	    	CameraOpenThread(Context ctx,int cameraIndex){
	    		theContext = ctx;
	    		nCameraIndex = cameraIndex;
	    	}
	    	
	    	protected void safeCloseDialog()
	        {
	      	  if( pDialog != null  && pDialog.isShowing())
	      	  	  try
	      	  	  {
	      	  		  pDialog.dismiss();
	      	  		  pDialog = null;
	      	  	  }
	      	  	  catch(Exception ex)
	      	  	  {
	      	  		  ex.printStackTrace();
	      	  	  }
	        }	  
	    	
	    	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Toast.makeText(getApplicationContext(),getString(R.string.MSG_LOADING), Toast.LENGTH_SHORT).show();
			}
	    	
	    	@Override
			protected Camera doInBackground(Void... params) {
	    		return  getCameraInstance();
			}
	    	
	    	public Camera getCameraInstance(){
	    	    Camera c = null;
	    	    try {
	    	        // On failure the exception is printed and null is returned, so setCamera may
	    	        // receive null.
	    	        c = Camera.open(nCameraIndex); // attempt to get a Camera instance
	    	    }
	    	    catch (Exception e){
	    	    	e.printStackTrace();
	    	    }
	    	    return c; // returns null if camera is unavailable
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Camera cam) {
	    		safeCloseDialog();
				//invoke in the UI thread
	    		setCamera(cam);
			}
	    }
	    
	    //class call to upload a file and return object values from HTTP server
	    private class MediaUploadDispatcher extends AsyncTask<String, Void, String>
		{
			protected ProgressDialog pDialog;
			private Context theContext;
			private String fileExt;
			private String targetMediaType;
			private Uri theMediaLocation;
			
			//pass in context, the media location, its extension and media type
			MediaUploadDispatcher(Context _theContext, Uri mediaLocation, String mediaExt, String mediaType)
			{
				theContext = _theContext;
				theMediaLocation = mediaLocation;
				fileExt = mediaExt;
				targetMediaType = mediaType;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				pDialog = new ProgressDialog(this.theContext,R.style.GenericAlertDialogStyle );
		  		pDialog.setMessage(theContext.getString(R.string.MSG_BOX_PROC_UPL));
		  		pDialog.setIndeterminate(false);
		  		pDialog.setCancelable(true);
		  		pDialog.show();
			}

			protected String getURL()
			{
				/* call the URL */
				return "https://mediahost.example/wscalls.php?call=PostMedia&user_id="+currentUserId+
				/*following are the values that need to be set in the caller*/
				(
					"&qid="+QuestionId+"&mtype="+	targetMediaType+ 
					"&src=" + DetailViewController.PROFILE_SRC
				);
			}

			protected  String doInBackground(String... params)
			{
				String result = "";

				InputStream is = null;
				DataInputStream dis = null;

				try{
					try
					{
						is = CameraRecorderController.this.getContentResolver().openInputStream(theMediaLocation);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						String sErrorMsg = getString(R.string.ERR_VID_FILE);
						return sErrorMsg;
					}
					try
					{
						HttpURLConnection connection;
						URL url = new URL(getURL());

						//boundary string for writing to the POST multi-part section
						String MulitpartStartMarker = "0xKhTmLbOuNdArY";
						String imageName = "sample."+fileExt;
						connection = (HttpURLConnection) url.openConnection();
						connection.setUseCaches(false);
						// Only connecting is bounded, at 10000 ms; reads use the connection
						// default.
						connection.setConnectTimeout(10000);
						//use a post method.
						connection.setRequestMethod("POST");

						//get a write enabled stream to the server
						connection.setDoInput(true);
						connection.setDoOutput(true);
						//construct request header for multipart
						connection.setRequestProperty("Connection", "keep-Alive");
						connection.setRequestProperty("ENCType", "multipart/form-data");
						connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MulitpartStartMarker);
						DataOutputStream dsOutput = new DataOutputStream(connection.getOutputStream());
						// This is the multipart part header: boundary line, form field "_varName",
						// a file name built from the extension such as "sample.mp4", and a blank
						// line before the file bytes.
						dsOutput.writeBytes("--" + MulitpartStartMarker + "\r\nContent-Disposition: form-data; name=\"_varName\"; filename=\"" + imageName + "\"\r\n\r\n");

						/*
						 * not more than 2MB can be uploaded
						 */
						int bytesAvailable = is.available();

						// The limit is 2 * 1024 * 1024 = 2097152 bytes. The size is taken from
						// available() on the content stream, and a larger file is rejected before
						// any file bytes are sent.
						if(bytesAvailable > (1024 * 1024 * 2))
						{
							//break and close processes
							String sErrorMsg = getString(R.string.ERR_VID_SIZE);
							is.close();
							connection.disconnect();
							return sErrorMsg;
						}
						/* continue reading the media */
						int maxBufferSize = bytesAvailable;
						// The buffer holds the first available() bytes, and the loop keeps reading
						// into it until read returns 0 or -1.
						byte[] buffer = new byte[maxBufferSize];
						// read media
						int bytesRead = is.read(buffer, 0, bytesAvailable);
						while (bytesRead > 0)
						{
							dsOutput.write(buffer, 0, bytesRead);
							/* read until none more ytes are left to read  */
							bytesAvailable = is.available();
							bytesRead = is.read(buffer, 0, buffer.length);
						}
						// close streams
						is.close();

						// The closing boundary ends with "--", which ends the multipart body. The
						// boundary text must not appear inside the file bytes.
						dsOutput.writeBytes("\r\n--" + MulitpartStartMarker + "--\r\n");

						// getResponseCode sends the request and waits for the reply, so the whole
						// body must be written before this call.
						int HTTPResponseCode = connection.getResponseCode();
						String HTTPResponseMessage = connection.getResponseMessage().toString();

						//read the reply input stream produced from the server
						try
						{

							dis = new DataInputStream( connection.getInputStream());
							String inputLine;
							// Reply lines are joined without separators into the value that
							// onPostExecute parses.
							while((inputLine = dis.readLine()) != null){
								Log.e("Info", "SOF Server Response"+inputLine);
								//this value is returned from the server
								result +=inputLine;
							}
							dis.close();
						}
						catch(IOException ie)
						{
							Log.e("Error","SOF error: "+ie.getMessage(), ie);
						}

						dsOutput.flush();
						dsOutput.close();
						connection.disconnect();
					}
					catch(Exception ex)
					{
						// On failure result stays empty, and onPostExecute then shows the generic
						// service error.
						final Exception finalEx = ex;

						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								finalEx.printStackTrace();
							}
						});
					}
				}
				catch(Throwable th)
				{

				}

				return result;
			}
			@Override
			protected void onPostExecute(String sResult) {
				     
				if( pDialog != null  && pDialog.isShowing())
					try
				{
						pDialog.dismiss();
				}
				catch(Exception ex)
				{
					//do nothing
				}

				try
				{
					// A valid reply contains "|". Any other text, including the error messages
					// returned by doInBackground, is shown to the user as the error.
					if(sResult.indexOf("|") < 0)
					{
						Log.println(Log.ERROR, "UploadImage","Invalid Image upload return value"+sResult);
						WebUtils.showMessage(getString(R.string.OOPS_TITLE), sResult.isEmpty() ? getString(R.string.ERR_SERVICE) : sResult, theContext);
					}
					else
					{
						/* valid return, split to access the media file id and return */
						String[] items = null;
						try
						{
							// The pipe is escaped because split takes a regular expression, in
							// which "|" means alternation.
							items = sResult.split("\\|");
						}
						catch(Exception ex)
						{
						}
						
						// Only a reply with exactly two fields sets a result, and it passes the
						// whole reply, not its parts. The activity finishes in either case.
						if(items != null && items.length == 2)
						{
							Intent intent = new Intent();
							//pass in the returned value
							intent.putExtra(returnValuePropertyName, sResult);
							CameraRecorderController.this.setResult(RESULT_OK, intent);
						}
						//close current activity
	          	    	finish();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
}
