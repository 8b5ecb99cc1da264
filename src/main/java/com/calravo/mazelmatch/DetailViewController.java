/*
 * Shows one user's profile as three panels (a photo pager, a details list and an insights list)
 * and runs the edit, like, bookmark, block and report actions on it. viewDidLoad reads the intent
 * extras, builds the screen and starts an asynchronous reload. That reload's onPostExecute fills
 * the shared JSON fields, builds the profile and pager, then the two list adapters, and for the
 * viewer's own profile runs the completeness check that drives the progress bar and the setup
 * menu. Edits go out through startActivityForResult and come back in onActivityResult, applied to
 * the row stored in lastSelectedRow. Server calls run in dispatcher classes whose success
 * callbacks update the screen and set the flags that signalReturnParent reports back to the
 * calling screen.
 */
package com.calravo.mazelmatch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as the listener for the three bottom sheets (media, rotate, insight edit). The static
 * dispatchers report back through the ViewedUserUpdater callbacks overridden further down.
 */
public class DetailViewController extends ViewedUserUpdater implements DVCBottomSheetMediaFragment.MediaItemClickListener, DVCBottomSheetRotateFragment.RotateItemClickListener, DVCBottomSheetInsightEditFragment.InsightEditClickListener{

//region Properties
    public String viewedUserId = "";
    /**
     * Index of the visible panel: 0 is photos, 1 is details, 2 is insights, as showPanels maps
     * them.
     */
    public int selectedSegmentIndex = 0;
    /**
     * Previous tab index, -1 until the first tab change; the tab listener compares it with the new
     * index to skip re-selecting the same panel.
     */
    public int lastSelectedSegmentIndex = -1;
    /**
     * Extra key under which the text editor returns an edited insight; it reuses the answer column
     * name.
     */
    public static final String RETURN_VAL_INSIGHT_TEXT = DB.DB_TBL_INSIGHTS_ANSWER_DESC;
    public static final String RETURN_VAL_COMMENT = "ReturnCommentValue";
    public static final String RETURN_VAL_PROPERTY_TEXT = "ReturnPropertyText";
    /**
     * Extra key under which CameraRecorderController returns "filename|url" after a recording,
     * read for REQUEST_VIDEO_CAPTURE.
     */
    public static final String RETURN_VAL_CAM = "ReturnCamera";
    /**
     * Insight completion rule: at most MIN_TEXT_INSIGHTS text answers count, at least
     * MIN_VID_INSIGHTS media answers are required, and the counted total must reach MIN_INSIGHTS.
     */
    public static final  int MIN_VID_INSIGHTS = 1;
    public static final  int MIN_TEXT_INSIGHTS = 2;
    public static final  int MIN_INSIGHTS = 3;
    /**
     * Photo limits: fewer than MIN_IMAGES marks the profile incomplete, and doAddImage refuses
     * when the count equals MAX_IMAGES.
     */
    public static final  int MIN_IMAGES = 3;
    public static final  int MAX_IMAGES = 7;
    /**
     * Float copies of the minimums so the progress ratios divide in floating point instead of
     * truncating to 0.
     */
    public static final  float FLOAT_MIN_INSIGHTS = 3f;
    public static final  float FLOAT_MIN_IMAGES = 3f;
    public static final  float MIN_PROGRESS = 0f;
    /**
     * Each of the three completeness sections (photos, details, insights) adds up to one third of
     * the 100-point progress bar.
     */
    public static final  float ONE_THIRD = (float)33.33;
    public static final  float TWO_THIRDS = (float)66.67;
    public static final int VIDEO_PREVIEW_CORNER_ROUNDING = 20;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * SHOW_EDIT_VALUES is shared by the value, setting, location and report screens.
     */
    public static final int SHOW_EDIT_DESC = 1;
    public static final int SHOW_EDIT_VALUES = 2;
    public static final int SHOW_MESSAGE = 3;
    /**
     * Used only by the first-time details editor launched from doIncompleteProfileNextClicked.
     */
    public static final int SHOW_INIT_VALUES = 5;
    public static final int SHOW_IMAGE_CAPTURE = 6;
    private static final int MAXIMUM_VIDEO_RECORDING_LIMIT = 90;
    private static final long VIDEO_FILE_SIZE = 12582912L;
    private static final int VIDEO_RECORDING_QUALITY = 0;
    private AndroidImageAdapter adapterView;
    private ListAdapterDetails detailsAdapter;
    private ListAdapterInsights detailsAdapterInsights;
    /**
     * These JSON blocks are filled by the reload dispatcher's onPostExecute and stay null until
     * that request succeeds.
     */
    JSONObject layoutSections;
    JSONObject layoutHeadings;
    JSONObject userValues;
    JSONObject userInteractions;
    JSONObject userImages;
    JSONObject insightsSections;
    private StickyListHeadersListView expandableStickyList;
    private StickyListHeadersListView expandableStickyListInsights;
    public TabLayout panelButtons;
    private ImageButton btnAddImage;
    private ImageButton btnLike;
    private ImageButton btnPass;
    private ImageButton btnToggleTag;
    private ImageButton btnRotate;
    private ImageButton btnDeleteImage;
    private ImageButton btnMsg;
    private Button btnEditComment;
    private Button btnReport;
    private Button btnBlock;
    /**
     * Built in configureView from userValues, userInteractions and userImages; the photo pager,
     * the dots and the completeness checks all read it.
     */
    private UserProfile profile;
    private ViewPager mViewPager;
    private TextView lblImageComment;
    private LinearLayout mSliderDots;
    private LinearLayout mStatsblockLike;
    private LinearLayout mStatsblockPass;
    private LinearLayout mStatsblockBookmark;
    private Button btnMoveUp;
    private Button btnMoveDown;
    /**
     * Set when some change must be reported to the caller; back, home and toolbar navigation then
     * return through signalReturnParent instead of simply closing.
     */
    private boolean parentRefresh;
    /**
     * Per-topic flags that decide which extras signalReturnParent adds; each is set only when
     * Subscription contains the matching code.
     */
    private boolean parentRefreshBookmark;
    private boolean parentRefreshBlock;
    private boolean parentRefreshLikePass;
    /**
     * Position of the last row the owner tapped; edit, media and delete results are written back
     * to this row.
     */
    private int lastSelectedRow;
    private Menu formMenu;
    private boolean refreshingRow;
    /**
     * Opened from the swipe screen: like and pass skip the server call here and return to the
     * caller at once.
     */
    private boolean calledfromSwipe = false;
    /**
     * Opened from a message thread: the message button closes this screen instead of opening a new
     * thread.
     */
    private boolean calledfromMessage = false;
    /**
     * True when the viewed id equals the signed-in id; it switches the screen between owner
     * editing and viewer actions.
     */
    private boolean bCurrentUserBeingViewed = false;
    /**
     * Mirrors the block state; it drives the block menu title and hides the contact buttons.
     */
    private boolean hasViewedUserBeenBlocked = false;
    private boolean userWasRestoredIncomplete = false;
    /**
     * Found lazily by setProgressBar; null means no completeness progress has been shown yet.
     */
    private ProgressBar progressBar = null;
    private String ReturnPropertyName;
    private String ReturnPropertyValue;
    private String ReturnCommentValue;
    private String ReturnPropertyText;
    private String ReturnInsightValue;
    /**
     * Caller's list of topic codes (SUBSCRIBE_*), tested with indexOf; an empty string subscribes
     * to nothing.
     */
    private String Subscription = "";
    /**
     * Which completeness sections are still short; bUserProfileIncomplete is recomputed from these
     * three.
     */
    protected boolean bIncompleteProfile_Pics = false;
    protected boolean bIncompleteProfile_Details = false;
    protected boolean bIncompleteProfile_Insights = false;
    /**
     * Makes the scan for blank detail columns run once, so the pipe-joined lists below are not
     * appended to twice.
     */
    private boolean bBlankDetailsCheckedOnce = false;
    /**
     * Count of blank detail columns and three parallel pipe-separated lists of their column ids,
     * titles and column types, handed to the details editor.
     */
    protected int nInvalidDetailsCount = 0;
    protected String sInavlidDetailsList_Ids = "";
    protected String sInavlidDetailsList_Titles = "";
    protected String sInavlidDetailsList_ColType = "";
    /**
     * Remembers that the green tint is applied, so it is cleared once when progress drops below
     * 100.
     */
    private boolean progressGreen = false;
    /**
     * Output URI created in showSelfie; onActivityResult uploads from it because the camera writes
     * the photo there instead of returning it in the intent data.
     */
    private Uri lastPhotoSnappedURI = null;
    /**
     * Remembers which action started the permission chain, so onRequestPermissionsResult can
     * resume that action after a grant.
     */
    private int CAM_REQUESTOR = -1 ;

    private static final int CAM_REQUEST_SELFIE = 1;
    private static final int CAM_REQUEST_REC = 2;
    private static final int CAM_REQUEST_SOUND_ONLY = 3;
    /**
     * Topic codes that are also used as extra keys in the result intent; a caller opts in by
     * putting them in its "Subscription" extra, e.g. "13" for bookmark and block.
     */
    public static final String PARENT_IS_SWIPE = "calledfromSwipe";
    public static final String PROFILE_SRC = "5";
    public static final String SUBSCRIBE_BOOKMARK = "1";
    public static final String SUBSCRIBE_LIKEPASS = "2";
    public static final String SUBSCRIBE_BLOCK = "3";
//endregion

//region Fragments
    /**
     * Media fragment
     *
     */
    @Override
    public void onAddMediaItemClick(int position) {
        // Position 1 picks a photo from storage and 2 takes a selfie; any other position does
        // nothing.
        switch(position) {
            case 1: // add photo
                doAddImage();
            break;
            case 2: // selfie
                // Set before the checks so that a permission grant arriving later in
                // onRequestPermissionsResult resumes the selfie.
                CAM_REQUESTOR = CAM_REQUEST_SELFIE;
                // From Android 13 on, storage permission is not checked. Otherwise storage is
                // needed first, then camera; each missing permission is requested and the flow
                // stops here until the grant callback resumes it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || CameraRecorderController.checkPermissionStorage(getBaseContext()))
                {
                    if (CameraRecorderController.checkPermissionCamera(getBaseContext()))
                    {
                        showSelfie();
                    }
                    else
                    {
                        CameraRecorderController.requestPermissionCamera(this);
                    }
                }
                else
                {
                    CameraRecorderController.requestPermissionStorage(this);
                }
            break;
        }
    }

    /**
     * Rotate fragment
     *
     */
    @Override
    public void onAddRotateItemClick(int position) {
        adapterView.getItemPosition(mViewPager.getCurrentItem());
        // The image on the current pager page is the one rotated; the direction goes to the server
        // as the string "-1" or "1".
        UserImage usrImage = profile.imagesArray.get(mViewPager.getCurrentItem());
        switch(position) {
            case DVCBottomSheetRotateFragment.ROTATE_LEFT:
                new RotateImageDispatcher(this, usrImage.ImageID, "-1").execute();
            break;
            case DVCBottomSheetRotateFragment.ROTATE_RIGHT:
                new RotateImageDispatcher(this, usrImage.ImageID, "1").execute();
            break;
        }
    }

    /**
     * Insight Edit fragment
     *
     */
    @Override
    public void onAddInsightEditItemClick(int position) {
        // Add, edit and replace text all open the same editor for the row stored in
        // lastSelectedRow by the last tap.
        JSONObject dataRow;
        switch(position) {
            case DVCBottomSheetInsightEditFragment.INS_ADD_TXT:
            case DVCBottomSheetInsightEditFragment.INS_EDT_TXT:
            case DVCBottomSheetInsightEditFragment.INS_RPL_TXT:
                dataRow = detailsAdapterInsights.getDataRow(lastSelectedRow);
                showTextEditInsights(dataRow);
            break;
            case DVCBottomSheetInsightEditFragment.INS_ADD_VID:
            case DVCBottomSheetInsightEditFragment.INS_RPL_VID:
                // Video needs storage (before Android 13), camera and audio, requested one at a
                // time; onRequestPermissionsResult and processPostCameraPermission continue the
                // chain for CAM_REQUEST_REC.
                CAM_REQUESTOR = CAM_REQUEST_REC;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || CameraRecorderController.checkPermissionStorage(getBaseContext()))
                {
                    if (CameraRecorderController.checkPermissionCamera(getBaseContext()))
                    {
                        if (CameraRecorderController.checkPermissionRecordAudio(getBaseContext()))
                        {
                            dataRow = detailsAdapterInsights.getDataRow(lastSelectedRow);
                            showVideoRecordEdit(dataRow);
                        }
                        else
                        {
                            CameraRecorderController.requestPermissionRecordAudio(this);
                        }
                    }
                    else
                    {
                        CameraRecorderController.requestPermissionCamera(this);
                    }
                }
                else
                {
                    CameraRecorderController.requestPermissionStorage(this);
                }
                break;
            case DVCBottomSheetInsightEditFragment.INS_ADD_AUD:
                // Audio-only recording needs storage and audio but not the camera.
                CAM_REQUESTOR = CAM_REQUEST_SOUND_ONLY;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || CameraRecorderController.checkPermissionStorage(getBaseContext()))
                {
                    if (CameraRecorderController.checkPermissionRecordAudio(getBaseContext()))
                    {
                        showAudioIntent();
                    }
                    else
                    {
                        CameraRecorderController.requestPermissionRecordAudio(this);
                    }
                }
                else
                {
                    CameraRecorderController.requestPermissionStorage(this);
                }
                break;
            case DVCBottomSheetInsightEditFragment.INS_DEL_VID:
                // Removal goes through the server first; the row is cleared only when
                // RemMediaDispatcher reports success.
                dataRow = detailsAdapterInsights.getDataRow(lastSelectedRow);
                remMedia(dataRow);
            break;
        }
    }

    /**
     * Opens the media sheet, whose choice returns through onAddMediaItemClick.
     */
    private void doAddMedia(){
        DVCBottomSheetMediaFragment b = DVCBottomSheetMediaFragment.newInstance();
        b.show(this.getSupportFragmentManager(), "DVCBottomSheetMediaFragment");
    }
//endregion

//region Overriders
    @Override
    public void onBackPressed() {
        // Pending changes are reported to the caller through the result intent before closing;
        // otherwise back behaves normally.
        if (parentRefresh){
            signalReturnParent();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen is built here; the profile data arrives later from the asynchronous
        // reload.
        viewDidLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Viewing someone else gets the report and block menu; one's own incomplete profile gets
        // the setup menu; one's own complete profile gets no items, though true is still returned.
        if (!bCurrentUserBeingViewed) {
            getMenuInflater().inflate(R.menu.viewuser_menu, menu);
            formMenu = menu;
        }
        else {
            if (bUserProfileIncomplete) {
                getMenuInflater().inflate(R.menu.profile_setup, menu);
            }
        }
        return true;
    }

    void reloadPanel(){
        // Starts the network load; configureView and the list adapters run only when it completes.
        new DetailViewControllerReloadDispatcher(this).execute();
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     *
     * <p>The default implementation updates the system menu items based on the
     * activity's state.  Deriving classes should always call through to the
     * base class implementation.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!bCurrentUserBeingViewed) {
            MenuItem blockMenu = menu.findItem(R.id.menu_block);
            // The block item switches between block and unblock wording from
            // hasViewedUserBeenBlocked; the title is rewritten only when it differs.
            if (hasViewedUserBeenBlocked) {
                blockMenu.setTitle(getString(R.string.MENU_UNBLOCK));
            }
            else {
                if (!blockMenu.getTitle().equals(getString(R.string.MENU_BLOCK))) {
                    blockMenu.setTitle(getString(R.string.MENU_BLOCK));
                }
            }
        }
        else {
            if (bUserProfileIncomplete) {
                // The setup button reads "finish" once the details are done and photos and
                // insights are not both still short. Example: photos done and two insights missing
                // gives "finish"; photos and insights both short keeps the original title.
                if (
                (bIncompleteProfile_Pics && !bIncompleteProfile_Details && !bIncompleteProfile_Insights) ||
                (!bIncompleteProfile_Pics && !bIncompleteProfile_Details && bIncompleteProfile_Insights) ||
                (!bIncompleteProfile_Pics && !bIncompleteProfile_Details && !bIncompleteProfile_Insights)
                ) {
                    // findItem returns null when the setup menu was not inflated (the profile was
                    // complete when the menu was created); the catch absorbs the resulting
                    // exception.
                    try {
                        menu.findItem(R.id.btnSetup).setTitle(getString(R.string.BTN_FINISH_TITLE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (!bCurrentUserBeingViewed && id == R.id.menu_report) {
            // Opens the report reason picker; the report is submitted by that screen.
            showReport();
        }
        if (!bCurrentUserBeingViewed && id == R.id.menu_block) {
            // Unblocking runs at once; blocking first asks for confirmation and only the positive
            // button sends the request.
            if (hasViewedUserBeenBlocked) {
                doAddToBlocks();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.MENU_BLOCK));

                builder.setMessage(getString(R.string.BLOCK_VERBIAGE));
                builder.setPositiveButton(getString(R.string.BLOCK_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        doAddToBlocks();
                    }
                });
                builder.setNegativeButton(getString(R.string.BLOCK_NO), new DialogInterface.OnClickListener() {
                    // Do nothing but close the dialog
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        // Setup "next" moves the owner through the completeness steps in order.
        if (bCurrentUserBeingViewed && id == R.id.btnSetup) {
            doIncompleteProfileNextClicked();
        }
        // Home reports pending changes before closing; super still handles the item afterwards.
        if (id == android.R.id.home) {
            if (parentRefresh) {
                signalReturnParent();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The block below only handles known request codes with RESULT_OK; cancelled or unknown
        // results are ignored.
        super.onActivityResult(requestCode, resultCode, data);

        // We need to check if intent has returned any data using if statement
        if ((requestCode == SHOW_IMAGE_CAPTURE ||
        requestCode == REQUEST_SOUND_CAPTURE ||
        requestCode == REQUEST_VIDEO_CAPTURE ||
        requestCode == PICK_IMAGE ||
        requestCode == SHOW_EDIT_DESC ||
        requestCode == SHOW_EDIT_VALUES ||
        requestCode == SHOW_INIT_VALUES)
        && resultCode==RESULT_OK) {
            // Camera capture is let through with null data because the photo was written to
            // lastPhotoSnappedURI; every other code needs returned data.
            if (requestCode == SHOW_IMAGE_CAPTURE || data != null) {
                // For sound capture the returned URI is only read; nothing is stored or uploaded.
                if (requestCode == REQUEST_SOUND_CAPTURE && resultCode == RESULT_OK) {
                    data.getData();
                }
                else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
                    // The recorder returns "filename|url"; an empty value means nothing was saved
                    // and the row is left alone.
                    ReturnPropertyValue = data.getExtras().getString(RETURN_VAL_CAM);
                    if (!ReturnPropertyValue.equals("")) {
                        // split takes a regex, so the pipe is escaped. Example:
                        // "v12|media/v12.mp4" gives filename "v12" and URL "media/v12.mp4".
                        String[] vals = ReturnPropertyValue.split("\\|");
                        String filename = vals[0];
                        String fileURLOrg = vals[1];
                        // The row's thumbnail is redrawn first, then the cached row gets the new
                        // media fields and an empty answer text, since a row holds a video or
                        // text, not both.
                        updateViewMedia(lastSelectedRow, fileURLOrg, expandableStickyListInsights, detailsAdapterInsights);
                        detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_URL, fileURLOrg);
                        detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_ID, filename);
                        detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_ANSWER_DESC, "");
                        detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_TYPE, CameraRecorderController.MEDIA_TYPE_VIDEO);
                        // Recounts insights so the progress bar and prompts reflect the new video.
                        doCheckInsightsComplete(true);
                        ReturnPropertyValue = "";
                    }
                }
                else if (requestCode == PICK_IMAGE || requestCode == SHOW_IMAGE_CAPTURE) {

                    try {
                        // A picked photo uploads from the chooser's URI, a selfie from the URI set
                        // up in showSelfie; the upload resizes and posts the image in the
                        // background.
                        new ImageUploadDispatcher(this,
                                requestCode == PICK_IMAGE ?
                                        data.getData() :
                                        lastPhotoSnappedURI).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (requestCode == SHOW_EDIT_DESC || requestCode == SHOW_EDIT_VALUES) {
                    try {
                        // Both editors return a property name and value; a null in either, or no
                        // selected row, skips the update.
                        ReturnPropertyName = data.getExtras().getString("ReturnPropertyName");
                        ReturnPropertyValue = data.getExtras().getString("ReturnPropertyValue");

                        if (ReturnPropertyName != null && ReturnPropertyValue != null && lastSelectedRow != -1) {
                            // Detail edits replace the text after the row's "Title:" label;
                            // insight edits replace the whole text and clear the cached media
                            // fields, then the insight totals are rechecked.
                            if (requestCode == SHOW_EDIT_VALUES) {
                                updateView(lastSelectedRow, ReturnPropertyName, ReturnPropertyValue, expandableStickyList, detailsAdapter, true);
                            }
                            else if(requestCode == SHOW_EDIT_DESC) {
                                updateView(lastSelectedRow, ReturnPropertyName, ReturnPropertyValue, expandableStickyListInsights, detailsAdapterInsights, false);
                                detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_URL, "");
                                detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_ID, "");
                                detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_TYPE, "");
                                doCheckInsightsComplete(true);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (requestCode == SHOW_INIT_VALUES) {
                    // The first-time details editor reports "DetailsInit" when all blank fields
                    // are filled; details are then marked complete and the remaining insight
                    // requirement is checked.
                    ReturnPropertyName =  data.getExtras().getString("ReturnPropertyName");
                    if (ReturnPropertyName.equals("DetailsInit")) {
                        bIncompleteProfile_Details = false;
                        nInvalidDetailsCount = 0;
                        invalidateOptionsMenu();
                        doCheckInsightsComplete(true);
                    }
                }
            }
        }
    }

    /**
     * onRequestPermissionsResult
     *
     * @param requestCode  = the request code passed in requestPermissions
     * @param permissions  = requested permissions
     * @param grantResults = the grant results for the approved permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant continues the permission chain started by a bottom sheet choice; a denial
        // shows a message and drops the action.
        switch (requestCode) {
            case CameraRecorderController.CAMERA_PERMISSION_REQUEST_CODE: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before indexing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processPostCameraPermission();
                } else {
                    WebUtils.showMessage(getString(R.string.PERM_CAM_TITLE), getString(R.string.PERM_CAM_MSG1), this);
                }
                break;
            }
            case CameraRecorderController.RECORD_AUDIO_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio is the last permission for video, so video recording opens unless the
                    // chain was started for audio only.
                    if (CAM_REQUESTOR != CAM_REQUEST_SOUND_ONLY) {
                        showVideoRecordEdit(detailsAdapterInsights.getDataRow(lastSelectedRow));
                    }
                    else {
                        showAudioIntent();
                    }
                } else {
                    WebUtils.showMessage(getString(R.string.PERM_AUD_TITLE), getString(R.string.PERM_AUD_MSG1), this);
                }
                break;
            }
            case CameraRecorderController.STORAGE_WRITE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After storage is granted, camera flows go on to the camera check and
                    // audio-only flows go on to the audio check.
                    if (CAM_REQUESTOR != CAM_REQUEST_SOUND_ONLY) {
                        if (CameraRecorderController.checkPermissionCamera(getBaseContext())) {
                            processPostCameraPermission();
                        } else {
                            CameraRecorderController.requestPermissionCamera(this);
                        }
                    }
                    else {
                        if (CameraRecorderController.checkPermissionRecordAudio(getBaseContext())) {
                            showAudioIntent();
                        } else {
                            CameraRecorderController.requestPermissionRecordAudio(this);
                        }
                    }
                } else {
                    WebUtils.showMessage(getString(R.string.PERM_STORAGE_TITLE), getString(R.string.PERM_STORAGE_MSG1), this);
                }
                break;
            }
        }
    }
//endregion

//region Viewcontroller
private void signalReturnParent(){
    // Every return carries doRefresh=1; subscribed topics add their state read from the stats
    // views.
    Intent returnIntent = new Intent();

    returnIntent.putExtra("ReturnPropertyName", "doRefresh");
    returnIntent.putExtra("ReturnPropertyValue", "1");
    // Bookmark returns "1" when the bookmark badge is visible and "0" otherwise; like/pass returns
    // "1" only when the like badge is visible.
    if (parentRefreshBookmark && (Subscription.indexOf(SUBSCRIBE_BOOKMARK) >= 0)){
        returnIntent.putExtra(SUBSCRIBE_BOOKMARK, mStatsblockBookmark.getVisibility() == View.VISIBLE ? "1" : "0");
    }
    if (parentRefreshLikePass && (Subscription.indexOf(SUBSCRIBE_LIKEPASS) >= 0)){
        returnIntent.putExtra(SUBSCRIBE_LIKEPASS, mStatsblockLike.getVisibility() == View.VISIBLE ? "1" : "0");
    }
    // Block is reported only when the user ended up blocked; unblocking adds no extra.
    if (parentRefreshBlock && (Subscription.indexOf(SUBSCRIBE_BLOCK) >= 0)){
        if (hasViewedUserBeenBlocked) {
            returnIntent.putExtra(SUBSCRIBE_BLOCK, "1");
        }
    }

    // The caller sees RESULT_OK with these extras only if it started this screen for a result.
    setResult(RESULT_OK, returnIntent);
    this.finish();
}

@Override
protected void viewDidLoad() {
    /**
     * Do all the UI initializations
     */

    setDetailItem();

    setContentView(R.layout.detailviewcontroller_layout);
    setupNaviationButtons();
    if (!bCurrentUserBeingViewed){
        // The navigation drawer stays only when viewing one's own profile.
        disableDrawer();
    }

    // getCallingActivity is non-null only when started with startActivityForResult, and identifies
    // the caller by class name.
    if (getCallingActivity() != null) {
        String pCaller = getCallingActivity().getClassName();
        boolean bIsTab = pCaller.equals("com.calravo.mazelmatch.SchmoozerController") ||
                pCaller.equals("com.calravo.mazelmatch.BubbleMessageViewController");

        // When opened from the chat list or a message thread, a back arrow replaces the drawer
        // toggle.
        if (bIsTab) {
            enableViews(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);
        }
    }
    else {
        // Opened without a result request, e.g. as the owner's home profile, the home statistics
        // are refreshed.
        updateHomePageStats();
    }

    btnAddImage = findViewById(R.id.btnAddImage);
    btnAddImage.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            doAddMedia();
        }
    });
    btnDeleteImage= findViewById(R.id.btnDeleteImage);
    btnDeleteImage.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            doDeleteImage();
        }
    });
    btnMsg = findViewById(R.id.btnMsg);
    btnMsg.setOnClickListener(new View.OnClickListener() {
                          
        @Override
        public void onClick(View view) {
            doClickedMessageButton();
        }
    });
    btnLike = findViewById(R.id.btnLike);
    btnLike.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            doLikeToggle(true);
        }
    });
    btnPass = findViewById(R.id.btnPass);
    btnPass.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            doLikeToggle(false);
        }
    });
    btnRotate = findViewById(R.id.btnRotate);
    btnRotate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doRotate();
        }
    });
    btnToggleTag = findViewById(R.id.btnToggleTag);
    btnToggleTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doAddToFavourites();
            }
        });
    mStatsblockLike = findViewById(R.id.statsblockLike);
    mStatsblockPass = findViewById(R.id.statsblockPass);
    mStatsblockBookmark = findViewById(R.id.statsblockBookmark);
    panelButtons = findViewById(R.id.panelButtons);

    // The first tab is selected before the listener is attached, so this initial selection does
    // not call showPanels; the tabs stay hidden while the profile is incomplete.
    if (panelButtons != null) {
        panelButtons.getTabAt(0).select();
        selectedSegmentIndex = 0;
        toggleTabs(bUserProfileIncomplete);
    }

    if (bUserProfileIncomplete) {
        // Runs only when the inherited incomplete flag is already set at start-up.
        checkUserPRT();
    }

    // Runs asynchronously; until it finishes, profile, the adapters and both lists are null.
    reloadPanel();

    if (panelButtons != null) {
        panelButtons.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                lastSelectedSegmentIndex = selectedSegmentIndex;
                selectedSegmentIndex = panelButtons.getSelectedTabPosition();
                // getSelectedTabPosition is -1 when nothing is selected; that and a repeat of the
                // same tab leave the panels unchanged.
                if (selectedSegmentIndex == -1 || selectedSegmentIndex == lastSelectedSegmentIndex) { return; }

                showPanels();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    // Starting layout shows the photo panel and hides both lists, matching selectedSegmentIndex 0.
    findViewById(R.id.viewAboutMePhotos).setVisibility(View.VISIBLE);
    findViewById(R.id.tableView).setVisibility(View.GONE);
    findViewById(R.id.tableViewInsights).setVisibility(View.GONE);

    // The toolbar arrow reports pending changes, otherwise just closes.
    mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (parentRefresh){
                signalReturnParent();
            }
            else {
                finish();
            }
        }
    });
}

private void toggleTabs(boolean value) {
    // Hides the tab row while setup is in progress; setProgressBar calls this when the progress
    // bar first appears.
    panelButtons.setVisibility(value ? View.GONE : View.VISIBLE);
}

void showPanels(){
    // Exactly one of the three panels is visible, chosen by selectedSegmentIndex.
    findViewById(R.id.viewAboutMePhotos).setVisibility(selectedSegmentIndex == 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.tableView).setVisibility(selectedSegmentIndex == 1 ? View.VISIBLE : View.GONE);
    findViewById(R.id.tableViewInsights).setVisibility(selectedSegmentIndex == 2 ? View.VISIBLE : View.GONE);
}

@Override
protected void setDetailItem() {
    // The superclass step runs first; bCurrentUserBeingViewed below compares its currentUserId
    // with the viewed id.
    super.setDetailItem();
    // get the items sent over
    Intent MyIntent = getIntent();
    Bundle extras = MyIntent.getExtras();
    viewedUserId = extras.getString("viewedUserId");
    // False when either id is missing, so a missing id is treated as viewing someone else.
    bCurrentUserBeingViewed = (currentUserId != null) && (viewedUserId != null) ? currentUserId.equals(viewedUserId) : false;
    try {
        // get returns null for a missing key, and toString then throws; each optional extra is
        // read in its own try so a missing one keeps its default.
        Subscription = extras.get("Subscription").toString();
    } catch (Exception e) {
    }
    try {
        this.userMainImage = extras.get("currentUserImage").toString();
    }
    catch (Exception e){
    }
    try {
        calledfromSwipe = extras.get("calledfromSwipe").toString().equals("1");
    }
    catch (Exception e){
    }
    try {
        calledfromMessage = extras.get("calledfromMessage").toString().equals("1");
    }
    catch (Exception e){
    }
    try {
        // The extra is removed after reading, so a later setDetailItem on the same intent sees no
        // restored flag and the restored notice is shown once.
        userWasRestoredIncomplete = extras.get("userWasRestoredIncomplete").toString().equals("1");
        getIntent().removeExtra("userWasRestoredIncomplete");
    }
    catch (Exception e) {
        userWasRestoredIncomplete = false;
    }
}

private void configureView(){
    // Builds the profile from the loaded JSON and sets up the photo pager, dots, bookmark badge
    // and like/pass badges.
    if (viewedUserId != null) {
        // populate the UI with the items
        profile = new UserProfile(userValues, userInteractions, userImages);
        hasViewedUserBeenBlocked = profile.hasViewedUserBeenBlocked;
        // Refreshes the menu so the block item shows the unblock wording for an already blocked
        // user.
        if (!bCurrentUserBeingViewed && hasViewedUserBeenBlocked) {
            invalidateOptionsMenu();
        }
        setTitle(profile.Username);

        mViewPager = findViewById(R.id.viewPageAndroid);
        adapterView = new AndroidImageAdapter(this, profile.imagesArray);
        mViewPager.setAdapter(adapterView);
        // Only page selection matters: all dots are reset and the dot for the new page is
        // highlighted.
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float v, int i1){}
                    @Override
                    public void onPageSelected(int position){
                        resetDots();
                        selectDot(position);
                    }
                    @Override
                    public void onPageScrollStateChanged(int state){
                    }
                });

        initSliderDots();
        doUpdateBookmarkText();

        // Like and pass badges are set only when one was recorded; otherwise both keep their
        // layout visibility.
        if (profile.hasViewedUserBeenDisiked || profile.hasViewedUserBeenLiked){
            doUpdateLikeButtonsColours(profile.hasViewedUserBeenLiked);
        }

        // Button visibility here is derived from bCurrentUserBeingViewed and profile, not from the
        // argument.
        toggleImageManipulation(false);
    }
}

/**
 * Loads the viewed user's layout, values, interactions, images and insight questions in one call
 * and builds the screen from the reply.
 */
private class DetailViewControllerReloadDispatcher extends ListDispatcher{

    DetailViewControllerReloadDispatcher(Context context){
        super(context);
    }

    @Override
    protected String getURL(){
        // The query carries the viewed id, the signed-in id and question type "1".
        return "https://webservice.example/wscalls.php" + "?call=GetUserLayoutValuesWithMedia&user_id=" + viewedUserId +
                "&current_user_id=" + currentUserId +
                "&question_type=" + "1";
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(JSONObject json) {
        // The loading dialog is closed before parsing, so it also closes when parsing fails.
        safeCloseDialog();
        try {
            // "interactions" and "user_details" wrap their single record under key "0".
            userImages = json.getJSONObject("images");
            userInteractions = json.getJSONObject("interactions").getJSONObject("0");
            layoutSections = json.getJSONObject("layout_headings");
            layoutHeadings = json.getJSONObject("layout_labels");
            userValues  = json.getJSONObject("user_details").getJSONObject("0");
            insightsSections = json.getJSONObject("layout_questions");

            // Runs first because the insights adapter below needs
            // profile.canViewedUserMediaBeAccessedByCurrentUser.
            configureView();
            expandableStickyList = findViewById(R.id.tableView);
            // The last argument is true for one's own profile, the mode in which rows can be
            // edited.
            detailsAdapter = new ListAdapterDetails(true, theContext, layoutSections, layoutHeadings, userValues, currentUserId.equals(viewedUserId));
            expandableStickyList.setAdapter(detailsAdapter);
            expandableStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject dataRow = detailsAdapter.getDataRow(position);
                    didSelectRowAtIndexPath(dataRow, position, expandableStickyList);
                }
            });
            expandableStickyListInsights = findViewById(R.id.tableViewInsights);
            detailsAdapterInsights = new ListAdapterInsights(true, theContext, insightsSections, currentUserId.equals(viewedUserId), profile.canViewedUserMediaBeAccessedByCurrentUser);
            expandableStickyListInsights.setAdapter(detailsAdapterInsights);
            expandableStickyListInsights.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject dataRow = detailsAdapterInsights.getDataRow(position);
                    didSelectRowAtIndexPath(dataRow, position, expandableStickyListInsights);
                }
            });
            // The completeness check runs only for the owner and after both adapters exist, since
            // it reads insight counts from detailsAdapterInsights.
            if (bCurrentUserBeingViewed) {
                checkIfIncompleteProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Dispatcher for JSON return from wsCall
 */
public static class ToggleLikeDispatcher extends JSONDispatcher {
    private String mCurrentID;
    private String mViewedID;
    private ViewedUserUpdater mParent;
    private boolean clickedLike;

    /**
     * Constructor
     */
    ToggleLikeDispatcher(Context context, boolean doLike, String currentID, String viewedID, ViewedUserUpdater parentActivity, boolean parentIsSwipe)
    {
        // The dispatcher is built with an empty progress message and messages suppressed; the
        // toast below is the only feedback and is skipped for swipe callers.
        super(context, "", parentIsSwipe);
        clickedLike = doLike;
        mCurrentID = currentID;
        mViewedID = viewedID;
        mParent = parentActivity;
        mSupressMessages = true;
        if (parentIsSwipe == false) {
            Toast.makeText(theContext, context.getString(doLike ? R.string.MSG_LIKE_ON: R.string.MSG_LIKE_OFF), Toast.LENGTH_SHORT).show(); // action of toast display
        }
    }

    /**
     * Return URL to be accessed
     */
    @Override
    protected String getURL() {
        // row_type is "1" for like and "0" for pass.
        return "https://webservice.example/wscalls.php" + "?call=" + "UpdateLikeNI&user_id=" + mCurrentID + "&target_id=" + mViewedID + "&row_type=" + (clickedLike ? "1" : "0");
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(String json) {
        if (!mSupressMessages) {
            safeCloseDialog();
        }
        try {
            // The server signals success with "0"; any other reply, or an exception on null,
            // leaves the screen unchanged.
            if  (json.equals("0"))
            {
                mParent.callbackToggleLike(clickedLike);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Dispatcher for JSON return from wsCall
 */
public static class ToggleBookmarkDispatcher extends JSONDispatcher{
    protected boolean mDoAddtoBookmark;
    private String mCurrentID;
    private String mViewedID;
    protected ViewedUserUpdater pParent;
    /**
     * true calls SetFavourite with an explicit set_as value; false calls ToggleFavourite, which
     * flips the server's state.
     */
    private boolean mDoSet;

    /**
     * Constructor
     */
    ToggleBookmarkDispatcher(Context context, boolean doAddtoBookmark, String currentID, String viewedID, ViewedUserUpdater pParentActivity, boolean doSet){
        super(context, "", false);
        mSupressMessages = true;
        mDoAddtoBookmark = doAddtoBookmark;
        mCurrentID = currentID;
        mViewedID = viewedID;
        pParent = pParentActivity;
        mDoSet = doSet;
        // The toast appears as soon as the dispatcher is built, before the server answers.
        Toast.makeText(theContext, context.getString(mDoAddtoBookmark ? R.string.MSG_BM_ON: R.string.MSG_BM_OFF), Toast.LENGTH_SHORT).show(); // action of toast display
    }

    /**
     * Return URL to be accessed
     */
    @Override
    protected String getURL(){
        String theURL =
                "https://webservice.example/wscalls.php" + "?call=" +  ( mDoSet ? "SetFavourite" : "ToggleFavourite") +
                        "&user_id=" + mCurrentID +
                        "&favourite_id=" + mViewedID;

        if (mDoSet) {
            theURL = theURL + "&set_as=" + (mDoAddtoBookmark ? "1" : "0");
        }
        return theURL;
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(String json) {
        if (!mSupressMessages) {
            safeCloseDialog();
        }
        try {
            if  (json.equals("0"))
            {
                // The callback gets the requested state and updates the bookmark badge to match.
                pParent.callbackAddToFavourites(mDoAddtoBookmark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

public static class ToggleBlockDispatcher extends JSONDispatcher{
    protected boolean mDoAddtoBlock;
    private String mCurrentID;
    private String mViewedID;
    protected ViewedUserUpdater pParent;

    /**
     * Constructor
     */
    ToggleBlockDispatcher(Context context, boolean doAddtoBlock, String currentID, String viewedID, ViewedUserUpdater pParentActivity){
        super(context, "", false);

        // Blocking shows a progress message, unlike the like and bookmark dispatchers.
        setProgressMessage(context.getString(doAddtoBlock ? R.string.MSG_BLK_ON : R.string.MSG_BLK_OFF));
        mDoAddtoBlock = doAddtoBlock;
        mCurrentID = currentID;
        mViewedID = viewedID;
        pParent = pParentActivity;
    }

    /**
     * Return URL to be accessed
     */
    @Override
    protected String getURL(){
        String theURL =
                "https://webservice.example/wscalls.php" + "?call=" + "ToggleBlock" +
                        "&user_id=" + mCurrentID +
                        "&blocked_id=" + mViewedID;

        return theURL;
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(String json) {
        if (!mSupressMessages) {
            safeCloseDialog();
        }
        try {
            if  (json.equals("0"))
            {
                // callbackToggleBlock flips its own flag and does not read this argument.
                pParent.callbackToggleBlock(!mDoAddtoBlock);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Asks the server to rotate one image; on success the pager adapter is told to redraw.
 */
private class RotateImageDispatcher extends JSONDispatcher{
    private String theImageid;
    private String theDirection;

    RotateImageDispatcher(Context context, String imageid, String direction){
        super(context, context.getString(R.string.DEL_IMG_PROC_DEL), false);
        theContext = context;
        theImageid = imageid;
        theDirection = direction;
    }

    /**
     * Return URL to be accessed
     */
    @Override
    protected String getURL(){
        return "https://webservice.example/wscalls.php" + "?call=" + "RotateUserImage" +
                "&user_id=" + currentUserId +
                "&image_id=" + theImageid +
                "&direction=" + theDirection;
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(String json) {
        if (!mSupressMessages) {
            safeCloseDialog();
        }
        try {
            if (json.equals("0")) {
                if (adapterView != null) {
                    adapterView.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Removes the image on the current page from the server, then from the profile, pager and dots.
 */
private class ImageDeleteDispatcher extends JSONDispatcher{
    private String theImageid;

    ImageDeleteDispatcher(Context context, String imageid){
        super(context, context.getString(R.string.DEL_IMG_PROC_DEL), false);
        theContext = context;
        theImageid = imageid;
    }

    /**
     * Return URL to be accessed
     */
    @Override
    protected String getURL(){
        return "https://webservice.example/wscalls.php" + "?call=" + "RemoveUserImage" +
                "&user_id=" + currentUserId +
                "&image_id=" + theImageid;
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(String json) {
        if (!mSupressMessages) {
            safeCloseDialog();
        }
        try {
            if  (json.equals("0"))
            {
                // Removal uses the current page index, so the page must not change between the
                // confirm dialog and this reply.
                profile.RemoveImage(mViewPager.getCurrentItem());
                // When photos were already short or now drop below MIN_IMAGES, progress is lowered
                // and the profile is marked incomplete again; the menu is refreshed only when the
                // overall flag changes.
                if (bIncompleteProfile_Pics == true || profile.getImagesCount() < MIN_IMAGES) {
                    updateProgressBarPostImagesChange(-1);
                    bIncompleteProfile_Pics = true;
                    if (!bUserProfileIncomplete) {
                        bUserProfileIncomplete = true;
                        invalidateOptionsMenu();
                    }
                }
                // -1 removes one dot when dots and images differ and moves the pager back one
                // page, clamped to the valid range.
                assignNextImage(-1);
                setImagesCount();

                // Delete and rotate hide again when only the default image is left.
                toggleImageManipulation(!profile.hasOnlyDefaultImage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

private class RemMediaDispatcher extends JSONDispatcher{
    private String theMediaId;
    private String theQuestionId;

    RemMediaDispatcher(Context context, String mediaId, String questionId){
        super(context, context.getString(R.string.DEL_VID_PROC_DEL), false);
        theContext = context;
        theMediaId = mediaId;
        theQuestionId = questionId;
    }

    /**
     * Return URL to be accessed
     */
    @Override
    protected String getURL(){
        return "https://webservice.example/wscalls.php" + "?call=" + "RemoveUserMedia" +
        "&user_id=" + currentUserId +
        "&q_id=" + theQuestionId +
        "&media_id=" + theMediaId;
    }

    /**
     * Handle the server response
     * */
    @Override
    protected void onPostExecute(String json) {
        if (!mSupressMessages) {
            safeCloseDialog();
        }
        try {
            // Only a "0" reply with a selected row clears the row's media view and cached media
            // fields and rechecks the insight totals.
            if  (json.equals("0") && lastSelectedRow != -1)
            {
                updateViewMedia(lastSelectedRow, "", expandableStickyListInsights, detailsAdapterInsights);
                detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_URL, "");
                detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_ID, "");
                detailsAdapterInsights.updateDataRowCache(lastSelectedRow, DB.DB_TBL_INSIGHTS_MEDIA_TYPE, "");
                doCheckInsightsComplete(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Resizes a picked or captured photo, posts it as a multipart JPEG and adds the returned image to
 * the profile on the UI thread.
 */
private class ImageUploadDispatcher extends AsyncTask<String, Void, String> {
    protected ProgressDialog pDialog;
    private Context theContext;
    private Uri theImageLocation;

    ImageUploadDispatcher(Context c, Uri imageLocation) {
        theContext = c;
        theImageLocation = imageLocation;
    }

    /**
     * Before starting background thread
     * Show Progress Bar Dialog
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(theContext, R.style.GenericAlertDialogStyle);
        pDialog.setMessage(theContext.getString(R.string.MSG_BOX_PROC_UPL));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();
    }

    /**
     * Two decode passes: the first reads only the dimensions, then a target size within 612 by 816
     * is chosen keeping the aspect ratio, the image is decoded with a sample size, and it is drawn
     * scaled into a new bitmap of exactly the target size.
     */
    private Bitmap compressImage(Uri uri) {
        Bitmap scaledBitmap = null;
        Bitmap image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            image = BitmapFactory.decodeStream(is, null, options);
            is.close();

        }catch(Exception e){
            e.printStackTrace();
        }

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        // 0.75 equals 612/816. Examples: 1000x2000 has ratio 0.5, so it scales to height 816 and
        // width 408; 4000x3000 has ratio 1.33, so it becomes 612x459; 3000x4000 has ratio exactly
        // 0.75 and becomes 612x816.
        float imgRatio = (float) actualWidth / actualHeight;
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < 0.75f) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int)(imgRatio * actualWidth);
                actualHeight = (int)maxHeight;
            } else if (imgRatio > 0.75f) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int)maxWidth;
            } else {
                actualHeight = (int)maxHeight;
                actualWidth = (int)maxWidth;

            }
        }
        // The sample size is chosen from the original dimensions, which are still in options from
        // the first pass.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];
        try{
            InputStream is = getContentResolver().openInputStream(uri);
            image = BitmapFactory.decodeStream(is, null, options);
            // The output bitmap has the exact target size; the decoded image is drawn into it
            // below.
            scaledBitmap = Bitmap.createBitmap(actualWidth,actualHeight,Bitmap.Config.ARGB_8888);

            is.close();

        } catch(Exception e){
            e.printStackTrace();
        }

        // After a full decode outWidth and outHeight hold the sampled bitmap's size, so these
        // ratios stretch it onto the target. Example: 4000x3000 sampled by 7 decodes to about
        // 572x429 and is scaled to 612x459.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float)options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        // Scaling about the centre, with the image drawn centred, makes the scaled image fill the
        // canvas exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(image, middleX - (image.getWidth() / 2), middleY - (image.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int oldHeight = options.outHeight;
        // Picks a power-free decode factor. Example for 4000x3000 into 612x459: round(3000/459)=7
        // and round(4000/612)=7 give 7; 12,000,000/49 is about 244,898 pixels, under the cap of
        // 561,816, so 7 is kept.
        final int oldWidth = options.outWidth;
        int inSampleSize = 1;

        if (oldHeight > reqHeight || oldWidth > reqWidth) {
            final int halfHeight = Math.round( (float)oldHeight / reqHeight);
            final int halfWidth = Math.round((float) oldWidth / reqWidth);

            // The smaller of the two rounded ratios is used, so neither side goes far below its
            // target.
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        final float totalPixels = oldWidth * oldHeight;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // The factor grows until the sampled pixel count is at most twice the target pixel count.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Return upload URL
     * */
    protected String getURL(){
        return "https://webservice.example/wscalls.php" + "?call=" + "PostImage" +
                "&user_id=" + currentUserId;
    }

    @Override
    protected String doInBackground(String... params) {
        // Returns the concatenated server reply, or an empty string when the upload or the
        // response read fails.
        String myString = "";
        try {
            HttpURLConnection conn = null;
            DataOutputStream dos = null;

            String lineEnd = "\r\n";
            String twoHyphens = "--";

            // The same boundary is used in the Content-Type header and in the opening and closing
            // delimiters written below.
            String boundary =  "0xKhTmLbOuNdArY";

            try {
                Bitmap bMap = compressImage(theImageLocation);
                URL uploadURL = new URL(getURL());
                conn = (HttpURLConnection) uploadURL.openConnection();
                conn.setUseCaches(false);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Connection", "keep-Alive");
                conn.setRequestProperty("ENCType", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                dos = new DataOutputStream(conn.getOutputStream());

                // Body layout: "--boundary", one part header naming the file, a blank line, the
                // JPEG bytes at quality 85, a line end, then "--boundary--".
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"_varName\"; filename=\"sample.jpeg\"" + lineEnd);
                dos.writeBytes(lineEnd);

                bMap.compress(Bitmap.CompressFormat.JPEG, 85, dos);

                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Reading the response code completes the request; the message is read and
                // discarded.
                conn.getResponseCode();
                conn.getResponseMessage().toString();
            try {

                DataInputStream inStream = new DataInputStream(conn.getInputStream());

                String str;

                myString = "";
                // readLine drops line terminators, so a multi-line reply is joined into one
                // string.
                while ((str = inStream.readLine()) != null) {
                    Log.e("Info", "SOF Server Response" + str);
                    myString = myString + str;
                }

                inStream.close();

        } catch (IOException ioex) {
            Log.e("Error", "SOF error: " + ioex.getMessage(), ioex);
        }

                dos.flush();
                dos.close();
                conn.disconnect();
            } catch (Exception ex) {
                final Exception e = ex;
                // The stack trace is printed from the UI thread; no message is shown to the user.
                runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            e.printStackTrace();
                        }
                    });
            }
        } catch (Exception ex) {
        }
        return myString;
    }

    /**
     * Upon completion, hide the progress dialog and add the uploaded image
     **/
    @Override
    protected void onPostExecute(String returnMsg) {

        // dismiss the dialog
        if (this.pDialog != null && this.pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
        }

        try {
            // A successful reply is "imageid|imagepath"; a reply without a pipe is shown as the
            // error text, or a generic service error when empty.
            if (returnMsg.indexOf("|") < 0){
                Log.println(Log.ERROR, "UploadImage", "Invalid Image upload return value" + returnMsg);
                WebUtils.showMessage(getString(R.string.OOPS_TITLE), returnMsg.isEmpty() ? getString(R.string.ERR_SERVICE) : returnMsg, DetailViewController.this);
            }
            else {
                String[] vals = returnMsg.split("\\|");
                String imageid = vals[0];
                String imagepath = vals[1];
                // The new image goes right after the current page, and assignNextImage(1) then
                // moves the pager onto it.
                profile.AddImage(imageid, imagepath,  mViewPager.getCurrentItem() + 1);
                // Progress is raised only while photos are still short.
                if (bIncompleteProfile_Pics) {
                    updateProgressBarPostImagesChange(1);
                }
                assignNextImage(1);
                setImagesCount();
                toggleImageManipulation(!profile.hasOnlyDefaultImage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
//endregion

//region Responders
private void didSelectRowAtIndexPath(JSONObject dataRow, int position, StickyListHeadersListView expandableStickyList)
{
    // Only the owner can edit; taps from other viewers are ignored and lastSelectedRow is not
    // changed.
    if (bCurrentUserBeingViewed) {
        lastSelectedRow = position;
        // The tapped list is identified by reference to decide between the details and insights
        // flows.
        if (expandableStickyList == this.expandableStickyList) {
            try {
                String readOnly = dataRow.getString("is_read_only");
                String colType = dataRow.getString("column_type");
                String hasSource = dataRow.getString("has_source");

                // Read-only rows do nothing; "Setting" rows open the settings screen,
                // "showLocation" rows the location picker, and rows with a picklist source the
                // value editor; any other row does nothing.
                if (!readOnly.equals("1")) {
                    if (colType.equals("Setting")) {
                        showEditOrSetting(dataRow, false);
                    } else if (colType.equals("showLocation")) {
                        showLocation(dataRow);
                    } else if (hasSource.equals("1")) {
                        showEditOrSetting(dataRow, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (expandableStickyList == this.expandableStickyListInsights) {
            // Insight rows open the action sheet; its choice comes back through
            // onAddInsightEditItemClick.
            showTextEditInsightsMediaSelector(dataRow);

        }
    }
}

/**
 * Both branches use SHOW_EDIT_VALUES, so their results update the details list the same way.
 */
private void showEditOrSetting(JSONObject theColSet, boolean edit)
{
    try {
        String theColHeader = theColSet.getString("filter_desc_name");
        String theColName = theColSet.getString("filter_col_name");
        // The current value is read from userValues under the row's column name and pre-selected
        // in the editor.
        String theColValue = userValues.getString(theColName);
        String theColType = theColSet.getString("filter_column_type");

        if (edit) {
            Intent intentMain = new Intent(this, EditValuesTableViewController.class);
            intentMain.putExtra("title", theColHeader);
            intentMain.putExtra("currentUserId", currentUserId);
            intentMain.putExtra("viewedUserId", viewedUserId);
            intentMain.putExtra("targetProperty", theColName);
            intentMain.putExtra("selectedPicklistValues", theColValue);
            // "Multi" columns allow several picklist values; any other type allows one.
            intentMain.putExtra("multiSelect", theColType.equals("Multi") ? "1" : "0");
            intentMain.putExtra("applyingFilters", "0");
            intentMain.putExtra("specialMode", "1");

            startActivityForResult(intentMain, SHOW_EDIT_VALUES);
        } else {
            Intent intentMain = new Intent(this, RegisterViewController.class);
            intentMain.putExtra("title", theColHeader);
            intentMain.putExtra("currentUserId", currentUserId);
            intentMain.putExtra("isSettingsMode", "1");
            intentMain.putExtra("isPasswordResetMode", "0");
            intentMain.putExtra("targetProperty", theColName);

            startActivityForResult(intentMain, SHOW_EDIT_VALUES);
        }
    }
    catch (Exception e) {
        e.printStackTrace();
    }
}
//endregion

//region Actions

private void updateView(int index, String title, String value, StickyListHeadersListView expandableStickyList, ListAdapterSLV adapter, boolean replace){
    // The sticky list's first child is the inner list; subtracting the first visible position maps
    // the data index to an on-screen row. When the row is scrolled off, view is null and neither
    // the label nor the cache is updated.
    View view = ((ViewGroup)expandableStickyList.getChildAt(0))
            .getChildAt(index - expandableStickyList.getFirstVisiblePosition());
    if (view != null) {
        TextView lblText = view.findViewById(R.id.text);
        if (replace) {
            // Keeps the label before the first colon and puts the new value on its own line with
            // the label in bold. Example: "Height: 170" with value "180" becomes "Height:\n180",
            // with "Height" bold.
            String title_orig = lblText.getText().toString();
            String[] parts = title_orig.split(":");
            String newtext = parts[0] + ":" + "\n" + value;
            Spannable textSpan = new android.text.SpannableStringBuilder(newtext);
            int boldstart = 0;
            int boldend = newtext.indexOf(":");
            textSpan.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), boldstart, boldend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            lblText.setText(textSpan);
        } else {
            lblText.setText(value);
        }
        adapter.updateDataRowCache(index, title, value);
    }
}

/**
 * Maps the data index to the on-screen row in the same way as updateView and lets the adapter
 * redraw the label, thumbnail and row for the new media URL; an empty URL shows no media.
 */
private void updateViewMedia(int index, String value, StickyListHeadersListView expandableStickyList, ListAdapterInsights adapter){
    View view = ((ViewGroup)expandableStickyList.getChildAt(0))
            .getChildAt(index - expandableStickyList.getFirstVisiblePosition());
    TextView lblText = view.findViewById(R.id.text);
    ImageView imgThumb = view.findViewById(R.id.questionVid);
    adapter.updateMediaView(index, lblText, imgThumb, value, view);
}

private void doCheckInsightsComplete(boolean bShowMessage)
{
    // counts[0] is answered text insights and counts[1] is media insights. Text counts at most
    // MIN_TEXT_INSIGHTS. Example: 5 text and 0 video give total 2, which is short; 1 text and 2
    // video give total 3 with a video, which is complete.
    int[] counts = detailsAdapterInsights.getAnsweredCount();
    int txtIns = counts[0] > MIN_TEXT_INSIGHTS ? MIN_TEXT_INSIGHTS : counts[0];
    int vidIns = counts[1];

    int tInsights = txtIns + vidIns;

    if (tInsights >= MIN_INSIGHTS && vidIns >= MIN_VID_INSIGHTS) {
        if (bUserProfileIncomplete) {
            // Full progress is set only while setup is active; a complete profile outside setup
            // shows no bar.
            setProgressBar(100);
            bIncompleteProfile_Insights = false;
        }
    }
    else {
        bIncompleteProfile_Insights = true;
        if (!bUserProfileIncomplete) {
            bUserProfileIncomplete = true;
            invalidateOptionsMenu();
        }
        // Insight progress starts from two full thirds. Example: a total of 2 gives 66.67 +
        // (2/3)*33.33, about 88.89, rounded to 89.
        setProgressBar(Math.round(TWO_THIRDS + (tInsights / FLOAT_MIN_INSIGHTS) * ONE_THIRD));

        // Switches to the insights panel so the missing answers are visible.
        selectedSegmentIndex = 2;
        showPanels();
        if (bShowMessage) {
            String theTitle = getString(R.string.PROFILE_COMPLETION_TITLE1);
            String theMsg = getString(R.string.PROFILE_COMPLETION_MSG1) + " " +
                    (MIN_INSIGHTS - tInsights) + " " +
                    getString(R.string.PROFILE_COMPLETION_MSG2) + " ";
            String theMsgVid = "";
            if (vidIns < MIN_VID_INSIGHTS) {
                theMsgVid = getString(R.string.PROFILE_COMPLETION_MSG3);
                // txtIns is capped at 2, so this holds only when two text answers are counted; the
                // video message then gets the alternative wording.
                if (((MIN_INSIGHTS - txtIns)) <= 1) {
                    String REP_VAL = getString(R.string.PROFILE_COMPLETION_MSG3REP);
                    theMsgVid = theMsgVid.replace(REP_VAL, getString(R.string.PROFILE_COMPLETION_MSG4));
                }
            }

            theMsg = theMsg + theMsgVid;

            // Female profiles get an extra note about video insights.
            if (profile.isFemale()) {
                theMsg = theMsg + "\n\n" + getString(R.string.INS_VID_LADIES);
            }

            WebUtils.showMessage(theTitle, theMsg, this);
        }
    }
}

/**
 * Adds up the three thirds of progress (photos, details, insights), sets the section flags and
 * shows one combined prompt when anything is missing.
 */
private void checkIfIncompleteProfile()
    {
        String restoredMsg = null;
        // The restored-account notice is prepended once, then cleared.
        if (userWasRestoredIncomplete){
            userWasRestoredIncomplete = false;
            restoredMsg = getString(R.string.ACC_RESTORED_MSG1) + " " + getString(R.string.app_name) + " " + getString(R.string.MSG_RESTORED2) + "\n\n";
        }
        float pop_val = MIN_PROGRESS;
        int imagesCount = profile.getImagesCount();

        String theMsgPix = null;
        if (imagesCount < MIN_IMAGES) {
            bIncompleteProfile_Pics = true;
            // Photo share is the fraction of MIN_IMAGES present. Example: 2 images give
            // (2/3)*33.33, about 22.22; only the default image gives 0.
            pop_val = profile.hasOnlyDefaultImage() ? MIN_PROGRESS : ((imagesCount / (FLOAT_MIN_IMAGES)) * ONE_THIRD);
            theMsgPix = getString(R.string.MISSING_PHOTOS_MSG4) + " " +
                    MIN_IMAGES + " " +
                    getString(R.string.MISSING_PHOTOS_MSG5) + " " +
                    MAX_IMAGES + " " +
                    getString(R.string.MISSING_PHOTOS_MSG6);
        } else {
            // With enough photos the full photo third is counted, though bIncompleteProfile_Pics
            // is not cleared here.
            pop_val = ONE_THIRD;
        }

        String theMessage = null;
        // Details count as incomplete when the text "null" appears anywhere in the serialized
        // values, e.g. a JSON null.
        if (userValues.toString().indexOf("null") >= 0) {
            bIncompleteProfile_Details = true;
            nInvalidDetailsCount = 0;
            if (!bBlankDetailsCheckedOnce) {
                // Headings are keyed "0" to "n-1". Each column whose value reads "null" is counted
                // and appended to the three pipe-joined lists; an empty column type defaults to
                // "S".
                for (int i = 0; i < layoutHeadings.length(); i++) {
                    try {
                        JSONObject dataRow = layoutHeadings.getJSONObject(String.valueOf(i));

                        String filter_desc_name = dataRow.getString("filter_desc_name");
                        String filter_col_name = dataRow.getString("filter_col_name");
                        String filter_value = userValues.getString(filter_col_name);
                        if (filter_value.equals("null")) {
                            nInvalidDetailsCount = nInvalidDetailsCount + 1;
                            // The first entry gets no leading pipe, so "a" then "b" gives "a|b".
                            sInavlidDetailsList_Ids = sInavlidDetailsList_Ids + (sInavlidDetailsList_Ids.isEmpty() ? "" : "|") + filter_col_name;
                            sInavlidDetailsList_Titles = sInavlidDetailsList_Titles + (sInavlidDetailsList_Titles.isEmpty() ? "" : "|") + filter_desc_name;
                            String theColType = dataRow.getString("filter_column_type");
                            theColType = theColType.isEmpty() ? "S" : theColType;
                            sInavlidDetailsList_ColType = sInavlidDetailsList_ColType + (sInavlidDetailsList_ColType.isEmpty() ? "" : "|") + theColType;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                bBlankDetailsCheckedOnce = true;
            }
            // Details share is the filled fraction of headings. Example: 10 headings with 4 blank
            // give (6/10)*33.33, about 20.
            pop_val = pop_val + ((((float)layoutHeadings.length() - (float)nInvalidDetailsCount) / layoutHeadings.length()) * ONE_THIRD);

            theMessage = (theMsgPix != null ? (" " + getString(R.string.INC_PROF_MSG1)) : (" " + getString(R.string.INC_PROF_MSG2))) + getString(R.string.INC_PROF_MSG3);
        } else {
            bIncompleteProfile_Details = false;
            pop_val = pop_val + ONE_THIRD;
        }

        // Same capped count as doCheckInsightsComplete; a short section adds its fraction of the
        // last third.
        int[] counts = detailsAdapterInsights.getAnsweredCount();
        int txtIns = counts[0] > MIN_TEXT_INSIGHTS ? MIN_TEXT_INSIGHTS : counts[0];
        int vidIns = counts[1];

        int tInsights = txtIns + vidIns;

        if (tInsights >= MIN_INSIGHTS && vidIns >= MIN_VID_INSIGHTS) {
            pop_val = pop_val + ONE_THIRD;
        } else {
            bIncompleteProfile_Insights = true;
            pop_val = pop_val + ((tInsights / FLOAT_MIN_INSIGHTS) * ONE_THIRD);
        }

        // Refreshes the menu so the setup button title matches the flags computed above.
        if ((bIncompleteProfile_Pics && !bIncompleteProfile_Details) || bIncompleteProfile_Insights) {
            invalidateOptionsMenu();
        }
        bUserProfileIncomplete = (bIncompleteProfile_Pics || bIncompleteProfile_Details || bIncompleteProfile_Insights);

        if (bUserProfileIncomplete) {
            setProgressBar(Math.round(pop_val));

            // Greets by name, adds the restored notice, then either the insights-only guidance
            // (photos and details done) or the photo and details guidance with the closing text.
            theMessage =
                    getString(R.string.INC_PROF_HI)
                            + ((profile != null) ? " " + profile.Username : "")
                            + "! "
                            + (restoredMsg == null ? "" : restoredMsg)
                            + (((!bIncompleteProfile_Pics && !bIncompleteProfile_Details && bIncompleteProfile_Insights) ?
                            getString(R.string.INC_PROF_MSG4) + " " +
                                    (MIN_INSIGHTS - tInsights) + " " +
                                    getString(R.string.PROFILE_COMPLETION_MSG2) + " " +
                                    (vidIns < MIN_VID_INSIGHTS ? (MIN_INSIGHTS - txtIns) > 1 ? getString(R.string.PROFILE_COMPLETION_MSG3) :
                                            getString(R.string.PROFILE_COMPLETION_MSG3).replace(getString(R.string.PROFILE_COMPLETION_MSG3REP), getString(R.string.PROFILE_COMPLETION_MSG4)) : "") +
                                    (profile.isFemale() ? "\n\n" + getString(R.string.INS_VID_LADIES) : "")
                            : ((theMsgPix == null ? "" : theMsgPix))
                                + (theMessage == null ? "" : theMessage)
                                + " " + getString(R.string.INC_PROF_MSG5) + " "
                                + (theMsgPix != null ? getString(R.string.INC_PROF_MSG6) : "!")));

            // When only insights are missing, the insights panel is opened under the prompt.
            if (!bIncompleteProfile_Pics && !bIncompleteProfile_Details && bIncompleteProfile_Insights) {
                selectedSegmentIndex = 2;
                showPanels();
            }

            WebUtils.showMessage(getString(R.string.PROFILE_COMPLETION_TITLE1), theMessage, this);
        }
    }

/**
 * Setup "next" checks the sections in order: photos first, then blank details through the
 * first-time editor, then insights; only when all pass does it go to the home screen.
 */
private void doIncompleteProfileNextClicked()
{
    if (profile.getImagesCount() < MIN_IMAGES) {
        WebUtils.showMessage(getString(R.string.MISSING_PHOTOS_TITLE),
                getString(R.string.MISSING_PHOTOS_MSG1) + " " +
                MIN_IMAGES + " " +
                getString(R.string.MISSING_PHOTOS_MSG2) + " " +
                MAX_IMAGES + " " +
                getString(R.string.MISSING_PHOTOS_MSG3), this);
    }
    else {
        bIncompleteProfile_Pics = false;

        // The editor gets the pipe-joined ids, titles and column types of all blank fields at
        // once; its result arrives as SHOW_INIT_VALUES.
        if (nInvalidDetailsCount > 0) {
            Intent intentMain = new Intent(this, EditValuesTableViewController.class);
            intentMain.putExtra("title", sInavlidDetailsList_Titles);
            intentMain.putExtra("currentUserId", currentUserId);
            intentMain.putExtra("viewedUserId", viewedUserId);
            intentMain.putExtra("targetProperty", sInavlidDetailsList_Ids);
            intentMain.putExtra("selectedPicklistValues", "");
            intentMain.putExtra("multiSelect", sInavlidDetailsList_ColType);
            intentMain.putExtra("applyingFilters", "0");
            intentMain.putExtra("specialMode", "0");
            intentMain.putExtra("initMode", "1");

            startActivityForResult(intentMain, SHOW_INIT_VALUES);
        }
        else {
            boolean bNoVids = false;
            if (bIncompleteProfile_Insights) {
                int[] counts = detailsAdapterInsights.getAnsweredCount();
                int txtIns = counts[0] > MIN_TEXT_INSIGHTS ? MIN_TEXT_INSIGHTS : counts[0];
                int vidIns = counts[1];

                int tInsights = txtIns + vidIns;

                if (tInsights < MIN_INSIGHTS || vidIns < MIN_VID_INSIGHTS) {
                    bNoVids = vidIns < MIN_VID_INSIGHTS;
                    // From the photos tab the first press opens the insights panel; from any other
                    // tab it shows what is still missing and stays here.
                    if (selectedSegmentIndex == 0) {
                        selectedSegmentIndex = 2;
                        showPanels();
                    } else {
                        WebUtils.showMessage(getString(R.string.MISSING_INSIGHTS_TITLE),
                                getString(R.string.MISSING_INSIGHTS_MSG1) + " " +
                                        (MIN_INSIGHTS - tInsights) + " " +
                                        getString(R.string.MISSING_INSIGHTS_MSG2) + " " +
                                        (bNoVids ? (MIN_INSIGHTS - txtIns) > 1 ? getString(R.string.PROFILE_COMPLETION_MSG3) :
                                                getString(R.string.PROFILE_COMPLETION_MSG3).replace(getString(R.string.PROFILE_COMPLETION_MSG3REP), getString(R.string.PROFILE_COMPLETION_MSG4)) : "") +
                                        (profile.isFemale() ? "\n\n" + getString(R.string.INS_VID_LADIES) : ""), this);
                    }
                    return;
                } else {
                    bIncompleteProfile_Insights = false;
                }
            }
            // Clears the overall flag before leaving, then opens the home screen.
            bUserProfileIncomplete = false;
            LoginViewController.showHome(this, currentUserId, false);
        }
    }
}

/**
 * The first call finds the bar, shows it, sets the maximum to 100 and hides the tabs; at 100 it is
 * tinted green, and below 100 an existing tint is removed.
 */
private void setProgressBar(int percent){
    if (progressBar == null) {
        progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        toggleTabs(true);
    }
    progressBar.setProgress(percent);
    if (percent == 100) {
        progressGreen = true;
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.background_neon_green), android.graphics.PorterDuff.Mode.SRC_IN);
    }
    else if (progressGreen) {
        progressGreen =false;
        progressBar.getProgressDrawable().clearColorFilter();
    }
}

private void closeProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

/**
 * Sends the row's question id and media id; the row is cleared only when the server confirms.
 */
private void remMedia(JSONObject dataRow) {
    try {
        String theQuestionId = dataRow.getString(DB.DB_TBL_INSIGHTS_QUESTION_ID);
        String theMediaId = dataRow.getString(DB.DB_TBL_INSIGHTS_MEDIA_ID);
        new RemMediaDispatcher(this, theMediaId, theQuestionId).execute();
    }
    catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Adds one inactive dot with 8-pixel side margins to the slider row.
 */
private void addDot() {
    ImageView dot = new ImageView(this);
    dot.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.image_slide_dots_inactive));
    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParam.setMargins(8, 0, 8, 0);
    mSliderDots.addView(dot, layoutParam);
}

private void removeDot(int index) {
    mSliderDots.removeViewAt(index);
}

private void resetDots() {
    for (int i = 0; i < mSliderDots.getChildCount(); i++) {
        deselectDot(i);
    }
}

private void deselectDot(int index) {
    ((ImageView) mSliderDots.getChildAt(index)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.image_slide_dots_inactive));
}

/**
 * Ignores indexes past the last dot, e.g. when the pager holds more pages than dots.
 */
private void selectDot(int index) {
    if (index < mSliderDots.getChildCount()) {
        ((ImageView) mSliderDots.getChildAt(index)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.image_slide_dots_active));
    }
}

/**
 * One dot per pager page, with the first one highlighted.
 */
private void initSliderDots(){
    mSliderDots = findViewById(R.id.SliderDots);
    int count = adapterView.getCount();
    for (int i = 0; i < count; i++){
        addDot();
    }
    selectDot(0);
}

private void doUpdateBookmarkText(){
    toggleTitleForToggleTabButton(profile.hasBeenTaggedByCurrentUser);
}
/**
 * The badge's visibility is the bookmark state that doAddToFavourites and signalReturnParent read;
 * INVISIBLE keeps its space in the layout.
 */
private void toggleTitleForToggleTabButton(boolean bookmarked){
    mStatsblockBookmark.setVisibility(bookmarked ? View.VISIBLE : View.INVISIBLE);
}

private void updateContactButtonsvisibility(){
    // Contact buttons show only when viewing someone else who is not blocked.
    findViewById(R.id.viewContactButtons).setVisibility(!bCurrentUserBeingViewed && (!hasViewedUserBeenBlocked) ? View.VISIBLE : View.GONE);
    }

private void toggleImageManipulation(boolean value){
    updateContactButtonsvisibility();
    findViewById(R.id.viewImageButtons).setVisibility(bCurrentUserBeingViewed ? View.VISIBLE : View.GONE);
    btnAddImage.setVisibility(bCurrentUserBeingViewed ? View.VISIBLE : View.GONE);
    // Delete and rotate are hidden when viewing someone else or when only the default image
    // exists.
    boolean bNO = !bCurrentUserBeingViewed || profile.hasOnlyDefaultImage();
    btnDeleteImage.setVisibility(bNO ? View.GONE : View.VISIBLE);
    btnRotate.setVisibility(bNO ? View.GONE : View.VISIBLE);
}

/**
 * Direction is -1 after a delete and 1 after an add. A dot is removed or added when dots and
 * images differ, then the pager moves one page and is clamped. Example: deleting at page 0 gives
 * -1, clamped to 0; adding at page 2 with 4 images gives page 3.
 */
private void assignNextImage(int direction){

    boolean hasOnlyDefaultImage = profile.hasOnlyDefaultImage();
    if (direction == -1) {
        if (mSliderDots.getChildCount() != profile.getImagesCount() &&
                !hasOnlyDefaultImage) {
            removeDot(0);
        }
    }
    else {
            if (mSliderDots.getChildCount() != profile.getImagesCount() &&
                    !hasOnlyDefaultImage) {
                addDot();
            }
    }

    int current = mViewPager.getCurrentItem();
    mViewPager.getAdapter().notifyDataSetChanged();
    current = current + direction;
    current = current < 0 ? 0 : current >= profile.getImagesCount() ? profile.getImagesCount() - 1 : current;
    mViewPager.setCurrentItem(current);
    selectDot(current);

    if (hasOnlyDefaultImage) {
        toggleImageManipulation(false);
    }
}

private void doAddImage(){
    // At exactly MAX_IMAGES the picker is not opened and the limit is shown instead.
    if (profile.getImagesCount() == MAX_IMAGES) {
        WebUtils.showMessage(getString(R.string.MSG_BOX_INFO), getString(R.string.ADD_IMG_MAX_MSG) + " " + MAX_IMAGES, this);
    }else {
        Intent intent = new Intent();
        // Opens a chooser for any image; the selected URI returns as PICK_IMAGE.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.ADD_IMG_SELECT)), PICK_IMAGE);
    }
}

/**
 * Resumes the action that started the permission chain once the camera is granted; audio-only
 * flows never pass through here.
 */
private void processPostCameraPermission(){
    if (CAM_REQUESTOR == CAM_REQUEST_SELFIE) {
        showSelfie();
    }
    else if  (CAM_REQUESTOR == CAM_REQUEST_REC) {
        if (CameraRecorderController.checkPermissionRecordAudio(getBaseContext())) {
            showVideoRecordEdit(detailsAdapterInsights.getDataRow(lastSelectedRow));
        } else {
            CameraRecorderController.requestPermissionRecordAudio(this);
        }
    }
}

/**
 * Hides the contact buttons and refreshes the block menu title; the argument is not read.
 */
private void updateViewForBlocked(boolean viewedUserBeingBlocked){
    updateContactButtonsvisibility();
    invalidateOptionsMenu();
}

/**
 * Flips the local block state. When the user was just blocked, the caller is notified if
 * subscribed and this screen closes at once; after unblocking the screen stays open.
 */
@Override
public void callbackToggleBlock(boolean newState) {
    hasViewedUserBeenBlocked = !hasViewedUserBeenBlocked;
    updateViewForBlocked(hasViewedUserBeenBlocked);

    if (hasViewedUserBeenBlocked) {

        if (Subscription.indexOf(SUBSCRIBE_BLOCK) >= 0) {
            parentRefreshBlock = true;
            parentRefresh = true;
        }
        signalReturnParent();
    }
}

/**
 * Shows or hides the bookmark badge and, when subscribed, flags the change for the caller.
 */
@Override
public void callbackAddToFavourites(boolean newState){
    toggleTitleForToggleTabButton(newState);
    if (Subscription.indexOf(SUBSCRIBE_BOOKMARK) >= 0) {
        parentRefreshBookmark = true;
        parentRefresh = true;
    }
}

/**
 * Deletes the image on the current page through the server.
 */
void doDeleteCurrentImage(){
    UserImage usrImage = profile.imagesArray.get(mViewPager.getCurrentItem());
    new ImageDeleteDispatcher(this, usrImage.ImageID).execute();
}

private void doRotate(){
    if (bCurrentUserBeingViewed) {
        DVCBottomSheetRotateFragment b = DVCBottomSheetRotateFragment.newInstance();
        b.show(this.getSupportFragmentManager(), "DVCBottomSheetRotateFragment");
    }
}

/**
 * The badges hold the current vote: a repeated like or pass is refused with a message, while
 * switching from one to the other is allowed.
 */
void doLikeToggle(boolean doLike){
    boolean likeIsChecked = mStatsblockLike.getVisibility() == View.VISIBLE;
    boolean passIsChecked = mStatsblockPass.getVisibility() == View.VISIBLE;
    if (likeIsChecked || passIsChecked){
        if (!doLike && passIsChecked){

            WebUtils.showMessage(getString(R.string.MSG_BOX_INFO), getString(R.string.MSG_ALREADY_PASSED), this);
            return;
        }
        if (doLike && likeIsChecked){

            WebUtils.showMessage(getString(R.string.MSG_BOX_INFO), getString(R.string.MSG_ALREADY_LIKED), this);
            return;
        }
    }
    // Swipe callers get the change handed back directly through callbackToggleLike with no request
    // sent from here.
    if (calledfromSwipe){
        callbackToggleLike(doLike);
    }
    else {

        new ToggleLikeDispatcher(this, doLike, currentUserId, viewedUserId, this, false).execute();
    }
}

void doAddToFavourites(){

    // Adds the bookmark when the badge is hidden and removes it otherwise, using the toggle call.
    new ToggleBookmarkDispatcher(this, mStatsblockBookmark.getVisibility() != View.VISIBLE, currentUserId, viewedUserId, this, false).execute();
}


/**
 * When opened from a message thread, closing returns to that thread instead of stacking a new one.
 */
private void doClickedMessageButton(){
    if (calledfromMessage) {
        setResult(RESULT_OK,null);
        this.finish();
    }
    else {
        doMessageUser(this, currentUserId, viewedUserId, profile.Username, userMainImage);
    }
}

/**
 * Opens the chat thread with the viewed user; the result returns under SHOW_MESSAGE.
 */
public static void doMessageUser(MazelMatchNavigator theContext, String currentID, String viewedID, String viewedName, String currentImage) {
    //Prepare to show the individual messaging thread view
    Intent theView = new Intent(theContext, BubbleMessageViewController.class);

    theView.putExtra("senderId", currentID);
    theView.putExtra("receiverId", viewedID);
    theView.putExtra("ConversationWith", viewedName);
    theView.putExtra("currentUserId", currentID);
    theView.putExtra("currentUserImage", currentImage);
    theView.putExtra("calledfromDetail","1");
    theContext.startActivityForResult(theView, SHOW_MESSAGE);
}

/**
 * Asks for confirmation; only the delete button sends the request.
 */
void doDeleteImage(){
    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
    alertDialog.setTitle(getString(R.string.WAIT_TITLE));
    alertDialog.setMessage(getString(R.string.DEL_IMG_MSG));
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BTN_CANCEL),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel just closes the dialog.
                    return;
                }
            });

    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,  getString(R.string.BTN_DEL),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doDeleteCurrentImage();
                }
            });
    alertDialog.show();
}

private void doEditComment() {
}

/**
 * Updates the like or pass badge, flags the change for the caller when subscribed, and returns to
 * a swipe caller at once.
 */
@Override
public void callbackToggleLike(boolean newState)
{
    doUpdateLikeButtonsColours(newState);
    if (Subscription.indexOf(SUBSCRIBE_LIKEPASS) >= 0) {
        parentRefreshLikePass = true;
        parentRefresh = true;
    }
    if (calledfromSwipe){
        signalReturnParent();
    }
}

/**
 * Exactly one of the like and pass badges is visible after this.
 */
void doUpdateLikeButtonsColours(boolean doLike){
    mStatsblockPass.setVisibility(!doLike ? View.VISIBLE : View.GONE);
    mStatsblockLike.setVisibility(doLike ? View.VISIBLE : View.GONE);
}
//endregion

//region Helpers
private void showLocation(JSONObject dataRow){
    try {
        Intent intentMain = new Intent(this, LocationPickerViewController.class);

        String theColHeader = dataRow.getString("filter_desc_name");
        String theColName = dataRow.getString("filter_col_name");
        intentMain.putExtra("currentUserId", currentUserId);
        intentMain.putExtra("targetProperty", theColName);
        intentMain.putExtra("formTitle", theColHeader);
        intentMain.putExtra("returnBothLocations", "1");

        startActivityForResult(intentMain, SHOW_EDIT_VALUES);
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Sends true when the user is currently unblocked, meaning block, and false meaning unblock.
 */
private void doAddToBlocks(){
    new ToggleBlockDispatcher(this, !hasViewedUserBeenBlocked, currentUserId, viewedUserId, this).execute();
}

/**
 * Reuses the picklist editor in report mode with its own server call; the chosen reason is saved
 * by that screen.
 */
private void showReport() {
    Intent intentMain = new Intent(this, EditValuesTableViewController.class);
    intentMain.putExtra("title", getString(R.string.REPORT_REASON));
    intentMain.putExtra("currentUserId", currentUserId);
    intentMain.putExtra("viewedUserId", viewedUserId);
    intentMain.putExtra("targetProperty", "report_reason");
    intentMain.putExtra("multiSelect", "0");
    intentMain.putExtra("applyingFilters", "0");
    intentMain.putExtra("specialMode", "2");
    intentMain.putExtra("wsCall", "UpdateUserReport");
    intentMain.putExtra("selectedPicklistValues", "");
    intentMain.putExtra("applyingFilters", "0");

    startActivityForResult(intentMain, SHOW_EDIT_VALUES);
}

/**
 * Chooses the sheet type: a row with a media id becomes video or audio by its media type (another
 * type keeps no-answer), otherwise non-empty text becomes text, otherwise no-answer.
 */
private void showTextEditInsightsMediaSelector(JSONObject theRow)
{
    try {
        String theText = "";
        try {
            theText = theRow.getString(DB.DB_TBL_INSIGHTS_ANSWER_DESC);
            // A JSON null read as a string becomes "null" and is treated as no text; a missing
            // answer key aborts without showing the sheet.
            if (theText == null || theText.equals("null")) {
                theText = "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String theMediaId = "";
        try {
            theMediaId = theRow.getString(DB.DB_TBL_INSIGHTS_MEDIA_ID);
        }
        catch (Exception e) {
        }
        int menuOption = DVCBottomSheetInsightEditFragment.SHEET_TYPE_NO_ANSWER;
        if (theMediaId != null && !theMediaId.equals("") && !theMediaId.equals("null")) {
            String mediaType = "";
            try {
                mediaType = theRow.getString(DB.DB_TBL_INSIGHTS_MEDIA_TYPE);
            } catch (Exception e) {
            }
            if (mediaType.equals(CameraRecorderController.MEDIA_TYPE_VIDEO)) {
                menuOption = DVCBottomSheetInsightEditFragment.SHEET_TYPE_VIDEO;
            }
            else if (mediaType.equals(CameraRecorderController.MEDIA_TYPE_AUDIO)) {
                menuOption = DVCBottomSheetInsightEditFragment.SHEET_TYPE_AUDIO;
            }
        }
        else if (!theText.equals("")) {
            menuOption = DVCBottomSheetInsightEditFragment.SHEET_TYPE_TEXT;
        }

        DVCBottomSheetInsightEditFragment b = DVCBottomSheetInsightEditFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt(DVCBottomSheetInsightEditFragment.MODE_INPUT, menuOption);
        b.setArguments(args);
        b.show(this.getSupportFragmentManager(), "DVCBottomSheetInsightEditFragment");
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
}

/**
 * Opens the text editor for one insight, pre-filled with the current answer; the editor saves it
 * and returns it under RETURN_VAL_INSIGHT_TEXT as SHOW_EDIT_DESC.
 */
private void showTextEditInsights(JSONObject theRow)
{
    String theColHeader_INSIGHT;
    String THE_KEY_NAME_INSIGHT;
    try {
         THE_KEY_NAME_INSIGHT = theRow.getString(DB.DB_TBL_INSIGHTS_QUESTION_ID);
         theColHeader_INSIGHT = theRow.getString(DB.DB_TBL_INSIGHTS_QUESTION_DESC);
        String theColValue_INSIGHT = theRow.getString(DB.DB_TBL_INSIGHTS_ANSWER_DESC);
        // A stored JSON null shows as an empty field instead of the word "null".
        theColValue_INSIGHT = theColValue_INSIGHT.equals("null") ? "" : theColValue_INSIGHT;

        Intent intentMain = new Intent(this, EditTextFieldViewController.class);
        intentMain.putExtra("currentUserId", currentUserId);
        intentMain.putExtra("viewedUserId", viewedUserId);
        intentMain.putExtra("paramTextValue", theColValue_INSIGHT);
        intentMain.putExtra("wsCall", "UpdateUserMediaQuestion");
        intentMain.putExtra("src", PROFILE_SRC);
        intentMain.putExtra("returnValuePropertyName", RETURN_VAL_INSIGHT_TEXT);
        intentMain.putExtra("recordId", THE_KEY_NAME_INSIGHT);
        intentMain.putExtra("title", theColHeader_INSIGHT);
        intentMain.putExtra("textMaxLength", DB.DB_TBL_USER_MAX_INSIGHT_LENGTH);

        startActivityForResult(intentMain, SHOW_EDIT_DESC);
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
}

/**
 * Shows the video layout in a bottom popup and returns it, or null when the popup cannot be built.
 */
public static PopupWindow showVideo(Context theContext) {
    try {
        View popupView = ((LayoutInflater) theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_display_video, null);
        TypedValue tv = new TypedValue();
        int actionBarHeight;
        try {
            // The action bar size is subtracted from the configuration's screen height; it falls
            // back to 0 when the theme lacks the attribute or reading it fails.
            if (theContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, theContext.getResources().getDisplayMetrics());
            } else {
                actionBarHeight = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            actionBarHeight = 0;
        }
        int popupHeight = Resources.getSystem().getConfiguration().screenHeightDp - actionBarHeight;
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, popupHeight);
        popupWindow.setAnimationStyle(R.style.popup_window_animation);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable with outside touches enabled and a background set, so a tap outside the popup
        // closes it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        return popupWindow;
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
}

/**
 * Opens the recorder for one insight question with its allowed duration; the result comes back as
 * REQUEST_VIDEO_CAPTURE with "filename|url" under RETURN_VAL_CAM.
 */
private void showVideoRecordEdit(JSONObject theRow) {
    try {
        if (!checkForCamera()) {
            return;
        }

        String theKey = theRow.getString(DB.DB_TBL_INSIGHTS_QUESTION_ID);

        String theTitle = theRow.getString(DB.DB_TBL_INSIGHTS_QUESTION_DESC);
        String duration = theRow.getString(DB.DB_TBL_INSIGHTS_MEDIA_DURATION);
        Intent intentCamera = new Intent(this, CameraRecorderController.class);

        intentCamera.putExtra("currentUserId", currentUserId);
        intentCamera.putExtra("viewedUserId", viewedUserId);
        intentCamera.putExtra("returnValuePropertyName", RETURN_VAL_CAM);
        intentCamera.putExtra("recordId", theKey);
        intentCamera.putExtra("duration", duration);
        intentCamera.putExtra("formContextLabel", theTitle);
        intentCamera.putExtra("formMode", 0);

        startActivityForResult(intentCamera, REQUEST_VIDEO_CAPTURE);


    }catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Shows a message and returns false when the device reports no camera at all, front or back.
 */
private boolean checkForCamera(){
    // any camera on the device, front or back
    PackageManager pm = this.getBaseContext().getPackageManager();
    boolean hasAnyCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

    if (!hasAnyCamera){
        WebUtils.showMessage(getString(R.string.CHECK_CAMERA_TITLE1), getString(R.string.CHECK_CAMERA_MSG1), this);
        return false;
    }
    return true;
}
//endregion

private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    // The timestamp only prefixes the name; createTempFile adds its own unique part and creates
    // the empty file in the app's external pictures folder.
    String imageFileName = "ProfilePhoto_" + timeStamp + "_";
    File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
    );
    return image;
}

/**
 * Request codes for the picker and the media capture screens, handled in onActivityResult.
 */
public static final int PICK_IMAGE = 101;
private static final int REQUEST_SOUND_CAPTURE = 102;
private static final int REQUEST_VIDEO_CAPTURE = 103;
/**
 * Opens the system video recorder with a duration, size and quality limit, and only when some app
 * can handle the intent; otherwise nothing happens.
 */
private void showRecorderIntent(JSONObject theRow) {
    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    takeVideoIntent.putExtra(MediaStore. EXTRA_DURATION_LIMIT, 5 * 60 * 1000);
    takeVideoIntent.putExtra(MediaStore. EXTRA_SIZE_LIMIT, "1049998576");
    takeVideoIntent.putExtra(MediaStore. EXTRA_VIDEO_QUALITY, 0);
    if (takeVideoIntent.resolveActivity(getPackageManager()) != null){
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }
}

/**
 * Opens the system sound recorder with a 90-second limit when one is installed; the returned URI
 * is only read in onActivityResult.
 */
private void showAudioIntent() {
    final int MAXIMUM_SOUND_RECORDING_LIMIT = 90;
    Intent takeSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    takeSoundIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,MAXIMUM_SOUND_RECORDING_LIMIT);
    if (takeSoundIntent.resolveActivity(getPackageManager()) != null){
        startActivityForResult(takeSoundIntent, REQUEST_SOUND_CAPTURE);
    }
}

/**
 * Creates an output file, hands its URI to the camera app and asks for the front camera; the photo
 * is uploaded from that URI when SHOW_IMAGE_CAPTURE returns.
 */
private void showSelfie() {
    try {
        if (!checkForCamera()) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                // Error occurred while creating the File
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Cleared first so a failed setup does not leave the URI from an earlier capture.
                lastPhotoSnappedURI = null;
                // From Android 7 on, file URIs cannot be passed to other apps, so a FileProvider
                // content URI is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lastPhotoSnappedURI = FileProvider.getUriForFile(getBaseContext(),
                            getApplicationContext().getPackageName() + ".provider", photoFile);
                } else {
                    lastPhotoSnappedURI = Uri.fromFile(photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastPhotoSnappedURI);
                // The front-camera extras are hints that camera apps may ignore; older versions
                // get only the first one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                    takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                } else {
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                }
                startActivityForResult(takePictureIntent, SHOW_IMAGE_CAPTURE);
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
        WebUtils.showMessage(getString(R.string.OOPS_TITLE), getString(R.string.CAM_INIT_MSG1), this);
    }

}

/**
 * Changes progress by one ninth per image, but only while the count is under MIN_IMAGES. Example:
 * deleting from 3 to 2 applies -1, so 100 becomes 89; adding from 2 to 3 applies +1 because 3 is
 * not above the minimum. A missing bar is treated as 100.
 */
private void updateProgressBarPostImagesChange(int imageCountChange ){
    int c_progress = progressBar == null ? 100 : progressBar.getProgress();
    int t_imagesCount = profile.getImagesCount();

    if ((imageCountChange > 0 && t_imagesCount > MIN_IMAGES) ||
            (imageCountChange < 0 && t_imagesCount >= MIN_IMAGES) ) {
        imageCountChange = 0;
    }

    int newProgress = Math.round(c_progress + ((float)imageCountChange / FLOAT_MIN_IMAGES) * ONE_THIRD);

    // A zeroed change or a negative result leaves the bar unchanged.
    if (imageCountChange != 0 && newProgress >= 0) {
        setProgressBar(newProgress);
    }
}

private void setImagesCount(){

}

private void viewDidAppear(){

}
}
