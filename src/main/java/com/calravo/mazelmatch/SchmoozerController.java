/*
 * An Android screen that lists other users in one of three form modes (search, glances, likes),
 * each with three tabs. On the first search tab it shows a swipeable two-card stack; on every
 * other tab it shows a list. viewDidLoad wires the buttons and the tab listener, then starts a
 * reload dispatcher whose getURL picks the server call from formMode and selectedSegmentIndex. The
 * result lands in matchesArray, which drives either the list or the card stack. In swipe mode,
 * lastCardIndex and the front/back card pair are shared by swiping, undo, bookmarking and the
 * detail screen's results.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.calravo.PlaceHolderView.CardTouchedListener;
import com.calravo.PlaceHolderView.ItemRemovedListener;
import com.calravo.PlaceHolderView.SwipeDecor;
import com.calravo.PlaceHolderView.SwipePlaceHolderView;
import com.calravo.PlaceHolderView.SwipeViewBuilder;
import com.calravo.PlaceHolderView.TinderCard;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchmoozerController extends ViewedUserUpdater {

    private static final String TAG = "ActivityTinder";
    /**
     * Request codes for startActivityForResult; onActivityResult treats all three the same way.
     */
    private static final int SHOW_DETAILS = 10;
    private static final int SHOW_CRITERIA = 11;
    private static final int SHOW_LOCATION = 12;
    /**
     * Tab index that getSubscription treats as the search tab's browse (swipe) tab.
     */
    private static final int BROWSE_MODE_TAB_INDEX = 0;

    /**
     * formMode is compared only with SEARCH, GLANCES and LIKES; MATCHES and STARRED appear only as
     * server call names in getURL.
     */
    public static final String ULTV_CALL_SEARCH = "Search";
    public static final String ULTV_CALL_GLANCES = "Glances";
    public static final String ULTV_CALL_LIKES = "Likes";
    public static final String ULTV_CALL_MATCHES = "Matches";
    public static final String ULTV_CALL_STARRED = "Starred";

    public TabLayout panelButtons;
    /**
     * Position of the current tab, 0 to 2, as reported by the tab layout; lastSelectedSegmentIndex
     * stays -1 until a tab selection arrives.
     */
    public int selectedSegmentIndex=0;
    public int lastSelectedSegmentIndex=-1;
    /**
     * The bookmark flag and its user id survive a reload of the card stack, so onPostCreateSwiper
     * can show the bookmark again when the same user is back on the front card.
     */
    public boolean lastSwipedWasMarked = false;
    private String lastSwipedMarkedUser=null;

    /**
     * Two-card stack: the front card is the one being swiped, built from
     * matchesArray[lastCardIndex-1]; the back card is the next one, from
     * matchesArray[lastCardIndex], or null past the end.
     */
    private TinderCard frontCardView=null;
    private TinderCard backCardView=null;

    private ImageButton imgFB ;
    private ImageButton imgTW ;
    private ImageButton imgShare ;

    private ImageButton btnReject;
    private ImageButton btnLike;
    private ImageButton btnLocation;
    private ImageButton btnGift ;
    private ImageButton btnUndo;
    private ImageButton btnMessage ;
    private ImageButton btnBookmark ;

    private TextView lblNoUsersFound;
    private SwipePlaceHolderView mSwipeView=null;

    /**
     * Display size in pixels, read in viewDidLoad; the swipe layout in onPostCreateSwiper is
     * derived from these values.
     */
    private double SCREEN_WIDTH;
    private double SCREEN_HEIGHT;
    private double CARD_HEIGHT;
    /**
     * Set to -1 before each reload; after doAdvance it indexes the back card. For example, after
     * the first load it is 1, with front at 0 and back at 1.
     */
    private int lastCardIndex;
    /**
     * Set to 8 when the removal listener reports wasRemoved as true and to 4 otherwise.
     */
    private int lastSwipeddirection=-1;
    private int swipingVector=1;
    private double SWIPE_THRESHOLD;
    /**
     * 85% of the screen width, e.g. 918 on a 1080-pixel-wide screen; static, so it is shared with
     * code outside this instance.
     */
    public static double SWIPE_IMAGE_SIDE_LENGTH;

    private Menu formMenu=null;
    private MenuItem menuCriteria=null;
    private ListAdapter theAdapter;
    private JSONArray matchesArray=null;
    private JSONObject lastMatch=null;
    private boolean doingUndo;
    /**
     * Raised while viewDidLoad selects tab 0 in code, so the tab listener ignores that selection
     * instead of starting a second reload.
     */
    private boolean bBypassTabSelectListener=false;

    /**
     * Returns the toolbar title for the three known modes and the literal "Unknown" for any other
     * formMode.
     */
    private String getFormTitle() {
        if ( formMode.equals(ULTV_CALL_SEARCH) ) {
            return getString(R.string.TITLE_1);
        } else if ( formMode.equals(ULTV_CALL_GLANCES) )  {
            return getString(R.string.TITLE_2);
        } else if ( formMode.equals(ULTV_CALL_LIKES) )  {
            return getString(R.string.TITLE_3);
        } else {
            return "Unknown";
        }
    }
    /**
     * The first index test returns on its own, so the plain if after it acts as an else-if: 0 and
     * 1 get their own labels and any other index gets the third. In likes mode, tab 1 uses
     * LIKES_LABEL_3 and tab 2 uses LIKES_LABEL_2.
     */
    private String getTabLabel(int tabIndex) {
        if ( formMode.equals(ULTV_CALL_SEARCH) ) {
            if ( tabIndex == 0 ) { return getString(R.string.SEARCH_LABEL_1);}
            if ( tabIndex == 1 ) { return getString(R.string.SEARCH_LABEL_2);}
            else { return getString(R.string.SEARCH_LABEL_3);}
        } else if ( formMode.equals(ULTV_CALL_GLANCES) )  {
            if ( tabIndex == 0 ) { return getString(R.string.GLANCES_LABEL_1);}
            if ( tabIndex == 1 ) { return getString(R.string.GLANCES_LABEL_2);}
            else { return getString(R.string.GLANCES_LABEL_3);}
        } else if ( formMode.equals(ULTV_CALL_LIKES) )  {
            if ( tabIndex == 0 ) { return getString(R.string.LIKES_LABEL_1);}
            if ( tabIndex == 1 ) { return getString(R.string.LIKES_LABEL_3);}
            else { return getString(R.string.LIKES_LABEL_2);}
        } else {
            return "Unknown";
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ( this.getClass().isInstance(this) ) {
            getMenuInflater().inflate(R.menu.main, menu);
        } else if ( FiltersTableViewController.class.isInstance(this) ) {
            getMenuInflater().inflate(R.menu.filters_menu, menu);
        }
        // Keeps the menu and its criteria item, so toggleMenuCriteria can show or hide the item
        // later as tabs change.
        formMenu = menu;
        menuCriteria = formMenu.findItem(R.id.showCriteria);
        toggleMenuCriteria();
        return true;
    }
    /**
     * The criteria item shows only in search mode on tabs 0 and 1; before the menu is created,
     * menuCriteria is null and nothing happens.
     */
    private void toggleMenuCriteria() {
        if ( menuCriteria != null) {
            menuCriteria.setVisible(formMode.equals(ULTV_CALL_SEARCH) && !(selectedSegmentIndex == 2));
        }
    }
    /**
     * On the search mode's third tab, a bookmark change alters the list itself, so the list is
     * reloaded. Elsewhere the change is remembered for the front card's user and drawn on the
     * card.
     */
    private void doRefreshPostDetailMark(boolean isBookmark) {
        if  ( formMode.equals(ULTV_CALL_SEARCH) && (selectedSegmentIndex == 2)) {
            initBrowseSearchContent();
        } else {
            lastSwipedWasMarked = isBookmark;
            lastSwipedMarkedUser = getSwipedUserID();
            toggleBookMarkOnCard(lastSwipedWasMarked );
        }
    }
    /**
     * Callback from a bookmark dispatcher; only redraws the bookmark on the top card.
     */
    @Override
    public void callbackAddToFavourites(boolean isFavourite ) {
        toggleBookMarkOnCard(isFavourite);
    }
    @Override
    protected void setupNaviationButtons() {
        super.setupNaviationButtons();
    }
    private void doRefreshPostDetail() {
        initBrowseSearchContent();
    }

    /**
     * True except on tab 0 in search mode, which is the only swipe view. For example, search tab 1
     * gives true, and glances tab 0 also gives true.
     */
    private boolean modeIsNotSwipe() {
        return (selectedSegmentIndex !=0) || ((selectedSegmentIndex == 0) && (!formMode.equals(ULTV_CALL_SEARCH)));
    }

    /**
     * Needs matchesArray to be non-null. In swipe mode the result also counts as empty when both
     * cards are null, which happens once every card has been swiped away, even though the array
     * still has rows.
     */
    private void checkResultsStatus() {
        boolean bShouldShowList = modeIsNotSwipe();
        boolean bNoUsersFound = (
                        (bShouldShowList ? (matchesArray.length() == 0) : (matchesArray.length() == 0 || (frontCardView == null && backCardView == null)))
                                ? true
                                : false
        );

        // Picks the empty-state message by mode and tab, then hides both the list and the swipe
        // view, so only the message is visible.
        if (bNoUsersFound ) {
            ToggleViewVisibility(R.id.viewNoUsersFound, View.VISIBLE);
            if ( formMode.equals(ULTV_CALL_SEARCH) ) {
                if ( selectedSegmentIndex == 0 ) { lblNoUsersFound.setText(getString(R.string.MSG_NU1)); }
                else if ( selectedSegmentIndex == 1 ) { lblNoUsersFound.setText(getString(R.string.MSG_NU2)); }
                else { lblNoUsersFound.setText(getString(R.string.MSG_NU3)); }
            } else if ( formMode.equals(ULTV_CALL_LIKES) )  {
                if ( selectedSegmentIndex == 0 ) { lblNoUsersFound.setText(getString(R.string.MSG_NU4)); }
                else if ( selectedSegmentIndex == 1 ) { lblNoUsersFound.setText(getString(R.string.MSG_NU6)); }
                else { lblNoUsersFound.setText(getString(R.string.MSG_NU5)); }
            } else if ( formMode.equals(ULTV_CALL_GLANCES) )  {
                if ( selectedSegmentIndex == 0 ) { lblNoUsersFound.setText(getString(R.string.MSG_NU7)); }
                else if ( selectedSegmentIndex == 1 ) { lblNoUsersFound.setText(getString(R.string.MSG_NU8)); }
                else { lblNoUsersFound.setText(getString(R.string.MSG_NU9)); }
            }
            ToggleViewVisibility(R.id.custom_list, View.GONE);
            ToggleViewVisibility(R.id.swipeMainView, View.GONE);
        } else {
            // Data is present: exactly one of the list and the swipe view is made visible, chosen
            // by the same modeIsNotSwipe test.
            ToggleViewVisibility(R.id.viewNoUsersFound, View.GONE);

            ToggleViewVisibility(R.id.custom_list, (bShouldShowList ? View.VISIBLE : View.GONE));
            ToggleViewVisibility(R.id.swipeMainView, (bShouldShowList ? View.GONE :  View.VISIBLE ));
        }
    }

    /**
     * Highlights the bottom navigation item that matches formMode, unless the navigation view
     * already reports itself as selected.
     */
    private void initBottomBar() {
        BottomNavigationView navigation = findViewById(R.id.botttomnav);
        if (! navigation.isSelected()) {
            if ( formMode.equals(ULTV_CALL_SEARCH) ) {
                navigation.setSelectedItemId(R.id.nav_do_search);
            } else if ( formMode.equals(ULTV_CALL_LIKES) )  {
                navigation.setSelectedItemId(R.id.nav_do_matches);
            } else if ( formMode.equals(ULTV_CALL_GLANCES) )  {
                navigation.setSelectedItemId(R.id.nav_do_views);
            }
        }
    }

    /**
     * Sets the layout and the bottom bar only when the bottom navigation view isn't in the current
     * content yet. Every button and view looked up below must exist in that layout; otherwise the
     * listener setup throws.
     */
    @Override
    protected void viewDidLoad() {
        super.setDetailItem();
        if (findViewById(R.id.botttomnav) == null) {
            setContentView(R.layout.schmoozer_layout);
            initBottomBar();
        }
        checkUserPRT();
        updateHomePageStats();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getFormTitle());

        panelButtons =  this.findViewById(R.id.panelButtons);

        // Labels the three tabs and selects tab 0 with the bypass flag raised, so no reload starts
        // here. The single reload comes from initSwipeSearchContent at the end.
        if ( panelButtons != null ) {
            panelButtons.getTabAt(0).setText(getTabLabel(0));
            panelButtons.getTabAt(1).setText(getTabLabel(1));
            panelButtons.getTabAt(2).setText(getTabLabel(2));
            bBypassTabSelectListener = true;
            panelButtons.getTabAt(0).select();
            bBypassTabSelectListener = false;
            selectedSegmentIndex = 0;
        }

        lblNoUsersFound = findViewById(R.id.lblNoUsersFound);

        this.imgFB = this.findViewById(R.id.imgFB);
        this.imgTW = this.findViewById(R.id.imgTW);
        this.imgShare = this.findViewById(R.id.imgShare);
        imgFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginViewController.doClickedfacebook(v.getContext());
            }
        });
        imgTW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginViewController.doClickedtwitter(v.getContext());
            }
        });
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginViewController.doShare(v.getContext());
            }
        });

        this.btnReject = this.findViewById(R.id.rejectBtn);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedNopeButton();
            }
        });
        this.btnLike = this.findViewById(R.id.acceptBtn);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedLikedButton();
            }
        });
        this.btnLocation = this.findViewById(R.id.locationBtn);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedLocationButton();
            }
        });
        this.btnGift = this.findViewById(R.id.giftBtn);
        btnGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedGiftButton();
            }
        });
        this.btnMessage = this.findViewById(R.id.messageBtn);
        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedMessageButton();
            }
        });
        this.btnUndo = this.findViewById(R.id.undoBtn);
        // Undo starts disabled; the swipe removal listener enables it, and callbackUndo or a move
        // to a list tab disables it again.
        enableUndo(false);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedUndoButton();
            }
        });
        this.btnBookmark = this.findViewById(R.id.bookmarkBtn);
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedBookmarkButton();
            }
        });

        setupNaviationButtons();

        // Example: on a 1080x1920 display, SWIPE_IMAGE_SIDE_LENGTH becomes 918 and SWIPE_THRESHOLD
        // becomes 270.
        SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
        SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
        SWIPE_IMAGE_SIDE_LENGTH = SCREEN_WIDTH * 0.85;
        SWIPE_THRESHOLD = SCREEN_WIDTH * 0.25;

        if ( panelButtons != null ) {
            panelButtons.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Ignores the selection that viewDidLoad makes in code.
                    if ( bBypassTabSelectListener == true ) {
                        return;
                    }
                    lastSelectedSegmentIndex = selectedSegmentIndex;
                    selectedSegmentIndex = tab.getPosition();

                    // Reloads only when the tab actually changed. List tabs disable undo, because
                    // undo acts only on the card stack; the swipe tab resets the stack before
                    // reloading.
                    if ( selectedSegmentIndex != -1 && selectedSegmentIndex != lastSelectedSegmentIndex ) {
                        if ( modeIsNotSwipe() ) {
                            enableUndo(false);
                            initBrowseSearchContent();
                        } else {
                            initSwipeSearchContent();
                        }
                        toggleMenuCriteria();
                    }
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        // First load. It clears any cards, sets lastCardIndex to -1 and fetches data for tab 0.
        initSwipeSearchContent();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole view setup runs on each creation, right after the platform's own onCreate.
        viewDidLoad();
    }
    /**
     * The view id must exist in the current layout; a missing view would give a null and throw.
     */
    private void ToggleViewVisibility(int resourceID, int viewVisibility) {
        View theView = findViewById(resourceID);
        theView.setVisibility(viewVisibility);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the filters screen; its result comes back through onActivityResult under
        // SHOW_CRITERIA. The item is still passed on to the superclass.
        if (item.getItemId() == R.id.showCriteria) {
            Intent myIntent = new Intent(this, FiltersTableViewController.class);
            myIntent.putExtra("currentUserId", currentUserId );
            startActivityForResult(myIntent, SHOW_CRITERIA);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Acts only on RESULT_OK with non-null data whose ReturnPropertyName is "doRefresh". In list
     * mode it reloads the list, and also updates the stats on tab 0. In swipe mode it reads the
     * detail screen's extras. If none of the three is present, the stack is rebuilt. A bookmark
     * extra of "1" marks the card. A like extra of "1" swipes the card as a like and any other
     * value as a pass. A block swipes it as a pass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==SHOW_CRITERIA || requestCode==SHOW_DETAILS  || requestCode==SHOW_LOCATION ) {
            if(resultCode==RESULT_OK){
                if (data==null ) {return;}
                String retval = data.getExtras().getString("ReturnPropertyName");
                data.getExtras().getString("ReturnPropertyValue");

                if ( retval.equals("doRefresh") ) {
                    if ( modeIsNotSwipe()) {
                        doRefreshPostDetail();

                        if ( selectedSegmentIndex == 0 ) {
                            updateHomePageStats();
                        }
                    } else {
                        boolean bDidBookmark = data.getExtras().getString(DetailViewController.SUBSCRIBE_BOOKMARK) != null;
                        boolean bDidLike = data.getExtras().getString(DetailViewController.SUBSCRIBE_LIKEPASS) != null;
                        boolean bDidBlock = data.getExtras().getString(DetailViewController.SUBSCRIBE_BLOCK) != null;

                        if ( bDidBookmark == false && bDidLike == false && bDidBlock == false ) {
                            initSwipeSearchContent();
                        } else {
                            if ( bDidBookmark ) {
                                doRefreshPostDetailMark( data.getExtras().getString(DetailViewController.SUBSCRIBE_BOOKMARK).equals("1"));
                            }
                            if ( bDidLike ) {
                                final boolean doLike =  data.getExtras().getString(DetailViewController.SUBSCRIBE_LIKEPASS).equals("1") ;
                                // The swipe runs when a 200 ms CountDownTimer finishes; its 20 ms
                                // ticks do nothing.
                                new CountDownTimer(200, 20) {
                                    @Override
                                    public void onTick(long millisUntilFinished) { }
                                    @Override
                                    public void onFinish() {
                                        doLikeToggle(doLike);
                                    }
                                }.start();
                            } else if (bDidBlock) {
                                new CountDownTimer(200, 20) {
                                    @Override
                                    public void onTick(long millisUntilFinished) { }
                                    @Override
                                    public void onFinish() {
                                        doLikeToggle(false);
                                    }
                                }.start();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Inner class, so getURL reads the activity's formMode, selectedSegmentIndex and currentUserId
     * at the moment the request is built.
     */
    private class SchmoozerControllerReloadDispatcher extends ListDispatcher {
        SchmoozerController mParent;

        SchmoozerControllerReloadDispatcher(Context parent, SchmoozerController theParent ) {
            super(parent);
            mParent = theParent;
        }
        /**
         * Builds the request from mode and tab. Search tab 0 asks for MatchesWithLikes with
         * with_likes=1, and search tab 1 asks for Matches. Every other case becomes "Get"+call
         * with viewed_id and row_type. For example, glances tab 1 gives GetGlances, viewed_id 1
         * and an empty row_type; likes tab 2 gives GetLikes, viewed_id 1 and row_type 1; search
         * tab 2 gives GetStarred, viewed_id 1 and row_type 0. An unknown mode returns "Unknown"
         * instead of a request.
         */
        @Override
        protected String getURL() {
            String theURL = null;
            String vwCall = ULTV_CALL_GLANCES;
            String vUserID = "0";
            String vCallType = "1";
            if ( formMode.equals(ULTV_CALL_SEARCH) ) {
                if (selectedSegmentIndex == 1 ) {
                    return "https://app-server.example/wscalls.php?call=" +  ULTV_CALL_MATCHES + "&user_id=" + currentUserId;
                }
                if (selectedSegmentIndex == 0 ) {
                    return "https://app-server.example/wscalls.php?call=" +  "MatchesWithLikes" + "&user_id=" + currentUserId + "&with_likes=1";
                }
                vwCall = ULTV_CALL_STARRED;
                vUserID = "1";
                vCallType = "0";
            } else if ( formMode.equals(ULTV_CALL_GLANCES) ) {
                if (selectedSegmentIndex == 0 ) {
                    vCallType="";
                } else if (selectedSegmentIndex == 1 ) {
                    vUserID = "1";
                    vCallType="";
                } else {
                    vwCall = ULTV_CALL_LIKES;
                    vUserID = "1";
                    vCallType="0";
                }
            } else if ( formMode.equals(ULTV_CALL_LIKES) ) {
                vwCall = ULTV_CALL_LIKES;
                if (selectedSegmentIndex != 0 ) {
                    // second tab lists mutual matches, third tab lists likes received
                    if (selectedSegmentIndex == 1 ) {
                        vwCall = ULTV_CALL_MATCHES;
                    }
                    vUserID = "1";
                }
            } else {
                return "Unknown";
            }
            theURL = "https://app-server.example/wscalls.php?call=" + "Get" + vwCall + "&user_id=" + currentUserId + "&viewed_id=" + vUserID + "&row_type=" + vCallType ;
            return theURL;
        }
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            safeCloseDialog();
            try {
                mParent.matchesArray = matchesArray;
                if ( mParent.matchesArray.length() > 0 ) {
                    if ( modeIsNotSwipe() ) {
                        onPostCreateList( );
                    } else {
                        onPostCreateSwiper( );
                    }
                } else {
                    checkResultsStatus();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }// onPostExecute
    }
    /**
     * Reloads without touching the card state; used for list tabs and after detail changes in list
     * mode.
     */
    private void initBrowseSearchContent() {
        new SchmoozerControllerReloadDispatcher(this,this).execute();
    }
    /**
     * Clears both cards and the stack's views, and sets lastCardIndex to -1, so the first
     * doAdvance after loading starts at row 0.
     */
    public void initSwipeSearchContent() {
        frontCardView = null;
        backCardView =null;
        if (mSwipeView != null) {
            mSwipeView.removeAllViews();
        }
        lastCardIndex = -1;
        new SchmoozerControllerReloadDispatcher(this,this).execute();
    }
    /**
     * Value sent as the "Subscription" extra to the detail screen. Search tab 2 gets the bookmark
     * key; glances tab 2 and likes tabs 1 and 2 get the like/pass key; search tab 0 gets "1,2,3";
     * everything else gets an empty string.
     */
    private String getSubscription() {
        String theValue = "";
        if ( formMode.equals(ULTV_CALL_SEARCH) && (selectedSegmentIndex == 2) ) {
            theValue = DetailViewController.SUBSCRIBE_BOOKMARK;
        } else {
            if ( formMode.equals(ULTV_CALL_GLANCES) && (selectedSegmentIndex == 2) ) {
                theValue = DetailViewController.SUBSCRIBE_LIKEPASS;
            } else if ( formMode.equals(ULTV_CALL_LIKES) && (selectedSegmentIndex != BROWSE_MODE_TAB_INDEX)  ) {
                theValue = DetailViewController.SUBSCRIBE_LIKEPASS;
            }  else if ( formMode.equals(ULTV_CALL_SEARCH) && (selectedSegmentIndex == BROWSE_MODE_TAB_INDEX) ) {
                theValue = "1,2,3";
            }
        }
        return theValue;
    }
    private void doRefreshPostDetailLike() {
        clickedLikedButton();
    }
    private void doRefreshPostDetailPass() {
        clickedNopeButton();
    }
    /**
     * Opens details for the front card's user, matchesArray[lastCardIndex-1], and marks the call
     * as coming from the swipe view; the result returns under SHOW_DETAILS.
     */
    private void tapFrontCard() {
        String lastUserId = getSwipedUserID();
        Intent myIntent = new Intent(this, DetailViewController.class);
        myIntent.putExtra("currentUserId", currentUserId );
        myIntent.putExtra("viewedUserId", lastUserId );
        myIntent.putExtra("username", getSwipedUsername(null));
        myIntent.putExtra("Subscription", getSubscription());
        myIntent.putExtra("currentUserImage", userMainImage );
        myIntent.putExtra("calledfromSwipe", "1");
        startActivityForResult(myIntent, SHOW_DETAILS);
    }
    /**
     * A null argument means the front card's row. Returns the image address built from image_url,
     * or null when the row or field is missing.
     */
    private String getSwipedUserImage(JSONObject aMatch) {
        try {
            if (aMatch==null) { aMatch = matchesArray.getJSONObject(this.lastCardIndex-1); }
            return "http://app-server.example/images/" + aMatch.getString("image_url");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Same row choice as getSwipedUserImage; returns null when the row or the username is missing.
     */
    private String getSwipedUsername(JSONObject aMatch) {
        try {
            if (aMatch==null) { aMatch = matchesArray.getJSONObject(this.lastCardIndex-1); }
            return aMatch.getString("username");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Builds a card for matchesArray[lastCardIndex], or returns null when there are no rows or the
     * index is past the end. The text has three lines: "username, age", city, then marital_status,
     * or gender when that is null or empty. Tapping the card opens its details.
     */
    private TinderCard popPersonViewWithFrame() {
        if ( matchesArray == null || matchesArray.length() == 0 ) { return null;}
        if ( matchesArray.length() <= lastCardIndex ) { return null;}
        String cardDetails = "" ;
        String cardImage = "";
        JSONObject aMatch;
        try {
            aMatch = matchesArray.getJSONObject(this.lastCardIndex);
            String sGender = aMatch.getString("gender");
            boolean isWoman = sGender.equals("Woman");
            String marStatus = "";
            if ( !aMatch.isNull("marital_status") ) {
                marStatus = aMatch.getString("marital_status");
            }
            cardDetails = aMatch.getString("username") + ", " + aMatch.getString("age") + "\n"
                   + aMatch.getString("city") + "\n"
                   + (marStatus.isEmpty() ? sGender : marStatus);
            cardImage = getSwipedUserImage(aMatch);
            TinderCard cardView = new TinderCard(getApplicationContext(), cardImage, cardDetails, mSwipeView);
            cardView.addCardTouchedListener(new CardTouchedListener() {
                @Override
                public void onCardTouched() {
                    tapFrontCard();
                }
            });
            return cardView;
        } catch (Exception ex) {
            ex.getMessage();
            return null;
        }
    }
    /**
     * Moves the stack one row forward. Starting from -1 with no front card, it reaches 0 for the
     * front, then 1 for the back, and adds both views. Later calls promote the back card to the
     * front and build a new back card from the next row. When the rows run out, the back card
     * becomes null; after both are gone, checkResultsStatus shows the empty message.
     */
    private void doAdvance() {
        if ( matchesArray == null ) { return;}
        this.setupNaviationButtons();
        this.lastCardIndex += 1;
        if ( frontCardView == null) {
            frontCardView = this.popPersonViewWithFrame();
            backCardView = null;
            this.lastCardIndex += 1;
            backCardView = this.popPersonViewWithFrame();
            if ( frontCardView != null )  { mSwipeView.addView(frontCardView); }
            if ( backCardView != null )  { mSwipeView.addView(backCardView); }
        } else {
            frontCardView = backCardView;
            backCardView = popPersonViewWithFrame();
            if ( backCardView != null )  {  mSwipeView.addView(backCardView); }
        }
        if ( formMode.equals(ULTV_CALL_SEARCH) ) { }
        checkResultsStatus();
    }
    private void toggleLastSwipedWasMarked( ) {
        this.lastSwipedWasMarked = !this.lastSwipedWasMarked;
    }
    private String getSwipedUserID() {
        return this.getSwipedUserIDWithOffset(0);
    }
    private String getPreviousSwipedUserID() {
        return this.getSwipedUserIDWithOffset(-1);
    }
    /**
     * Offset 0 gives the front card's id (row lastCardIndex-1), and -1 gives the row before it. An
     * index out of range or a missing id is caught and returns null.
     */
    private String getSwipedUserIDWithOffset(int theOffset) {
        JSONObject aMatch;
        try {
            aMatch = this.matchesArray.getJSONObject(this.lastCardIndex-1+theOffset);
            return aMatch.getString("id");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Sends a like (right) or a pass for the front card's user. The removal listener calls it
     * before doAdvance, so the id is still the swiped card's.
     */
    private void wasChosenWithDirection(boolean swipingRight ) {
        new DetailViewController.ToggleLikeDispatcher(this,swipingRight,currentUserId,getSwipedUserID(),this,true).execute();
    }
    @Override
    public void callbackToggleLike(boolean isRight) {
        try {
            this.lastMatch = this.matchesArray.getJSONObject(this.lastCardIndex-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void clickedNopeButton() {
        doLikeToggle(false);
    }
    private void clickedLikedButton() {
        doLikeToggle(true);
    }
    /**
     * true swipes the top card as a like and false as a pass, matching the like and reject
     * buttons.
     */
    private void doLikeToggle(boolean bKeepCard) {
        mSwipeView.doSwipe(bKeepCard,2);
    }
    /**
     * A disabled undo button is drawn at 40% opacity, an enabled one at full opacity.
     */
    private void enableUndo(Boolean enableIt) {
        btnUndo.setEnabled(enableIt);
        btnUndo.setAlpha(enableIt?1.0f:0.4f);
    }
    private void clickedMessageButton() {
        DetailViewController.doMessageUser(this,currentUserId,getSwipedUserID(),getSwipedUsername(null),userMainImage);
    }
    /**
     * Opens the location picker with "doRefresh" as the target property, the value
     * onActivityResult checks for under SHOW_LOCATION.
     */
    private void clickedLocationButton() {
        try {
            Intent myIntent = new Intent(this, LocationPickerViewController.class);
            myIntent.putExtra("currentUserId", currentUserId );
            myIntent.putExtra("targetProperty", "doRefresh" );
            myIntent.putExtra("returnBothLocations", "0" );
            startActivityForResult(myIntent, SHOW_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void clickedGiftButton() {
        WebUtils.showMessage(this.getString(R.string.MSG_GIFT_TITLE),this.getString(R.string.MSG_GIFT_PROMPT),this);
    }

    /**
     * Restores the card in the swipe view, then asks the server to undo. The id uses offset -1
     * because, after the swipe, doAdvance already moved lastCardIndex one row past the undone
     * card.
     */
    private void clickedUndoButton() {
        mSwipeView.undoLastSwipe();
        new UndoDispatcher(this,currentUserId,getPreviousSwipedUserID()).execute();
    }
    /**
     * The new state is the opposite of what the top card shows now. It is remembered with the
     * front user's id, so a reload can redraw it, and then sent to the server.
     */
    private void clickedBookmarkButton() {
        boolean isBookMark = !mSwipeView.getBookmarkVisibility();
        this.lastSwipedWasMarked = isBookMark;
        lastSwipedMarkedUser = getSwipedUserID();
        new DetailViewController.ToggleBookmarkDispatcher(this,isBookMark,currentUserId,getSwipedUserID(),this,true).execute();
    }
    /**
     * Builds the list from matchesArray; the adapter is attached only when it has at least one
     * row. Tapping a row opens that row's user in the detail screen, using the id and name stored
     * in the row's view holder.
     */
    protected void onPostCreateList(  ) {
        final ListView lvw =findViewById(R.id.custom_list);
        theAdapter = new ListAdapter(getBaseContext(),this.matchesArray);
        if (theAdapter.getCount() >= 1 ) { lvw.setAdapter(theAdapter); }
        lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListAdapter.ViewHolder viewHolder = (ListAdapter.ViewHolder) v.getTag();
                if ( viewHolder != null ) {
                    String cellID = viewHolder.cellID;
                    Intent myIntent = new Intent(lvw.getContext(), DetailViewController.class);
                    myIntent.putExtra("currentUserId", currentUserId );
                    myIntent.putExtra("viewedUserId", cellID );
                    myIntent.putExtra("username", viewHolder.firstLine.getText().toString());
                    myIntent.putExtra("Subscription", getSubscription());
                    myIntent.putExtra("currentUserImage", userMainImage );
                    startActivityForResult(myIntent, SHOW_DETAILS);
                }
            }
        });
        checkResultsStatus();
    }
    /**
     * Configures the card stack: two visible views to match the front/back pair, undo enabled, and
     * square cards 82% of the screen width, centred on screen. Example at 1080x1920: side 885.6,
     * marginTop ceil(960-442.8)=518, marginLeft ceil(540-442.8)=98, view size 885.
     */
    protected void onPostCreateSwiper(  ) {
        // a reload keeps the same card view and its listener: one is added to each new view only
        boolean isNewSwipeView = mSwipeView != findViewById(R.id.swipeView);
        mSwipeView = findViewById(R.id.swipeView);
        CARD_HEIGHT = SCREEN_WIDTH * 0.82;
        SwipeViewBuilder builder = mSwipeView.getBuilder();
        builder.setSwipeType(1);
        builder.setDisplayViewCount(2);
        builder.setIsUndoEnabled(true);
        builder.setWidthSwipeDistFactor(3.0f);
        builder.setHeightSwipeDistFactor(3.0f);

        SwipeDecor tDecor = new SwipeDecor();
        int marginTop = (int) Math.ceil((SCREEN_HEIGHT/2.0) - (CARD_HEIGHT/2.0));
        int marginLeft = (int) Math.ceil((SCREEN_WIDTH/2.0) - (CARD_HEIGHT/2.0));
        tDecor.setMarginTop(marginTop);
        tDecor.setMarginLeft(marginLeft);
        tDecor.setViewWidth((int) CARD_HEIGHT);
        tDecor.setViewHeight((int) CARD_HEIGHT);
        tDecor.setViewGravity(Gravity.TOP);
        tDecor.setRelativeScale(0.01f);
        tDecor.setSwipeInMsgLayoutId(com.calravo.mazelmatch.R.layout.swp_tinder_swipe_in_msg_view);
        tDecor.setSwipeOutMsgLayoutId(com.calravo.mazelmatch.R.layout.swp_tinder_swipe_out_msg_view);
        tDecor.setBookmarkLayoutId(com.calravo.mazelmatch.R.layout.swp_tinder_bookmark_view);

        builder.setSwipeDecor(tDecor);
        mSwipeView.setClickable(true);
        mSwipeView.enableTouchSwipe();

        mSwipeView.unlockViews();

        // After each removal, undo is enabled, the direction is recorded and the like/pass is sent
        // for the swiped user, all before doAdvance moves the stack on.
        if (isNewSwipeView) mSwipeView.addItemRemoveListener(new ItemRemovedListener() {
            @Override
            public void onItemRemoved(int pos, boolean wasRemoved) {
                enableUndo(true);
                lastSwipeddirection = (wasRemoved?8:4);
                wasChosenWithDirection(wasRemoved);
                doAdvance();
            }
        });
        // Swallows clicks on the stack's background; card taps go through each card's own
        // listener.
        mSwipeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View RootLayoutView) {
                return;
            }
        });
        // Builds the first front and back cards, then shows the remembered bookmark if the same
        // user is on the front card again.
        doAdvance();
        if ( this.lastSwipedWasMarked && this.lastSwipedMarkedUser != null) {
            if ( this.getSwipedUserID().equals(this.lastSwipedMarkedUser) ) {
                toggleBookMarkOnCard(true);
            }
        }
    }
    /**
     * Closes its dialog only when messages aren't suppressed. When the server answers "0", it
     * reports the requested bookmark state to the parent; any other answer, or a null, leaves the
     * card as it is.
     */
    private static class SchmoozerControllerToggleBookmarkDispatcher extends DetailViewController.ToggleBookmarkDispatcher {
        SchmoozerControllerToggleBookmarkDispatcher(Context parent, boolean isFavourite, String currentUserId, String backOrViewedUserID, ViewedUserUpdater theParent, boolean silentMode) {
            super(parent,isFavourite,currentUserId,backOrViewedUserID,theParent,silentMode);
        }
        @Override
        protected void onPostExecute(String result) {
            if (!mSupressMessages && pDialogBox!=null && pDialogBox.isShowing() ){ try {pDialogBox.dismiss();}  catch (Exception ex) {}}
            try {
                if ( result.equals("0") ) {
                    pParent.callbackAddToFavourites(mDoAddtoBookmark);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Undoes a like or pass on the server for the given pair of users; the dialog shows the undo
     * message.
     */
    private class UndoDispatcher extends JSONDispatcher {
        private String mCurrentID;
        private String mViewedID;
        UndoDispatcher(Context parent , String aCurrentID, String aViewedID) {
            super(parent , parent.getString(R.string.MSG_UNDO), true);
            this.mCurrentID = aCurrentID;
            this.mViewedID = aViewedID;
        }
        @Override
        protected String getURL() {
            return  "https://app-server.example/wscalls.php?call=UndoLike&user_id=" + this.mCurrentID + "&target_id=" + this.mViewedID  ;
        }
        @Override
        protected void onPostExecute(String result) {
            // isDestroyed exists from API 17 on; on newer systems the result is dropped if the
            // screen has already been destroyed.
            if  ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                if ( isDestroyed() ) { return; }
            }
            if (!mSupressMessages)  { safeCloseDialog();  }
            try {
                // Only a "0" answer rewinds the local stack; a null result is caught and printed.
                if ( result.equals("0") ) {
                    callbackUndo();
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    private void doUndo() {
        callbackUndo();
    }
    /**
     * Rewinds the stack one row: the old front card becomes the back card, and the card restored
     * by the swipe view becomes the front. When lastCardIndex equals the array length, there was
     * no back card, and the old front is added to the view again. After the decrement, the front
     * is again matchesArray[lastCardIndex-1]. For example, with 3 rows the index goes from 3 to 2,
     * so the front is row 1. The restored card gets a fresh tap listener.
     */
    private void callbackUndo() {
        enableUndo(false);
        if ( this.lastSwipedWasMarked ) { toggleBookMarkOnCard(true); }
        backCardView = frontCardView;
        frontCardView =  (TinderCard) mSwipeView.getRestoreResolverOnUndo();
        if (lastCardIndex == matchesArray.length()) { mSwipeView.addView(backCardView); }
        lastCardIndex--;
        frontCardView.addCardTouchedListener(new CardTouchedListener() {
            @Override
            public void onCardTouched() {
                tapFrontCard();
            }
        });
    }
    /**
     * Shows or hides the bookmark mark on the swipe view's top card.
     */
    private void toggleBookMarkOnCard(boolean isBookMark) {
        mSwipeView.toggleBookmarkVisibility(isBookMark);
    }

}
