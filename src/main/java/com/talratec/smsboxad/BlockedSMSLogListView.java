/*
 * Shows the message history stored for one number in the smshistory table as chat rows, and lets
 * the user send text through FBService. The screen also offers search, smileys, media attachment,
 * deleting messages or the whole thread, and emailing the thread. onCreate resolves the contact,
 * builds the views and restores the draft. onResume reloads rows through FillData, registers
 * mHandler with SmsBroadcastReceiver and FBService, and restores the draft and the scroll position
 * that onPause saved. mHandler reloads the rows when a new-message code arrives and refreshes
 * presence when FBService reports a status change. RecordsAdapter draws each SMSData on the
 * contact's side or the user's side, and its filter narrows the rows to those matching the text
 * typed in the search box.
 */
package com.talratec.smsboxad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.markupartist.android.widget.ActionBar;
import com.talratec.smsboxad.DatabaseInterface.SmsHistoryTable;
import com.ti.asmack.R;
import com.ti.fbchat.facebook.FBService;
import com.ti.fbchat.media.MediaSender;
import com.ti.fbchat.media.UploadFileManager;
import com.ti.fbchat.media.UploadMediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is also the click listener for the send and smiley buttons and for the media image
 * and Download buttons inside rows; onClick dispatches on the view id.
 */
public class BlockedSMSLogListView extends CustomListActivity implements View.OnClickListener  {
	
	private static final String TAG = "BlockedSmsLog";
	/**
	 * Created anew at each FillData call and closed at its end.
	 */
	DatabaseInterface di = null;
	/**
	 * Read from the "sms_type" extra; the shown code only logs it.
	 */
	int mSmsType = 0;
	/**
	 * The device's own line number from TelephonyManager; it may stay empty or become null.
	 */
	String mMyNumber = "";
	String name = "";
	/**
	 * Never null once onCreate or onResume has run; it holds an empty string when the intent
	 * carries no "sms_number" extra.
	 */
	public  static String mNumber = "";
	Context mContext = null;
	/**
	 * Holds the text of whichever row getView drew last, not necessarily the newest message; it is
	 * passed to setAdView as the ad request text.
	 */
	String mLastSMS = "";
	/**
	 * Set true in onResume and onRestart and false in onPause and onStop; it is only read by the
	 * MESSAGE_EXIT log line.
	 */
	boolean isActive = false;
	
	/**
	 * Own photo drawn on the user's rows.
	 */
	Bitmap mMyBitmap = null;
	/**
	 * Contact photo scaled to 48px for rows; updateUserStatus replaces it and onDestroy recycles
	 * it.
	 */
	Bitmap mOtherBitmap = null;
	/**
	 * Contact photo scaled to 50px for the action bar home image.
	 */
	Bitmap mOtherHomeBitmap = null;
	
	/**
	 * Contact record looked up once in onCreate, null when none exists; onResume and onPause look
	 * up a fresh record instead of using this one.
	 */
	UserEntryListView user = null;
	ActionBar actionBar = null;
	
	private EditText searchBox = null;
	
	// MediaSender Menu
    public static final int SEND_MMS = 4;
    public static final int SHARE_CONVERSATION = 5;
    
    public static final int SEND_MEDIA = 6;
    
    /**
     * The "what" codes handled by mHandler, kept apart from the menu ids above even where the
     * numbers coincide.
     */
    public static final int MESSAGE_EXIT = 101;
    public static final int MESSAGE_NEWINCOMING = 1;
    public static final int MESSAGE_REFRESH_AD = 2;
    public static final int MESSAGE_SENT_FAIL = 3;
    public static final int MESSAGE_SENDING = 4;
    
    /**
     * The code FBService is asked to post on status changes; mHandler answers it with
     * updateUserStatus(false).
     */
    public static final int REG_STATE_REFRESH = 201;
	public static final int MAX_SMS_LENGTH = 158;
    
    AdView mAd = null;
	
	PowerManager mPM = null;
	PowerManager.WakeLock mWL = null;
	/**
	 * Static, so it outlives this activity; showSearchBox and hideSearchBox both reset it to "".
	 */
	public static String mSearchString = "";
	
	/**
	 * Clearing the text fires filterTextWatcher with an empty string, which restores the full list
	 * before text filtering is turned off.
	 */
	private void hideSearchBox() {
		searchBox.setVisibility(View.GONE);
		searchBox.setText("");
		mSearchString = "";
		this.getListView().setTextFilterEnabled(false);
	}
	
	/**
	 * The text is cleared so that filtering starts again from the full list rather than from an
	 * earlier search.
	 */
	private void showSearchBox() {
		searchBox.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		searchBox.setText("");
		this.getListView().setTextFilterEnabled(true);
		mSearchString = "";
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this;
		// mNumber is static and shared by the static send helpers, so opening another conversation
		// changes the number they store under; onResume sets this screen's number again.
		mSmsType = getIntent().getIntExtra("sms_type", 0);
		mNumber = getIntent().getStringExtra("sms_number");
		if (mNumber == null) {
			mNumber = "";
		}
		
		// Must run before updateUserStatus, which uses SmileyParser.getInstance() to build the
		// action bar title.
		SmileyParser.init(this);
		
		Log.i(TAG, "mMyNumber = "+mMyNumber);
		// Name fallback chain: contact record name, then the Helper lookup, then the raw number;
		// with no record and no match the title shows the number itself.
		user = DatabaseInterface.getRecFromNumber(mNumber, this);
		if (user != null) {
			name = user.getName();
		}
		if ( TextUtils.isEmpty(name) ) {
			name = Helper.getObject().getNameFromNumberEx(mNumber, this);
		}
		if ( TextUtils.isEmpty(name)) {
			name = mNumber;
		}

		setContentView(R.layout.conversation);
		this.getListView().setDividerHeight(0);
	
		this.setTitle("Conversation with "+name);
		
		// actionBar must be set before updateUserStatus runs below, since it sets the title and
		// home image on it.
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		createActionBar();
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm !=null) {
			mMyNumber = tm.getLine1Number();
		}
		if ( !TextUtils.isEmpty(mMyNumber) ) {
			mMyBitmap = Helper.getObject().getNamePhotoFromNumber(mMyNumber, "", this);
		}
		mMyBitmap = FBService.getOwnImage(this);
		Log.i(TAG, "smstype: " + mSmsType);
		
		mAd = (AdView) findViewById(R.id.conversation_admob);
		mAd.setAdListener(new MyAdListener());
		MainTabActivity.setAdView(mAd, this);
		
		// Posted with no delay, so it is handled on the next loop pass after onCreate returns.
		mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_AD, 0);

		mSend = (Button) findViewById(R.id.android_im_button);
		mSend.setOnClickListener(this);
		
		mSmily = (Button) findViewById(R.id.android_im_smily);
		mSmily.setOnClickListener(this); 
		
		SmileyParser.init(this);

		// The saved draft is restored here; onResume restores it again from a fresh record.
		mSendMessage = (EditText) findViewById(R.id.android_im_text);
		if ( user != null ) {
			mSendMessage.setText(user.mDraftMsg);
		}
		
		mSendMessage.setFocusable(true);
		mSendMessage.addTextChangedListener(mTextEditorWatcher);
		mSendMessage.requestFocus();
	
		mWarningTxt = (TextView) findViewById(R.id.warning_txt);
		// Needs mWarningTxt from the line above and actionBar from createActionBar, so these steps
		// cannot be reordered.
		updateUserStatus(true);

		// On low-density screens the compose box is limited to two lines so it leaves room for the
		// list.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			mSendMessage.setMaxLines(2);
		}

		// The counter is hidden, and its seed "1/0" matches what updateTextWatcher prints for
		// empty text.
		mMsgCounter = (TextView) findViewById(R.id.im_text_counter);
		mMsgCounter.setVisibility(View.GONE);
		mMsgCounter.setText("1/0");
		// Opening the conversation marks every stored message for this number as read.
		DatabaseInterface.setAllMsgRead(mNumber, this);
		
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		searchBox = (EditText) findViewById(R.id.search_text);
		// When the search box gains focus, the soft keyboard is forced visible.
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					BlockedSMSLogListView.this.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}

		});
		
		// Both branches end with mSearchString set to "".
		if (!TextUtils.isEmpty(mSearchString)) {
			this.showSearchBox();
		} else { 
			this.hideSearchBox();
		}
		
		// Added after the initial show or hide, so their setText("") does not reach the filter
		// here; later toggles do fire it and re-filter with an empty string.
		searchBox.addTextChangedListener(filterTextWatcher);
	}
	
	 /**
	  * Each edit recomputes the part counter from the full text length.
	  */
	 private final TextWatcher mTextEditorWatcher = new TextWatcher() {

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		     int len = s.length();
		     updateTextWatcher(len); 
		   }

		    public void afterTextChanged(Editable s) {

		    }
		};
		
		/**
		 * Filter.filter runs asynchronously; PTypeFilter.publishResults later swaps in the
		 * matching rows.
		 */
		private TextWatcher filterTextWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (m_adapter != null) {
					m_adapter.getFilter().filter(s.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
	
    /**
     * Recycles the three photo bitmaps and drops the FBService status registration, which onPause
     * also removes.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if ( mOtherBitmap != null ) {
			if ( ! mOtherBitmap.isRecycled() ) {
				mOtherBitmap.recycle();
				mOtherBitmap = null;
			}
		}
		
		if ( mOtherHomeBitmap != null ) {
			if ( ! mOtherHomeBitmap.isRecycled() ) {
				mOtherHomeBitmap.recycle();
				mOtherHomeBitmap = null;
			}
		}
		
		if ( mMyBitmap != null ) {
			if ( ! mMyBitmap.isRecycled() ) {
				mMyBitmap.recycle();
				mMyBitmap = null;
			}
		}
		FBService.unRegisterForStatusupdate(mHandler);
	}

	/**
	 * Each action is built as an IntentAction, but performAction is overridden, so a tap runs the
	 * code below instead of starting that intent.
	 */
	private void createActionBar() {
		ActionBar.Action searchAction = new ActionBar.IntentAction(this, new Intent(this,
				MainTabActivity.class), R.drawable.search) {
			@Override
			public void performAction(View view) {
				if (searchBox.getVisibility() == View.GONE) {
					showSearchBox();
				} else {
					hideSearchBox();
				}
			}
		};
		actionBar.addAction(searchAction);

		// Does the same as the SEND_MEDIA menu item: opens MediaSender with this conversation's
		// number as "sender".
		ActionBar.Action attachAction = new ActionBar.IntentAction(this, new Intent(this,
				MainTabActivity.class), R.drawable.ic_attachment) {

			@Override
			public void performAction(View view) {
				Intent sendIntent = new Intent(BlockedSMSLogListView.this, MediaSender.class);
				sendIntent.putExtra("sender", mNumber);
				BlockedSMSLogListView.this.startActivity(sendIntent);

			}
		};

		actionBar.addAction(attachAction);

		ActionBar.Action smileyAction = new ActionBar.IntentAction(this, new Intent(this,
				MainTabActivity.class), R.drawable.button_emoji) {

			@Override
			public void performAction(View view) {
				showSmileyDialog();
			}
		};

		actionBar.addAction(smileyAction);
	}

    
    /**
     * With updateImage false, only presence, title and warning text are refreshed; the photo is
     * rebuilt only when the flag is true.
     */
    private void updateUserStatus(boolean updateImage) {
		if ( user != null ) {
			
			if (FBService.fbSerivce != null && FBService.fbSerivce.getRoster() != null) {
				// Presence is refreshed from the FBService roster only when the service and its
				// roster exist; otherwise the stored presence is kept.
				user.mPresence = FBService.fbSerivce.getRoster().getPresence( user.getNumber() );
			}
			
			// The title prefix becomes ":==|" when the user is unavailable and ":==>" otherwise,
			// then goes through addSmileySpans with the name.
			boolean away = user.getUserPresence() == UserEntryListView.USER_PRESENCE.Unavailable;
						
			this.actionBar.setTitle(SmileyParser.getInstance().addSmileySpans( (away ? ":==|" : ":==>") + name));
			
			if ( updateImage ) {
				// The previous bitmap is recycled only after the new one is built. The full-size
				// decode is recycled once both scaled copies exist, 50px for the action bar and
				// 48px for rows, unless it already had one of those sizes and is in use.
				Bitmap bmap = mOtherBitmap;
				// getBitmapFromBytes can return null, for example when there are no photo bytes,
				// in which case no photo is set.
				mOtherBitmap = BitmapScaler.getBitmapFromBytes(this, user.photoByte, false);
				if ( mOtherBitmap != null ) {
					Bitmap unscaled = mOtherBitmap;
					mOtherHomeBitmap = Bitmap.createScaledBitmap(mOtherBitmap, 50, 50, true);
					this.actionBar.setHomeImage(mOtherHomeBitmap);
					mOtherBitmap = Bitmap.createScaledBitmap(mOtherBitmap, 48, 48, true);
					if (unscaled != mOtherHomeBitmap && unscaled != mOtherBitmap) {
						unscaled.recycle();
					}
				}
				if ( bmap != null && !bmap.isRecycled() ) {
					bmap.recycle();
				}
			}
			
			// A lost connection takes precedence: the offline-network text hides the away notice,
			// which shows only when connected and the user is unavailable.
			if (!FBService.isConnected()) {
				mWarningTxt.setVisibility(TextView.VISIBLE);
				mWarningTxt.setText("Offline mode: No network available");
			} else {
				if ( away ) {
					mWarningTxt.setVisibility(TextView.VISIBLE);
					mWarningTxt.setText("User is Offline, Message will sent to FB server");
				} else {
					mWarningTxt.setVisibility(TextView.GONE);
				}
			}
		}
	}
	
	/**
	 * The rows are rebuilt on each resume so messages stored while paused appear.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		mNumber = getIntent().getStringExtra("sms_number");
		if (mNumber == null) {
			mNumber = "";
		}
		
		if (m_adapter != null) {
			m_adapter.clear();
		}
		
		mAd = (AdView) findViewById(R.id.conversation_admob);
		mAd.setVisibility(View.VISIBLE);
		MainTabActivity.setAdView(mAd, this);
		
		FillData();
		// -1 means no position has been saved yet; otherwise this overrides FillData's jump to the
		// last row and returns the list to where onPause left it.
		if ( mLastScrollPosition != -1 ) {
			this.getListView().setSelectionFromTop(mLastScrollPosition, mLastTopPosition);
		}
		// The receiver keeps a single static handler, so the screen resumed last gets
		// incoming-message notices.
		SmsBroadcastReceiver.registeredHandler = mHandler;
		isActive = true;
		
		// This local record shadows the user field; the draft from the database replaces the box
		// text, and the counter is updated for its length.
		UserEntryListView user = DatabaseInterface.getRecFromNumber(mNumber, this);
		if ( user != null ) {
			mSendMessage.setText(user.mDraftMsg);
			updateTextWatcher(user.mDraftMsg.length());
		}
		// Undone in onPause and onDestroy.
		FBService.registerForStatusupdate(mHandler, REG_STATE_REFRESH);
	}
	
	/**
	 * Back closes an open search box first and leaves the screen only when the box is hidden.
	 */
	@Override
	public void onBackPressed() {
		if (searchBox.getVisibility() == View.VISIBLE) {
			this.hideSearchBox();
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Rebuilt from scratch by FillData.
     */
    private RecordsAdapter m_adapter = null; 
    /**
     * The list FillData loads, oldest first; the adapter wraps this same object.
     */
    private ArrayList<SMSData> m_records = null;
    private Button mSend = null;
    private Button mSmily = null;
    private EditText mSendMessage = null;
    private TextView mMsgCounter= null;
    private TextView mWarningTxt = null;
    /**
     * -1 until storeScrollPosition runs, otherwise the first visible row index.
     */
    private int  mLastScrollPosition = -1;
    /**
     * Pixel top of the first visible child, often negative when that row is partly scrolled off.
     */
    private int mLastTopPosition = 0;
    
    /**
     * Created with no Looper argument, so it runs on the thread that built the activity, the UI
     * thread.
     */
    Handler mHandler = new Handler(){
    	
    	@Override
	   	public void handleMessage(Message msg) {
    		
    		switch( msg.what ) {
	    		// A full reload, then an ad refresh using the last drawn message text; the
	    		// delete-thread dialog also posts this code to reload after deleting.
	    		case MESSAGE_NEWINCOMING:
	    			FillData();
	    			if (mAd != null) {
						MainTabActivity.setAdView(mAd, BlockedSMSLogListView.this, mLastSMS);
						Log.i(TAG, "AdMob requeqst.");
					}
	    			break;
	    		// Only refreshes the ad; the list is not reloaded.
	    		case MESSAGE_SENDING:
					if (mAd != null) {
						MainTabActivity.setAdView(mAd, BlockedSMSLogListView.this, mLastSMS);
						Log.i(TAG, "AdMob requeqst.");
					}
					break;
	    		// Only logs.
	    		case MESSAGE_EXIT:
	    			Log.i(TAG, "Exit timer fired isActive:"+isActive);
					break;
				// Presence only, without rebuilding the photo.
				case REG_STATE_REFRESH:
					updateUserStatus(false);
					break;
	    	}
    	}
    };
    

    /**
     * Queries all stored messages for mNumber in ascending time order, turns each row into an
     * SMSData, installs a fresh adapter over them and scrolls to the last one.
     */
    void FillData() {
		Log.i(TAG, "FillData...");

		// The old adapter is emptied and dropped, since a new one is built below.
		if (m_adapter != null) {
			m_adapter.clear();
			m_adapter = null;
		}

		int endPosition = 0;
		m_records = new ArrayList<SMSData>();
		SMSData oItem;

		di = new DatabaseInterface(getBaseContext());
		String projection[] = new String[] {
				"_id",
				"_number",
				"time",
				"_text",
				"_type",
				"_file",
				"_mediatype"
				};

		Cursor c = null;
		// When the returned string contains "%", it is used as a LIKE wildcard pattern; otherwise
		// an exact match on the _number column is used.
		String searchNumber = CallBroadcastReceiver
				.getSearchNumberString(mNumber);
		if (searchNumber.contains("%")) {
			c = di.query("smshistory", projection,
					"_number LIKE ?", new String[] { searchNumber },
					"time ASC");
		} else {
			c = di.query("smshistory", projection,
					"_number=?", new String[] { searchNumber },
					"time ASC");
		}

		if (c != null) {
			if (c.moveToFirst()) {
				endPosition = c.getCount();
				// A row that throws while being read is logged and skipped, and the loop goes on;
				// endPosition still counts it, since it comes from the cursor count.
				do {
					try {
						oItem = new SMSData(
								c.getLong(c.getColumnIndex("time")),
								c.getString(c.getColumnIndex("_text")),
								c.getInt(c.getColumnIndex("_type")));
						oItem.mFilePath = c.getString(c.getColumnIndex("_file"));
						oItem.mDatabaseID = c.getLong(c.getColumnIndex("_id"));
						// Each item gets this screen's number rather than the stored _number
						// value, which a LIKE match may have matched in another form.
						oItem.mNumber = mNumber;
						oItem.mMediaType = c.getInt(c.getColumnIndex("_mediatype"));
						m_records.add(oItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.i(TAG, "data: ID:["
							+ c.getInt(c
									.getColumnIndex("_id"))
							+ "], Type:"
							+ c.getInt(c
									.getColumnIndex("_type")));
				} while (c.moveToNext());
			}
			c.close();
		}

		di.close();

		// items and subItems inside the adapter alias m_records, so adapter.add also grows
		// m_records.
		m_adapter = new RecordsAdapter(this, R.layout.conversation_row,m_records);

		this.setListAdapter(m_adapter);

		getListView().setSelected(true);

		// Selecting the last row scrolls to the newest message; with 12 rows it selects position
		// 11. With no rows nothing is selected.
		if (endPosition > 0) {
			getListView().setSelection(endPosition - 1);
		}

		m_adapter.notifyDataSetChanged();
	}
    
    /**
     * Appends every loaded record to the adapter; the transcript mode is set just before the last
     * one, so the list keeps scrolling to the bottom.
     */
    void udpateAdapter() {
    	Log.i(TAG, "record:"+m_records.size());
    	if ((m_records != null) && (m_records.size() > 0)) {
    		int size = m_records.size();
    		Log.i(TAG, "record:"+size);
    		for(int i=0;i<size;i++) {
    			if ( i == (size -1) ) {
    				getListView().setTranscriptMode(
    					    ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL );
    			}
    			m_adapter.add(m_records.get(i));
    			Log.i(TAG, "add to adapter: "+i);
    		}
    		getListView().setSelected(true);
    		getListView().setSelection(size - 1);
        } 
    }
    
    /**
     * Releases the shared handler slots, saves the typed draft into the contact record and
     * remembers the scroll position for onResume.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.i(TAG, "onPause");
    	// The slot is cleared only if it still holds this handler, so another screen that
    	// registered later keeps its registration.
    	if ( mHandler.equals(SmsBroadcastReceiver.registeredHandler)) {
			SmsBroadcastReceiver.registeredHandler = null;
    	}
		isActive = false;
    	
    	// The draft is saved only when a contact record exists for the number; otherwise the typed
    	// text is not kept.
    	UserEntryListView ue = DatabaseInterface.getRecFromNumber(mNumber, this);
    	if ( ue != null ) {
    		ue.mDraftMsg = mSendMessage.getText().toString();
    		DatabaseInterface.updateNumber(mNumber, ue, this);
    	}
    	this.storeScrollPosition();
    	FBService.unRegisterForStatusupdate(mHandler);
    }

	/**
	 * Saves the first visible index and the pixel top of its view; setSelectionFromTop later uses
	 * both to return to the same pixel position, with 0 used when no child view exists.
	 */
	private void storeScrollPosition() {
		mLastScrollPosition = this.mList.getFirstVisiblePosition();
		View v = this.mList.getChildAt(0);
		mLastTopPosition = (v == null) ? 0 : v.getTop();
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
		isActive = true;
		Log.i(TAG, "BlockedSMSLog: onRestart");
	}
    
    @Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		// Clearing mAd makes mHandler skip ad refreshes while stopped; onResume finds the view
		// again.
		mAd = null;
		isActive = false;
	}
    
    /**
     * Opens singleSMS for the tapped message, identified by its time.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	Bundle oBundle = new Bundle();
    	
    	// The hidden timelong view holds the message time in milliseconds as decimal text, written
    	// there by getView.
    	String longTime = ((TextView)v.findViewById(R.id.timelong)).getText().toString();
    	oBundle.putLong(singleSMS.BUNDLE_MESSAGE_TIME, Long.parseLong(longTime) );
    	Intent oIntent = new  Intent(this, singleSMS.class);
    	oIntent.putExtras(oBundle);
    	startActivity(oIntent);
    	
    	super.onListItemClick(l, v, position, id);
    }

    
	@Override
	public void onClick(View v) {
		
		Log.i(TAG, "onClick : main:"+v.getId());
		switch (v.getId()) {

		case R.id.android_im_smily:
			showSmileyDialog();
			break;

		case R.id.android_im_button:
			// Only text that is not blank after trimming is sent; for example "  hi " is sent as
			// "hi", while "   " sends nothing and leaves the box unchanged.
			if (!TextUtils.isEmpty(mSendMessage.getText().toString())) {

				String smstext = mSendMessage.getText().toString();
				smstext = smstext.trim();
				if (TextUtils.isEmpty(smstext)) {
					Log.i(TAG, "tmpSMSText = null");
					break;
				}
				Log.i(TAG, "smstext = " + smstext + " length = " + smstext.length());

				String tmpSMSMText = smstext;
				Log.i(TAG, "tmpSMSMText = " + tmpSMSMText + " length = "
						+ tmpSMSMText.length());
				long time = System.currentTimeMillis();

				// Type 1 is the starting value; sendFBMessage overwrites it with the sending or
				// failed type when the send does not go through.
				SMSData data = new SMSData(time, tmpSMSMText, 1);
				data.mNumber = mNumber;

				// Stores the row and sets data.mDatabaseID before the item is shown, so later
				// deletes and transfers can find it.
				sendFBMessage(data, this);
				m_adapter.add(data);
				m_adapter.notifyDataSetChanged();
				// Clearing the box fires mTextEditorWatcher, which resets the counter to "1/0".
				mSendMessage.setText("");
			}
			break;
		// Taps on the media thumbnail, either the contact's or the user's, carry the SMSData in
		// the view tag, which getView sets.
		case R.id.othimageView:
		case R.id.myimageView: {
			SMSData msg = (SMSData) v.getTag();
			if (msg != null) {
				// A location message opens the URL parsed from its text; any other media opens its
				// local file with the MIME type looked up from the file extension.
				if (msg.mMediaType == MMSHelper.MediaMessageType.Location) {
					String link = MMSHelper.parseUrlFromMessage(msg.mMessage);
					if (!TextUtils.isEmpty(link)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(link));
						startActivity(intent);
					}
				} else if (!TextUtils.isEmpty(msg.mFilePath)) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					File file = new File(msg.mFilePath);
					viewIntent.setDataAndType(Uri.fromFile(file), MimeTypeMap
							.getSingleton().getMimeTypeFromExtension(
									MMSHelper.getExtension(msg.mFilePath)));
					startActivity(viewIntent);
				}
			}
		}
			break;
		// The Download button on a received image or audio row: it hides itself and starts the
		// transfer, and getView keeps it hidden while UploadFileManager has an entry for that
		// message id.
		case R.id.otherbutton: {
			Log.i(TAG, "onClick : other button");
			SMSData msg = (SMSData) v.getTag();
			if (msg != null) {
				v.setVisibility(View.GONE);
				UploadMediaFile download = new UploadMediaFile(this, null, "",
						null, msg);
				download.execute();
			}
		}
			break;
		}

	}

	/**
	 * Sets only mType and writes nothing to the database: sent when FBService accepts the message,
	 * otherwise sending if the "off_support" setting is on (default true), or failed if it is off.
	 */
	public static void sendFBMultimediaMessage(SMSData data, Context context) {
		if (FBService.fbSerivce != null && FBService.fbSerivce.sendMsg(data.mNumber, data.mMessage)) {
			data.mType = MMSHelper.NATIVE_MMS_SENT;
		} else {
			if (SettingPreference.getBoolValue(
					"off_support",
					true, context)) {
				data.mType = MMSHelper.NATIVE_MMS_SENDING;
			} else {
				data.mType = MMSHelper.NATIVE_MMS_SENT_FAIL;
			}
		}

	}

	/**
	 * Writes a history row in every case and stores its id in data; the stored type is outgoing on
	 * success, sending when "off_support" is on (default true), or failed otherwise.
	 */
	public static void sendFBMessage(SMSData data, Context context) {
		if (FBService.fbSerivce != null && FBService.fbSerivce.sendMsg(data.mNumber, data.mMessage)) {
			data.mDatabaseID = SmsBroadcastReceiver.addMessageInDatabase(
					context, "" + data.mTime, mNumber, data.mMessage,
					SmsHistoryTable.SMS_TYPE_OUTGOING, "");
		} else { // put the SMS in DB with Pending status
			if (SettingPreference.getBoolValue(
					"off_support",
					true, context)) {
				data.mDatabaseID = SmsBroadcastReceiver.addMessageInDatabase(
						context, "" + data.mTime, mNumber, data.mMessage,
						SmsHistoryTable.SMS_TYPE_OUTGOING_SENDING, "");
				data.mType = SmsHistoryTable.SMS_TYPE_OUTGOING_SENDING;
			} else {
				data.mDatabaseID = SmsBroadcastReceiver.addMessageInDatabase(
						context, "" + data.mTime, mNumber, data.mMessage,
						SmsHistoryTable.SMS_TYPE_OUTGOING_FAIL, "");
				data.mType = SmsHistoryTable.SMS_TYPE_OUTGOING_FAIL;
			}
		}

	}
	

	/**
	 * Menu.FIRST is 1, so these ids are 2 and 3, apart from SEND_MMS, SHARE_CONVERSATION and
	 * SEND_MEDIA (4, 5 and 6), which share the same id space.
	 */
	public static final int CLEARALL_ITEM = Menu.FIRST + 1;
	public static final int CALL_ITEM = Menu.FIRST + 2;
	public static final int FIRST_MENU_ID = Menu.FIRST;
    
	/**
	 * Adds three items: delete thread, email conversation and send media.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, CLEARALL_ITEM, 0, "Delete Thread");
		menu.add(0, SHARE_CONVERSATION, 0, "Email Conversation");
		menu.add(0, SEND_MEDIA, 0, "Send Media");

		return result;
	}
   
	/**
	 * After handling an item, the call still passes through to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case CLEARALL_ITEM:
			showConformationDialog(this);
			break;

		case CALL_ITEM:
			Log.d(TAG, "CALL event for number: " + mNumber);

			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + mNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;

		case SEND_MMS: {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", "");
			sendIntent.putExtra("address", mNumber);
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		}
			break;
		// Writes the thread to a text file and offers it through a share chooser; when the file
		// cannot be written, a toast is shown instead.
		case SHARE_CONVERSATION: {
			String msg = "Conversation with " + name;

			File out = generateChat();
			if (out == null) {
				showToast("Can't write the conversation file", Toast.LENGTH_SHORT);
				break;
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
			Uri uri = Uri.fromFile(out);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(sharingIntent, "Send eMail.."));
		}
			break;
		case SEND_MEDIA: {
			Intent sendIntent = new Intent(this, MediaSender.class);
			sendIntent.putExtra("sender", mNumber);
			startActivity(sendIntent);
		}
			break;

		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Writes one line per loaded record and returns the file, or null if any step throws; the file
	 * is marked for deletion when the VM exits.
	 */
	private File generateChat() {
		File chatFile = null;
		FileOutputStream eFileOutputStream = null;
		try {

			// Named with the current time in milliseconds, so each export makes a new file in the
			// external storage root.
			chatFile = new File(Environment.getExternalStorageDirectory(),
					"Converstion" + System.currentTimeMillis());
			eFileOutputStream = new FileOutputStream(chatFile);

			// Create Conversation txt file.
			if (m_records != null) {
				for (int i = 0; i < m_records.size(); i++) {
					SMSData data = m_records.get(i);
					// Each line holds the time as "hh:mmaa, MMM dd", then " - " with the contact's
					// name and ": ", or " - Me:" with no trailing space, then the text and CRLF.
					String dt = DateFormat.format("hh:mmaa, MMM dd", new Date(data.mTime)).toString();
					eFileOutputStream.write(dt.getBytes());
					// Lines follow m_records as loaded, so message texts that getView has
					// rewritten, such as call rows, appear in their rewritten form.
					if (data.isFromOtherParty()) {
						eFileOutputStream.write((" - " + name).getBytes());
						eFileOutputStream.write(": ".getBytes());
					} else {
						eFileOutputStream.write(" - Me:".getBytes());
					}
					eFileOutputStream.write(data.mMessage.getBytes());
					eFileOutputStream.write("\r\n".getBytes());
				}
			}
			return chatFile;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (eFileOutputStream != null) {
				try {
					eFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			chatFile.deleteOnExit();
		}
		return null;
	}
 
	/**
	 * Asks before deleting every stored message for this number; the text names the contact when a
	 * record exists and shows the number otherwise.
	 */
	private void showConformationDialog(Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String message = "Will delete all Messages from [";
		if (user != null) {
			message += user.getName();
		} else {
			message += mNumber;
		}
		message += "].\n" + "Do you want to continue?";

		builder.setTitle("Delete Thread").setMessage(message).setCancelable(true)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// After the delete, a MESSAGE_NEWINCOMING is posted so mHandler
								// reloads the now-empty list.
								CallService.deleteAllFromPrivate(mContext,
										mNumber);
								dialog.cancel();
								mHandler.sendEmptyMessage(MESSAGE_NEWINCOMING);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Any exception from building or showing the toast is swallowed.
	 */
	private void showToast(String str, int duration) {
		try {
			Toast.makeText(mContext.getApplicationContext(), str, duration).show();
		} catch(Exception e) {
			
		}
	}
    
	//AdWhirl Genric
	public void adWhirlGeneric() {
		Log.i("AdWhirl SDK", "adWhirlGeneric() called..");
	}
	
	/**
	 * Scans left to right; at each index it tries each key, sets an image span on the first match
	 * and jumps past it. For "hi :)", the span covers positions 3 to 5 and scanning ends.
	 */
	public static Spannable getSmiledText(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (int i = 0; i < builder.length(); i++) {
			for (Map.Entry<String, Integer> entry : emoricons.entrySet()) {
				int length = entry.getKey().length();
				// The bound check stops keys from reading past the end of the text.
				if (i + length <= builder.length()) {
					CharSequence substring = builder.subSequence(i, i + length);
					if (substring.toString().equals(entry.getKey())) {
						builder.setSpan(new ImageSpan(context,
								entry.getValue().intValue()), i, i + length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Combined with the loop's i++, this makes scanning resume at the first
						// character after the match.
						i = i + length - 1;
						break;
					}
				}
			}
		}
		return builder;
	}
	
	/**
	 * Maps emoticon text to a drawable resource id; a repeated put of a key replaces the earlier
	 * value.
	 */
	private static final HashMap<String, Integer> emoricons = new HashMap<String, Integer>();
	static {
		emoricons.put(":)", Smileys.getSmileyResource(Smileys.HAPPY));
		emoricons.put(":)", Smileys.getSmileyResource(Smileys.HAPPY));
		emoricons.put(";)", Smileys.getSmileyResource(Smileys.WINKING));
		emoricons.put(":D", Smileys.getSmileyResource(Smileys.LAUGHING));
		emoricons.put(":P", Smileys.getSmileyResource(Smileys.TONGUE_STICKING_OUT));
		emoricons.put(":O", Smileys.getSmileyResource(Smileys.SURPRISED));
		emoricons.put(":*", Smileys.getSmileyResource(Smileys.KISSING));
		emoricons.put("B-)", Smileys.getSmileyResource(Smileys.COOL));
		emoricons.put("0:)", Smileys.getSmileyResource(Smileys.ANGEL));
	}
	
	/**
	 * Built on first use and reused on later calls.
	 */
	private AlertDialog mSmileyDialog;
	/**
	 * Builds the picker from three parallel arrays read at the same index, so texts and icons must
	 * be at least as long as names.
	 */
	private void showSmileyDialog() {
		if (mSmileyDialog == null) {
			int[] icons = SmileyParser.DEFAULT_SMILEY_RES_IDS;
			String[] names = getResources().getStringArray(
					R.array.default_smiley_names);
			String[] texts = getResources().getStringArray(
					R.array.default_smiley_texts);
			// Entries keep the first index for each icon; with icons [a, b, a], only indexes 0 and
			// 1 become entries.
			final int N = names.length;

			List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();
			for (int i = 0; i < N; i++) {
				// We might have different ASCII for the same icon, skip it if
				// the icon is already added.
				boolean added = false;
				for (int j = 0; j < i; j++) {
					if (icons[i] == icons[j]) {
						added = true;
						break;
					}
				}
				if (!added) {
					HashMap<String, Object> entry = new HashMap<String, Object>();
					entry.put("icon", icons[i]);
					entry.put("name", names[i]);
					entry.put("text", texts[i]);

					entries.add(entry);
				}
			}

			final SimpleAdapter a = new SimpleAdapter(this, entries,
					R.layout.smiley_menu_item, new String[] { "icon", "name",
							"text" }, new int[] { R.id.smiley_icon,
							R.id.smiley_name, R.id.smiley_text });
			// Icon entries are resource ids, loaded as drawables here; returning false lets
			// SimpleAdapter bind the name and text views itself.
			SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					if (view instanceof ImageView) {
						Drawable img = getResources().getDrawable(
								((Integer) data).intValue());
						((ImageView) view).setImageDrawable(img);
						return true;
					}
					return false;
				}
			};
			a.setViewBinder(viewBinder);

			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle("Select Smiley");
			b.setCancelable(true);
			b.setAdapter(a, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> item = (HashMap<String, Object>) a
							.getItem(which);

					// append adds the smiley text at the end of the compose box, wherever the
					// cursor is.
					mSendMessage.append((String) item.get("text"));
				}
			});

			mSmileyDialog = b.create();
		}
		mSmileyDialog.show();
	}
	
	/**
	 * Returns content with a status icon span over its first character, or unchanged for types
	 * with no icon; content must have at least one character, and the only caller passes " ".
	 */
	public CharSequence strFromMessageType(int type, CharSequence content) {
			 
		SpannableStringBuilder buf = new SpannableStringBuilder(content);
 
		int resId = -1;
		switch (type) {
		case SmsHistoryTable.SMS_TYPE_OUTGOING:
		case MMSHelper.NATIVE_MMS_SENT:
			resId = R.drawable.message_sent;
			break;

		case SmsHistoryTable.SMS_TYPE_OUTGOING_SENDING:
		case MMSHelper.NATIVE_MMS_SENDING:
			resId = R.drawable.message_unsent;
			break;

		case SmsHistoryTable.SMS_TYPE_OUTGOING_FAIL:
		case MMSHelper.NATIVE_MMS_SENT_FAIL:
			resId = R.drawable.ic_sms_failed;
			break;
		case SmsHistoryTable.SMS_TYPE_OUTGOING_DELEVER:
			resId = R.drawable.message_recived;
			break;
		}

		if (resId != -1) {
			buf.setSpan(new ImageSpan(mContext, resId), 0, 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return buf;
	}
	
	/**
	 * Shows message parts and the remainder of the last part at 160 characters each: length 0
	 * shows "1/0", 160 shows "2/0" and 175 shows "2/15".
	 */
	private void updateTextWatcher(int len) {
		
		int cnt = (len/160) + 1;
		int rem = (len % 160);
		
		Log.i("PSB", "Counter:"+cnt+"/"+rem);

		mMsgCounter.setText(cnt + "/" + rem);
		
		this.getApp().touch();
	}
	
	/**
	 * Draws rows from subItems, the list currently shown, while items keeps every loaded row for
	 * the filter to search.
	 */
	private class RecordsAdapter extends ArrayAdapter<SMSData> implements  View.OnLongClickListener, View.OnClickListener {

        /**
         * The full, unfiltered list; it is the same object as m_records.
         */
        private ArrayList<SMSData> items;
        /**
         * Starts as the same list as items and is replaced by each filter result.
         */
        public   ArrayList<SMSData> subItems;
        private PTypeFilter filter;

        public RecordsAdapter(Context context, int textViewResourceId, ArrayList<SMSData> records) {
			super(context, textViewResourceId, records);
			items = records;
			subItems = items;
		}
        
        /**
         * One filter per adapter, created on first request.
         */
        @Override 
	    public Filter getFilter() {
	        if (filter == null) {
	            filter = new PTypeFilter();
	        }
	        return filter;
	    }
		
		@Override
	    public int getCount() {
	        return subItems.size();
	    }

        /**
         * Fills a recycled or newly inflated conversation_row: one of the two side layouts is
         * shown, the other is hidden, and the text, time, status icon and media parts are set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	TextView txtTime = null;
        	TextView txtMessage = null;
        	ImageView mMMSImage = null;
        	
            View v = convertView;
            
            if ( position > (subItems.size()-1)) {
            	v = null;
            } else {
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)BlockedSMSLogListView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.conversation_row, null);
	            }
	            SMSData data = subItems.get(position);
            	RelativeLayout other = null;
            	RelativeLayout me = null;
            	TextView txtMsgType = null;
            	TextView timelong = (TextView)v.findViewById(R.id.timelong);
            	// isFromOtherParty chooses between the contact's side and the user's side of the
            	// row.
            	int type = data.mType;
            	// generateChat labels the same rows with the contact's name.
            	if (data.isFromOtherParty()) {
            		other = (RelativeLayout) v.findViewById(R.id.other_conversation_row);
            		txtMessage = (TextView)other.findViewById(R.id.othtxtMessage);
            		txtTime = (TextView)other.findViewById(R.id.othtxtTime);
            		mMMSImage = (ImageView)other.findViewById(R.id.othimageView);
            		if ( mOtherBitmap != null && !mOtherBitmap.isRecycled() ){
            			ImageView other_photo = (ImageView) other.findViewById(R.id.other_photo);
            			other_photo.setImageBitmap(mOtherBitmap);
            		}	            		
            		other.setVisibility(View.VISIBLE);
            		v.findViewById(R.id.my_conversation_row).setVisibility(View.GONE);
            		
            		// Call rows get fixed text written into the SMSData itself, so once drawn, the
            		// search filter and the email export see this text too.
            		if ( type == SmsHistoryTable.SMS_TYPE_INCOMING_CALL ) {
            			data.mMessage = ":==> Incoming Call";
            		} else if ( type == SmsHistoryTable.SMS_TYPE_MISS_CALL ) {
            			data.mMessage = ":==X Miss Call";
            		}
            	} else {
            		me = (RelativeLayout) v.findViewById(R.id.my_conversation_row);
            		txtMessage = (TextView)me.findViewById(R.id.mytxtMessage);
            		txtTime = (TextView)me.findViewById(R.id.mytxtTime);
            		txtMsgType = (TextView)me.findViewById(R.id.mymsgtype);
            		mMMSImage = (ImageView)me.findViewById(R.id.myimageView);
            		if ( mMyBitmap != null && !mMyBitmap.isRecycled() ) {
	            		ImageView my_photo = (ImageView) me.findViewById(R.id.my_photo);
	            		my_photo.setImageBitmap(mMyBitmap);
            		}
            		me.setVisibility(View.VISIBLE);
            		v.findViewById(R.id.other_conversation_row).setVisibility(View.GONE);
            		
            		if ( type == SmsHistoryTable.SMS_TYPE_OUTGOING_CALL ) {
            			data.mMessage = ":==| Outgoing Call";
            		}
            	}
            	
				// The SMSData is tagged on the text and on the row so the click and long-click
				// handlers can get it back.
				txtMessage.setOnLongClickListener(this);
				txtMessage.setTag(data);
            	v.setOnLongClickListener(this);
				v.setTag(data);
				
				// Types in this inclusive range count as media messages, which depends on the
				// MMSHelper constants lying in one contiguous block.
				if (type >= MMSHelper.NATIVE_MMS_SENT && type <= MMSHelper.NATIVE_MMS_RECEIVING_UNREAD) {
					if (mMMSImage != null) {
						mMMSImage.setVisibility(View.VISIBLE);
						MMSHelper.setMediaThimbnel(data, mMMSImage, mContext);
						mMMSImage.setOnClickListener(BlockedSMSLogListView.this);
						mMMSImage.setOnLongClickListener(this);
						mMMSImage.setTag(data);
					}

					updateForReceivedMediaMessage(data, v);
					// If a transfer for this message id is running, it is pointed at the current
					// SMSData and its progress is redrawn in this row.
					UploadMediaFile uf = UploadFileManager.get(data.mDatabaseID);
					if (uf != null) {
						uf.setSMSData(data);
						uf.updateProgess();
					}
					// Media rows show the media type name in brackets and ignore text and row
					// taps; the thumbnail handles taps instead.
					txtMessage.setText( "[" + MMSHelper.getMediaTypeName(data.mMediaType) + "]" );
					txtMessage.setOnClickListener(null);
					v.setOnClickListener(null);
				} else {
					if (mMMSImage != null) {
						mMMSImage.setVisibility(View.GONE);
					}
					txtMessage.setText(SmileyParser.getInstance().addSmileySpans(data.mMessage));
					txtMessage.setOnClickListener(this);
					v.setOnClickListener(this);
				}
            	data.setView(v);

				// Updated on each draw, so it ends up with whichever row was drawn last.
				mLastSMS = data.mMessage;
				int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
				long when = data.mTime;
				// The raw millisecond time is stored as text here and parsed back by
				// onListItemClick and onClick.
				timelong.setText(""+when);
				// Relative time at minute resolution, with ", " turned into a line break so the
				// date and time sit on two lines.
				txtTime.setText( DateUtils.getRelativeDateTimeString(mContext, when, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString().replaceAll(", ", "\n") );
				
				// Only the user's rows have a status view, so only they get a sent, pending,
				// failed or delivered icon.
				if (txtMsgType != null) {
					txtMsgType.setText(strFromMessageType(type, " "));
				}
            }
            return v;
        }
        
        /**
         * Handles the Download button and the read state of incoming media; the button starts
         * hidden on each call, because rows are recycled.
         */
        private void updateForReceivedMediaMessage(SMSData data, View v) {
			Button bt = (Button) v.findViewById(R.id.otherbutton);
			bt.setVisibility(View.GONE);
			
			// Only rows still in a receiving state are touched; finished media rows just keep the
			// button hidden.
			if (data.mType == MMSHelper.NATIVE_MMS_RECEIVING
					|| data.mType == MMSHelper.NATIVE_MMS_RECEIVING_UNREAD) {
				if ( (data.mMediaType == MMSHelper.MediaMessageType.Image) || (data.mMediaType == MMSHelper.MediaMessageType.Audio) ) {
					UploadMediaFile mf = UploadFileManager.get(data.mDatabaseID);
					if (mf == null) {
						bt.setText("Download");
						bt.setOnClickListener(BlockedSMSLogListView.this);
						bt.setTag(data);
						bt.setVisibility(View.VISIBLE);
					}
				} else {
					// Media that is neither image nor audio is marked received at once, in memory
					// and in the database, so the unread check below no longer matches it.
					data.mType = MMSHelper.NATIVE_MMS_RECEIVED;
					DatabaseInterface.updateMessageType(data.mDatabaseID,
							data.mType, BlockedSMSLogListView.this.mContext);
				}

				// Drawing an unread receiving row downgrades it to receiving and stores that, so
				// it counts as seen.
				if (data.mType == MMSHelper.NATIVE_MMS_RECEIVING_UNREAD) {
					data.mType = MMSHelper.NATIVE_MMS_RECEIVING;
					DatabaseInterface.updateMessageType(data.mDatabaseID,
							data.mType, BlockedSMSLogListView.this.mContext);
				}
			}
		}
        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread, as Filter
         * does.
         */
        private class PTypeFilter extends Filter {
     	   
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // getCount and getView follow subItems, so this swap is what changes the visible
                // rows.
                subItems = (ArrayList<SMSData>) results.values;
                notifyDataSetChanged();
            }

            /**
             * An empty constraint returns items itself; otherwise it keeps rows whose text
             * contains the constraint, ignoring case, so "HeLLo" matches "say hello".
             */
            @Override
            protected FilterResults performFiltering(CharSequence contraint) {
                FilterResults results = new FilterResults();
                ArrayList<SMSData> filtered = new ArrayList<SMSData>();
        
                if (contraint == null || contraint.toString().length() <= 0) {
                	synchronized(items) {

                		results.values = items;
                		results.count = items.size();
					}
                } else {
		           // Searches items, the full list, so each new query starts over rather than
		           // narrowing the previous result.
		           for (int i=0; i < items.size(); i++) {
		        	   SMSData si = items.get(i);
		        	   if (si.mMessage.toLowerCase().contains(contraint.toString().toLowerCase())) {
		        		   filtered.add(si);
		        	   }
		           }
		           
		           results.values = filtered;
		           results.count = filtered.size();
                }
                return results;
            }
        }
        	
        /**
         * Offers delete, forward and copy for messages, and only delete for call rows; the scroll
         * position is saved first so a reload after a delete can restore it.
         */
        @Override
    	public boolean onLongClick(View v) {
    		  
    		Log.i(TAG, "onLongClick: id["+v.getId()+"]");
    		
    		final SMSData data = getDataFromView(v);
    		BlockedSMSLogListView.this.storeScrollPosition();
        	
    		final CharSequence[] items;
    		
    		// Call entries offer only the delete option.
    		if ( data.mType == SmsHistoryTable.SMS_TYPE_INCOMING_CALL || data.mType == SmsHistoryTable.SMS_TYPE_MISS_CALL || data.mType == SmsHistoryTable.SMS_TYPE_OUTGOING_CALL ) {
    	    	CharSequence[] values = { "Delete message"};
    	    	items = values;
    		} else {
		    	CharSequence[] values = { "Delete message", "Forward", "Copy Message" };
		    	items = values;
    		}
		    	
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Message options");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	switch( item) {
				    	case 0://Delete Message
				    		// Deletes by message time; a time of 0 skips the delete. The list is
				    		// then reloaded and the scroll restored, and any attached file is
				    		// removed.
				    		if ( data.mTime != 0 ) {
				    			CallService.deleteFromPrivate(BlockedSMSLogListView.this, data.mTime);
				    			if (m_adapter != null) {
									m_adapter.clear();
								}
				    			FillData();
								if (mLastScrollPosition != -1) {
									BlockedSMSLogListView.this.getListView()
											.setSelectionFromTop(mLastScrollPosition,
													mLastTopPosition);
								}
				    			if ( !TextUtils.isEmpty(data.mFilePath) ) {
									File file = new File(data.mFilePath);
									file.delete();
								}
				    		}
				    		break;
				    	// Non-media text opens the SMS composer with the body filled in and no
				    	// address; sent or received media is shared with its file as the stream,
				    	// typed image/jpeg.
				    	case 1:
				    		//forward
				    		if ( data.mType != MMSHelper.NATIVE_MMS_SENT && data.mType != MMSHelper.NATIVE_MMS_RECEIVED) {
								Log.i(TAG, "SMS Message forward");
								Intent sendIntent = new Intent(Intent.ACTION_VIEW);
								sendIntent.putExtra("sms_body", data.mMessage);
								sendIntent.putExtra("address", "");
								sendIntent.setType("vnd.android-dir/mms-sms");
								startActivity(sendIntent);
							} else {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.putExtra("sms_body", data.mMessage);
								
								sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data.mFilePath));
								sendIntent.setType("image/jpeg");
								startActivity(sendIntent);
							}
				    		break;
				    	// Copies the message text to the clipboard.
				    	case 2:
				    		//Copy
				    		ClipboardManager clipboard = (ClipboardManager) BlockedSMSLogListView.this.getSystemService(Context.CLIPBOARD_SERVICE); 
				    		clipboard.setText(data.mMessage);
				    		break;
				    	case 3:
				    		//Zoom
				    		Bundle oBundle = new Bundle();
					    	oBundle.putLong(singleSMS.BUNDLE_MESSAGE_TIME, data.mTime );
							Intent oIntent = new  Intent(mContext, singleSMS.class);
					    	oIntent.putExtras(oBundle);
					    	startActivity(oIntent);
				    		break;
			    	}
			    	dialog.cancel();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
    		return true;
    		
    	}
    	
    	/**
    	 * Returns null when the tag is missing or is not an SMSData.
    	 */
    	private SMSData getDataFromView(View v) {
    		SMSData idata = null;
    		if ( v.getTag() instanceof SMSData ) {
    			idata = (SMSData) v.getTag();
    		}
    		return idata;
    	}

		/**
		 * Opens ZoomActivity for the tapped message, found by the time stored in the row's hidden
		 * timelong view.
		 */
		@Override
		public void onClick(View v) {
			
			Log.i(TAG, "Onclick: id["+v.getId()+"]");
			
			// A tap on a message text walks up the parents to the row root, because timelong sits
			// outside the text's own layout.
			if ( ( v.getId() == R.id.mytxtMessage ) || (v.getId() == R.id.othtxtMessage ) ) {
				View rootView = v;
				// The walk stops at null if no ancestor has the root id; in that case nothing
				// opens.
				while( rootView != null && rootView.getId() != R.id.root_conversation_view ) {
					Log.i(TAG, "rootView: id["+rootView.getId()+"]");
					rootView = (View) rootView.getParent();
				}
				
				if ( rootView != null && rootView.getId() == R.id.root_conversation_view){
					TextView mTime = (TextView)rootView.findViewById(R.id.timelong);
					String longTime = mTime.getText().toString();
					Log.i(TAG, "Onclick: Time ---> "+longTime + " String = "+DateUtils.getRelativeDateTimeString(mContext, Long.parseLong(longTime), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE) );
					//Show full content.
					Intent intent = new Intent(mContext, ZoomActivity.class);
					intent.putExtra("msgTime", Long.parseLong(longTime));
					startActivity(intent);
				}
			} else {
				// A tap on the row itself checks which side is visible to choose the text view; if
				// the contact's side is hidden, the user's text is used.
				RelativeLayout other = (RelativeLayout) v.findViewById(R.id.other_conversation_row);
				TextView txtMessage;
				if ( other != null && other.getVisibility() == View.GONE ) {
					txtMessage = (TextView) v.findViewById(R.id.mytxtMessage);
				} else {
					txtMessage = (TextView) v.findViewById(R.id.othtxtMessage);
				}
				
				if (txtMessage != null) {
					TextView mTime = (TextView) v.findViewById(R.id.timelong);
					String longTime = mTime.getText().toString();
					Log.i(TAG, "Onclick: Time ---> " + longTime + " String = "
							+ DateUtils.getRelativeDateTimeString(mContext,
									Long.parseLong(longTime),
									System.currentTimeMillis(),
									DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE));
					// Show full content.
					Intent intent = new Intent(mContext, ZoomActivity.class);
					intent.putExtra("msgTime", Long.parseLong(longTime));
					startActivity(intent);
				}
			}
		}
    }
}
