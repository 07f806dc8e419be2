/*
 * Shows the conversation list for the signed-in account. Grouped rows from the smshistory table
 * become Conversation objects, carrying roster presence where available, and ArryContactsAdapter
 * displays them. Its filter narrows the list by name or number as the search box text changes.
 * mHandler is registered with SmsBroadcastReceiver and FBService, and it rebuilds the cursor, list
 * and adapter when it gets message 1 or 201. onPause and onStop close the database and cursor, and
 * onRestart reopens them. onCreate also gates entry: unless a password extra matches, the stored
 * password is empty, or this is the first run, it starts PINLockActivity and finishes.
 */
package com.talratec.smsboxad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.markupartist.android.widget.ActionBar;
import com.talratec.smsboxad.DatabaseInterface.SmsHistoryTable;
import com.ti.asmack.R;
import com.ti.fbchat.facebook.FBNotification;
import com.ti.fbchat.facebook.FBService;
import com.ti.fbchat.facebook.SignInForm;

import java.util.ArrayList;

import org.jivesoftware.smack.Roster;

public class MainTabActivity extends CustomListActivity {
	public static final String VERSION = "1.0.7 21Jun12";
	public static final boolean isAdTestMode  = false;
	public static final boolean isLiteVersion = true;
    public final static int MESSAGE_EXIT = 101;
	public final static String TAG = "MainActivity";
	public final static String EXTRA_ACTIVETAB = "active_tab";
	public final static String EXTRA_PASS = "password";
	public static final String EXTRA_TIME = "execute_time";
	
	private Context mContext = null;
	/**
	 * Static, so they are decoded once per process in onCreate and shared by every instance; the
	 * adapter uses them as the photo placeholder and the presence icons.
	 */
	public static Bitmap mDefaultImage = null;
	public static Bitmap mPresenceAvailabeImage = null;
	public static Bitmap mPresenceUnavailableImage = null;
	/**
	 * Set each time showSecurityInput inflates its dialog; the dialog's listeners read the typed
	 * password from it.
	 */
	private static EditText passText;
	/**
	 * Static, so a successful unlock carries over to later instances in the same process until
	 * onDestroy clears it.
	 */
	private static boolean isAuthenticate = false;
	/**
	 * onCreate opens the search box only when this is non-empty; showSearchBox and hideSearchBox
	 * both reset it to "".
	 */
	public static String mSearchString = "";
	private boolean isActive = false;
	ActionBar actionBar = null;
	private EditText searchBox = null;
	private ActionBar.Action refereshAction = null;
	AdView mAd = null;
	DatabaseInterface di = null;
	Cursor contactsCursor = null;
	ArrayList<Conversation> mConversationList = null;
	ArrayAdapter<Conversation> mArrayAdapter = null;
	int mSmsType = 0;
	/**
	 * Column order matters: getConversationArry reads the unread count by position 5. Aliasing
	 * MAX(time) as time lets getColumnIndex("time") find it. The SUM adds 1 for each grouped row
	 * whose _type is like '2' or '134'. With a single MAX aggregate, SQLite takes the bare columns
	 * such as _text and _type from the row holding the latest time.
	 */
	String projection[] = new String[] {
			"_id",
			"_number",
			"MAX(time) time", 
			"_text", 
			"_type", 
			"SUM(like(_type,'2') or like(_type,'134')) count",
			"_numberShort",
			"_ownernumber",
	};
	
	/**
	 * Menu ids are offsets from Menu.FIRST; onMenuItemSelected switches on SHARE_ITEM, EXIT_ITEM
	 * and HISTORY_ITEM.
	 */
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int SHARE_ITEM = Menu.FIRST + 1;
	public static final int EXIT_ITEM = Menu.FIRST + 2;
	public static final int CHANGE_STATUS_ITEM = Menu.FIRST + 3;	
	public static final int HISTORY_ITEM = Menu.FIRST + 4;
	/**
	 * Overwritten in onCreate from EXTRA_ACTIVETAB, which also falls back to 2.
	 */
	int activeTab = 2;
	private Bitmap mOwnerImage = null;
	/**
	 * isValidIMEI compares the device id against these entries.
	 */
	private String[] mIMEIList = new String[] { 
		"352666040573893",
		"351863041328291",
			"355310047358183"
	};
	public static final int mAdRefresh = 0;
	
	  @Override
	    public void onBackPressed() {
		  // Back first closes an open search box, which also clears the filter; only a second
		  // press leaves the activity.
		  if (searchBox.getVisibility()==View.VISIBLE) {
				hideSearchBox();
		  } else {
			  super.onBackPressed();	
		  }
	  }

	/**
	 * Obtained at the end of onCreate.
	 */
	PowerManager mPM = null;
	PowerManager.WakeLock mWL = null;
	/**
	 * Runs a fresh query; createCursor rebuilds mConversationList as a side effect. A new adapter
	 * is then needed because the old one still points at the previous list. Because the new
	 * adapter starts unfiltered, any search filter is dropped.
	 */
	private void reloadDatafromDB() {
		if (contactsCursor!=null) {
			try {
				// The old cursor is closed before it is replaced; a failure while closing is only
				// logged, and the requery goes ahead.
				contactsCursor.close();
				contactsCursor = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		contactsCursor = createCursor();
		
		mArrayAdapter = new ArryContactsAdapter(this, mConversationList);
		setListAdapter(mArrayAdapter);
	}

	private void hideSearchBox() {
		searchBox.setVisibility(View.GONE);
		// Clearing the text goes through filterTextWatcher once it is attached. An empty prefix
		// makes PTypeFilter return every item.
		searchBox.setText("");
		mSearchString = "";	 	
		getListView().setTextFilterEnabled(false); 
	} 
	
	private void showSearchBox() {
		searchBox.setVisibility(View.VISIBLE);
		// Focus triggers the listener set in onCreate, which forces the soft keyboard to show.
		searchBox.requestFocus();
		searchBox.setText("");
		 getListView().setTextFilterEnabled(true);
		mSearchString="";
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
		
		// Replaced by the base context a few lines below.
		mContext = getApplicationContext();
		boolean isFirstRun = false;
		
		// Must run before createActionBar, because refreshOwnStatus uses
		// SmileyParser.getInstance().
		SmileyParser.init(this);
		if (mDefaultImage == null) {
			mDefaultImage = BitmapFactory.decodeResource(
					getResources(),
					R.drawable.unknown);
		}
		if (mPresenceAvailabeImage == null) {
			mPresenceAvailabeImage = BitmapFactory.decodeResource(
					getResources(),
					R.drawable.presence_active);
		}
		if (mPresenceUnavailableImage == null) {
			mPresenceUnavailableImage = BitmapFactory.decodeResource(
					getResources(),
					R.drawable.presence_inactive);
		}
		
		//check for account ...
		if (TextUtils.isEmpty(SettingPreference.getValue("google_user", this))) {
			
			//show auth dialog 
	        Intent intent = new Intent(this, SignInForm.class);
	        // The sign-in form is started without finishing this activity, so the rest of onCreate
	        // still runs.
	        startActivity(intent);
		}
		//if first time run, auto hide 
		ChangeLog cl = new ChangeLog(this);
		// On the first run, the PrivateMainTabActivity component is disabled and the config flag
		// is cleared, so this happens once. isFirstRun also skips the PIN lock further down.
		if (cl.firstRun() && Config.getBoolValue(this, Config.ISFIRST_TIME_UP, true)) {
			isFirstRun = true;
			setHideApplication(this, true);
			Config.setBooleanValue(Config.ISFIRST_TIME_UP, false, this);
		}
		//reset unread smscount ...
		SettingPreference.setPrivateUnopenSMS(0, this);	
		
		// The database and the list must exist before the adapter is built; createCursor fills
		// mConversationList.
		di = new DatabaseInterface(getBaseContext());
		contactsCursor = createCursor();
		
		setContentView(R.layout.conversationlist);
		mArrayAdapter = new ArryContactsAdapter(this, mConversationList);
		 setListAdapter(mArrayAdapter);
		 
		mContext = getBaseContext();
		
		// The default tab is 2 when the launching intent carries no extra.
		activeTab = getIntent().getIntExtra(EXTRA_ACTIVETAB, 2);
		Log.i(TAG, "receive: intent:" + getIntent());
		String passExtra = getIntent().getStringExtra(EXTRA_PASS);
		// A password extra equal to the stored password unlocks without the lock screen.
		// EXTRA_TIME is read only for the log line.
		if (!TextUtils.isEmpty(passExtra) && passExtra.equals(SettingPreference.getPassword(mContext))) {
			long intentTime = System.currentTimeMillis();
			Log.i(TAG, "Intent valid...:IntentTime:" + getIntent().getLongExtra(EXTRA_TIME, intentTime) + ", CurrTime: " + intentTime);
			isAuthenticate = true;
		}
		
		SettingPreference.incrementAppOpenCounter(this);
		//Ads stuff come to here...
		mAd = (AdView)findViewById(R.id.adView);
		// Ad loading goes through setAdView with no keywords.
		mAd.setAdListener(new MyAdListener());
		Log.i(TAG, "AdMob requeqst.");
	    setAdView(mAd, this);
		
		//Handler msgs
		mHandler.sendEmptyMessageDelayed(2, 0);
		
		//Searchbox
		searchBox = (EditText) findViewById(R.id.search_text);
		
		// When the box gains focus, the window's soft input mode is set to always show the
		// keyboard.
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean focus) {
				if (focus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		if (!TextUtils.isEmpty(mSearchString)) {
			showSearchBox();
		} else {
			hideSearchBox();
		}
		 
		// The watcher is attached after the initial hide/show, so that first clear does not run
		// the filter.
		searchBox.addTextChangedListener(filterTextWatcher);		
		
		//check for password
		String pass = SettingPreference.getPassword(mContext);
		// An empty stored password counts as unlocked; a null one does not.
		if (pass!=null && TextUtils.isEmpty(pass)) {
			//already unlock
			isAuthenticate = true;
		}
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		createActionBar();			
		
		// The lock screen replaces this activity, which finishes. The code after this still runs
		// in the finishing instance.
		if (!isAuthenticate && !isFirstRun) {
			Intent intent = new Intent(this, PINLockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}

		// In the lite build, a warning appears when both the free and paid builds are installed.
		if (isLiteVersion && Helper.isBothVersionInstalled(this)) {
			showWarningDialog();
		}
		// The exit dialog sets "isexited". On the next launch the flag is cleared and the chat
		// service is restarted.
		if (SettingPreference.getBoolValue("isexited", this)) {
			//app existed
			SettingPreference.setBoolValue("isexited", false, this);
			//start service
			 FBService.restartService(this);
		}
		//start call service
		startService(new Intent(this, CallService.class));
		
		//get power manager
		mPM  = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Rating-prompt bookkeeping on each launch.
	    AppRater.app_launched(this);
	    
	}
	
	 private void createActionBar() {
		 // The search and refresh actions override performAction, so a tap runs local code instead
		 // of the action's default intent handling.
		 ActionBar.Action searchAction = new ActionBar.IntentAction(this, 
	         		new Intent(this, MainTabActivity.class), R.drawable.search) {
					@Override
					public void performAction(View view) {
						if (searchBox.getVisibility()==View.GONE) {
							showSearchBox();
						} else {
							hideSearchBox();
						}
					}
				};
				actionBar.addAction(searchAction);
		 
		 	ActionBar.Action contactAction = new ActionBar.IntentAction(this, 
		        		new Intent(this, smartcall.class), R.drawable.people_menu_people_tab_icon);				
		 actionBar.addAction(contactAction);
				
		 	refereshAction = new ActionBar.IntentAction(this, 
		        		new Intent(this, MainTabActivity.class), android.R.drawable.ic_popup_sync) {
					// When disconnected, the service is restarted; otherwise refresh starts the
					// spin animation. In both cases the list and the title are then reloaded.
					public void performAction(View view) {
						if (!FBService.isConnected()) {
							FBService.restartService(MainTabActivity.this);
						} else {
							refresh();
						}
						 reloadDatafromDB();
						 refreshOwnStatus(false);
						completeRefresh();
					}
				};		
		 actionBar.addAction(refereshAction);
		 
		 ActionBar.Action settingAction = new ActionBar.IntentAction(this, 
		        		new Intent(this, SettingPreference.class), R.drawable.ic_menu_preferences);
		 actionBar.addAction(settingAction);	 		 
		 
		 // This runs after refereshAction is assigned, because refresh does nothing while that
		 // field is null.
		 refresh();
		 refreshOwnStatus(true);
	 }

	 /**
	  * The title prefix is chosen by whether FBService reports a connection; smiley spans are
	  * applied to the prefix plus the own name.
	  */
	 public void refreshOwnStatus(boolean updateImage) {
			boolean isOnline = false;
			
			if (FBService.fbSerivce!=null && FBService.fbSerivce.isFBServiceConnected()) {
				isOnline = true;
			}
			actionBar.setTitle(  SmileyParser.getInstance().addSmileySpans(
					(isOnline  ? ":==>" : ":==|") +  FBService.getOwnName(this))
				);
			if (updateImage) {
				//keep old image to recycle it
				Bitmap tmp = mOwnerImage;
				mOwnerImage = FBService.getOwnImage(this);
				if (mOwnerImage!=null) {
					actionBar.setHomeImage(mOwnerImage);
				}
				if (tmp!=null && !tmp.isRecycled()) {
					tmp.recycle();
				}
			}
			
		} 

	/**
	 * Opens the system chooser with a fixed plain-text invitation.
	 */
	public void share() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "About PFC");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, you should get PFC. It's an Android app that lets you hide facebook chat. Download: http://goo.gl/Ye1fi");
		startActivity(Intent.createChooser(sendIntent, "Tell a Friend"));					
	}
	 /**
	  * Any previous animation is cleared first. An infinite rotation is then started only while
	  * FBService reports a contact sync running.
	  */
	 public void refresh() {
	  // Start animation
		 if (refereshAction!=null) {
			 completeRefresh();
			 if (FBService.fbSerivce!=null) {
				 if (FBService.fbSerivce.isContactSyncRunning()) {
					 ImageButton iv = (ImageButton)refereshAction.getImageButton();
					 final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.anim_refresh);
					 rotation.setRepeatCount(Animation.INFINITE);
					 iv.startAnimation(rotation);
				 }
			 }
		 }
	 }

	  public void completeRefresh() {
	    // Stop animation

		 if (refereshAction!=null) {
			 // Clears whatever animation refresh started on the refresh button.
			 ImageButton iv = (ImageButton)refereshAction.getImageButton();
			 iv.clearAnimation();
		 }
	  }	

	private void setTabVisible() {
		Log.i(TAG, "setTabVisible");
	}
	
	/**
	 * Synchronized so that two reloads cannot interleave over di and mConversationList. onPause
	 * and onStop null out di, so it is reopened here. Rows are limited to the stored "google_user"
	 * owner, grouped by _numberShort and ordered newest first. The resulting list replaces
	 * mConversationList as a side effect.
	 */
	private synchronized Cursor createCursor() {
		Cursor crs = null;
		if (di==null) {
			di = new DatabaseInterface(getBaseContext());
		}
		
		String  whereStr = "_ownernumber = '" +
				SettingPreference.getValue("google_user", this) +"'";
		
		crs 		= di.query("smshistory", projection, 
		whereStr, null, "_numberShort",  "time DESC");
        mConversationList=getConversationArry(this, crs);
		return crs;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-claims SMS callbacks, which onPause may have released.
		SmsBroadcastReceiver.registeredHandler = mHandler;
		
		if (di==null) {
			di = new DatabaseInterface(getBaseContext());
		}
		
		//reset unread smscount ...
		SettingPreference.setPrivateUnopenSMS(0, this);		
		
		// onStop nulls the cursor, so after a stop the query normally runs again here.
		if (contactsCursor==null) {
			contactsCursor = createCursor();
		}else {
			Log.i("INFO", "Not Exicuting query again");
		}
		mArrayAdapter = new ArryContactsAdapter(this, mConversationList);
		 setListAdapter(mArrayAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		//clear private notification if any 
		SmsBroadcastReceiver.removePrivateNotification(this);
		
		isActive = true;
		// Registers for both SMS callbacks and status updates. The code 201 matches the status
		// case in mHandler.
		SmsBroadcastReceiver.registeredHandler = mHandler;
		Log.i(TAG, "OnResume");
		FBService.registerForStatusupdate(mHandler, 201);
		refreshOwnStatus(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		// Unregisters only if the registered handler is still this one, so another screen's
		// registration is left in place.
		if (mHandler.equals(SmsBroadcastReceiver.registeredHandler)) {
			SmsBroadcastReceiver.registeredHandler =null; 
		}
		Log.i(TAG, "onPause");
		
		// Closes the database and cursor so nothing stays open in the background; onRestart and
		// createCursor reopen them.
		if (di!=null) {
			di.close();
		}
		di = null;
		
		if (contactsCursor!=null) {
			contactsCursor.close();
		}
		contactsCursor = null;
		FBService.unRegisterForStatusupdate(mHandler);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		isActive = false;
		// The same cleanup as onPause. The null checks make a second pass harmless.
		if (di!=null) {
			di.close();
			di = null;
		}
		if (contactsCursor!=null) {
			contactsCursor.close();
			contactsCursor = null;
		}
	}

	/**
	 * Runs on the main thread. What 1 only rebuilds the list. 201 also clears the refresh
	 * animation and updates the title text without reloading the owner image.
	 */
	Handler mHandler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				reloadDatafromDB();
				break;		
			case 201:
				reloadDatafromDB();
				completeRefresh();
				refreshOwnStatus(false);
				break;
			default:
				break;
			}
		 }
		};
	
	void showTabs() {
			
			 // Opens the history screen with sms_type 0.
			 Intent intent = new Intent(this, BlockedSMSLog.class);
			 intent.putExtra("sms_type", 0);
			startActivity(intent);
			
			// In the lite build, the upgrade dialog shows whenever the open counter is a multiple
			// of ten. For example, a counter of 20 gives 20%10 == 0 and shows it, while 21 does
			// not.
			if ((SettingPreference.getOpenCounter(this)%10)==0 && isLiteVersion) {
				showLiteVersionDialog();
			}
	}

	
	
	/**
	 * Asks the launcher, through its install-shortcut broadcast, to add an icon that starts this
	 * activity in a new task. An empty name falls back to a fixed label.
	 */
	public static void createShortCut(Context context, String appName) {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setComponent(new ComponentName(context, MainTabActivity.class));
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (TextUtils.isEmpty(appName)) ? "Private Facebook Chat" : appName);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		context.sendBroadcast(intent, null);
	}	
	
	/**
	 * The positive button opens the store page through a market: URI and closes the dialog.
	 */
	private void showLiteVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.list_verdialog_title))
			.setMessage(getString(R.string.list_verdialog_line1)+"\n"+getString(R.string.list_verdialog_line2))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.list_verdialog_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ti.fbchat"));
						startActivity(intent);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Informational only; its Ok button has no listener.
	 */
	private void showWarningDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning")
				.setMessage("Free and Paid both version installed in you device.\nNote: Please import before uninstalling free version "+
				"\n1. Open Free version."+
				"\n2. Export data from settings" +
				"\n3. Open Paid version"+
				"\n4. Import data from settings"+
				"\n5. Unintall Free version.")
				.setCancelable(true)
				.setPositiveButton("Ok",null);
			AlertDialog alert = builder.create();
			alert.show();
	}	
	/**
	 * Confirms exit. Ok records "isexited", so the next onCreate restarts the service; it then
	 * stops the chat service, removes its notification and finishes. Cancel does nothing.
	 */
	private void showWarningDialog(String title, String msg) {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title)
				.setMessage(msg)
				.setCancelable(true)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						//save app exited status
						SettingPreference.setBoolValue("isexited", true, MainTabActivity.this);
						FBService.stopService(MainTabActivity.this);
						FBNotification.removeRegNotification(MainTabActivity.this);
						finish();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
	}
	
	/**
	 * Each edit passes the whole current text to the adapter's filter, which runs asynchronously
	 * and then swaps in the matching list.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        		mArrayAdapter.getFilter().filter(s.toString());
        }
        
        public void afterTextChanged(Editable s) {
        }
    };
	
    public boolean isAuthenticated() {
    	return isAuthenticate;
    }
    
     public void adWhirlGeneric() {
    }

	private void close(){
		finish();
	}
	/**
	 * With no stored password, this opens PasswordChange instead of the dialog. Otherwise the
	 * non-cancelable dialog either unlocks or finishes the activity.
	 */
	private void showSecurityInput() {

		if (SettingPreference.getPassword(mContext) == null) {
			//no password set, go to change screen		
			Intent intent = new Intent(mContext, PasswordChange.class);
			startActivity(intent);
		} else {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);

			passText = (EditText)
					textEntryView.findViewById(R.id.password_edit);
			EditText userEdit = (EditText) textEntryView.findViewById(R.id.username_edit);
			userEdit.setEnabled(true);
			TextView userView = (TextView) textEntryView.findViewById(R.id.username_view);
			userView.setEnabled(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// The message differs depending on whether the user is already authenticated.
			builder.
			setTitle(getString(R.string.list_security_title)).
			setView(textEntryView).
			setMessage(isAuthenticate ? 
					getString(R.string.list_security_text_when_set) : 
						getString(R.string.list_security_text_when_locked)).
			setCancelable(false).
			setNegativeButton(
					android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							dialog.dismiss();
							finish();
						}
					}).
					setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							// Checks the typed text only while still locked. An already
							// authenticated user passes straight through.
							if (!isAuthenticate) {
								if (SettingPreference.getPassword(mContext)==null) {
									//no password set, go to change screen		
									Intent intent = new Intent(mContext, PasswordChange.class);
									startActivity(intent);
								} else if (passText.getText().toString().equals(
												SettingPreference.getPassword(mContext))) {
									isAuthenticate=true;
								}
							}
						
							dialog.cancel();
							dialog.dismiss();
							// A wrong password shows a toast and finishes the activity; a correct
							// one reveals the list.
							if (!isAuthenticate) {
								Toast toast = Toast.makeText(mContext, 
										getString(R.string.list_security_wrong_pass), Toast.LENGTH_LONG);
								toast.show();
								finish();
							}else {
								getListView().setVisibility(View.VISIBLE);
								setTabVisible();
							}
						}
					});
			final AlertDialog alert = builder.create();
			
			// Unlocks as soon as the typed text equals the stored password, cancelling the dialog
			// without needing Ok.
			passText.addTextChangedListener(new TextWatcher () {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (passText.getText().toString().equals(SettingPreference.getPassword(mContext))) {
						Log.i(TAG, "Authenticated on Text Changed");
						isAuthenticate=true;
						setTabVisible();
						try {
						alert.cancel();
						} catch (Exception ex) {
							Log.i(TAG, ex.getMessage());
						}
					}
				}

				public void afterTextChanged(Editable arg0) {
					
				}

				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

			});
			alert.show();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the static flag, so a new instance has to authenticate again.
		isAuthenticate = false;
		mAd = null;
		
		// Recycles the owner image that refreshOwnStatus kept.
		if (mOwnerImage!=null && !mOwnerImage.isRecycled()) {
			mOwnerImage.recycle();
		}
		mOwnerImage = null;
		
		FBService.unRegisterForStatusupdate(mHandler);
	}
	
	//IMEI
	String getIMEI() {
    // getDeviceId needs the READ_PHONE_STATE permission and can return null.
    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    String ConnectedID = telephonyManager.getDeviceId();
    return ConnectedID;    
	}
	
	boolean isValidIMEI() {
		String imei = getIMEI();
		boolean isValid = false;
		// A null device id skips the loop and yields false. Otherwise the match is
		// case-insensitive and stops at the first hit.
		for (int i=0; imei!=null && i<mIMEIList.length; i++) {
			if (mIMEIList[i].equalsIgnoreCase(imei)) {
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	
	//Classes for List adapter
    private class ArryContactsAdapter extends ArrayAdapter<Conversation> implements View.OnLongClickListener, View.OnClickListener{
        /**
         * subItems is what the list shows, possibly a filtered subset. items is the full list the
         * filter searches. Both start as the same reference passed in.
         */
        public ArrayList<Conversation> subItems;
        private ArrayList<Conversation> items;

        private PTypeFilter filter;

        private LayoutInflater mInflater = null;
        private Context mContext;

        public ArryContactsAdapter(Context context, ArrayList<Conversation> mRecords) {
            super(context, R.layout.recentsmslog, mRecords);
               this.subItems = mRecords; 
               items=subItems;
              
               mInflater = LayoutInflater.from(context);
                mContext = context;
                // Makes the ListView background and cache hint transparent each time an adapter is
                // built.
                getListView().setCacheColorHint(android.R.color.transparent);
                getListView().setBackgroundColor(android.R.color.transparent);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            
            // A position past the current (possibly filtered) list yields null.
            if (position > subItems.size() - 1) {
                return null;
            }
             Conversation cov = subItems.get(position);
            
            // A newly inflated row gets this adapter as its click and long-click listener;
            // recycled rows keep theirs.
            if (v == null) {    
            	v = mInflater.inflate(R.layout.recentsmslog, parent, false);
            	v.setOnClickListener(this);
            	v.setOnLongClickListener(this);
            	v.setTag(cov);
            }

            TextView t = (TextView) v.findViewById(R.id.txtDisplayName);
            TextView dateText = (TextView) v.findViewById(R.id.datetext);
            TextView unreadCount = (TextView) v.findViewById(R.id.callhisicon);
            TextView textNumber = (TextView) v.findViewById(R.id.txtorgNumber);
            TextView textPhone = (TextView) v.findViewById(R.id.txtPhone);
            
            unreadCount.setVisibility(View.GONE);
            
            
            // The displayed text is rewritten on the Conversation itself. The endsWith check keeps
            // the MMS suffix from being appended again when the row is rebound.
            if (cov.msgType==MMSHelper.NATIVE_MMS_RECEIVED ||
            		cov.msgType==MMSHelper.NATIVE_MMS_SENT) {
            	//its MMS
            	if (!cov.msg.endsWith("(MMS)")) {
            		cov.msg=cov.msg + "(MMS)";
            	}
            } else if (cov.msgType==SmsHistoryTable.SMS_TYPE_INCOMING_CALL) {
            	cov.msg= ":==> Incoming Call";
            } else if (cov.msgType==SmsHistoryTable.SMS_TYPE_MISS_CALL) {
            	cov.msg= ":==X Miss Call";
            }
            if (cov.msgType==SmsHistoryTable.SMS_TYPE_OUTGOING_CALL) {
            	cov.msg= ":==| Outgoing Call";
            }
            
            t.setText(SmileyParser.getInstance().addSmileySpans(cov.msg));

            
            String number= cov.number;      
            String name = cov.name;      
            // The name is resolved once and cached on the Conversation. The lookup order is the
            // local record, then Helper's number lookup, then the raw number.
            if (TextUtils.isEmpty(cov.name)) {
                //see if in cache
            	UserEntryListView entry = DatabaseInterface.getRecFromNumber(number, mContext);
            	name = entry!=null && !TextUtils.isEmpty(entry.getName()) ? entry.getName() : Helper.getObject().getNameFromNumberEx( number,mContext);
            	if (TextUtils.isEmpty(name)) {
            		name = number;
            	}
            	cov.name = name;
            }
            
            long count= cov.unreadCounter;

            textNumber.setText(cov.number);
            textPhone.setText(cov.name);
            
            // Unread rows get a badge and a highlight. Other rows alternate by position: position
            // 3 has 3%2 == 1 and gets white, position 4 gets offwhite1.
            if (count > 0) {
            	unreadCount.setBackgroundResource(R.drawable.unreadcount_back);
            	unreadCount.setText(""+count);
            	unreadCount.setVisibility(View.VISIBLE);
            	v.setBackgroundResource(R.color.unread_msg);
            } else if (position%2>0) {
                v.setBackgroundResource(R.color.white);
            } else {
            	v.setBackgroundResource(R.color.offwhite1);
            }
            
            ImageView image = (ImageView) v.findViewById(R.id.log_contact_photo);
            // The contact photo is fetched on another thread by number, with the default image
            // passed in.
            DrawableManager.getObj(MainTabActivity.this).fetchDrawableOnThread(number, image, mDefaultImage);
            //load user presence...
            ImageView presence = (ImageView) v.findViewById(R.id.contact_presence);
            UserEntryListView o = cov.userEntry;

            // The presence icon is set only when a user record exists.
            if (o!=null) {
                if (o.getUserPresence()==UserEntryListView.USER_PRESENCE.Available) {
                	presence.setImageBitmap(mPresenceAvailabeImage);
                } else {
                	presence.setImageBitmap(mPresenceUnavailableImage);
                }
            }
            
            int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
            long date = cov.lastTime;
          
           // Shows the time relative to now at minute resolution, in abbreviated form.
           CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date,
        		   System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
        		   flags);            	                             
           dateText.setText(relativeDate);
	    
	        return v;
        }

        public Filter getFilter() {
            // Created lazily and reused, so every keystroke goes through the same filter.
            if (filter == null){

                filter = new PTypeFilter();
            }
            return filter;
        }

        private class PTypeFilter extends Filter {
            @Override
            protected void publishResults(CharSequence prefix,
                    FilterResults results) {
            	//Handle the results...
                ArryContactsAdapter.this.subItems = (ArrayList<Conversation>) results.values;
                ArryContactsAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
            	//call for filtering
                FilterResults results = new FilterResults();
                ArrayList<Conversation> filtered = new ArrayList<Conversation>();
                // A non-empty prefix keeps conversations whose name or number contains it,
                // ignoring case. For example, "ann" matches the name "Joanne".
                if (prefix != null && prefix.toString().length() > 0) {
                	
                    for (int index = 0; index < items.size(); index++) {
                            Conversation si = items.get(index);

                            if (si.name.toLowerCase().contains(prefix.toString().toLowerCase())) {
                                filtered.add(si);
                            } else if (si.number.toLowerCase().contains(prefix.toString().toLowerCase())) {
                                filtered.add(si);
                            }
                    }
                    
                    results.values = filtered;
                    results.count = filtered.size();

                    return results;
                } else {
                    // An empty or null prefix returns the full items list itself rather than a
                    // copy.
                    synchronized (items) {
                    	//if no prefix return all items to be filtered... 
                        results.values = items;
                        results.count = items.size();
                    }
                }

                return results;
            }
        }

		@Override
		public int getCount() {
			// Overridden so the row count follows the filtered subItems instead of the list given
			// to super.
			return subItems.size();
		}

		public boolean onLongClick(View arg0) {
			// Returning true consumes the long press, so it triggers nothing else.
			return true;
		}

		public void onClick(View arg0) {
			// Only the view matters here; onListItemClick reads the number from the row's
			// txtorgNumber text.
			onListItemClick(null, arg0, 0, 0);
		}
    }

    /**
     * One row of the conversation list, built by getConversationArry from one grouped cursor row.
     */
    public class Conversation {
    	public String number = "";
    	public String thd_number = "";
    	public String name = "";
    	public long   lastTime     = 0;	
    	public long   unreadCounter = 0;  
    	public String msg ="";
    	public int msgType = 0;
        /**
         * Holds the contact record, with presence filled from the roster when both are available.
         */
        UserEntryListView userEntry = null; //object to store users attribute
    }
      
    
    /**
     * Returns an empty list when the cursor is null or has no rows. Null message text becomes "".
     * The unread count is parsed from column 5, the SUM column in projection. The roster is
     * fetched once per call and only when the service exists.
     */
    public ArrayList<Conversation> getConversationArry(Context context, Cursor cursor) {
    	ArrayList<Conversation> tmp = new ArrayList<Conversation>();
    	
    	if (cursor!=null && cursor.moveToFirst()) {
    		//create contact array
    		Roster roster = null;
    		 if (FBService.fbSerivce != null) {
    			 roster = FBService.fbSerivce.getRoster();
    		 }
    		do {
    			Conversation con = new Conversation();
    			con.msg = cursor.getString(cursor.getColumnIndex("_text"));
    			if (con.msg==null) {
    				con.msg ="";
    			}
    			con.number = cursor.getString(cursor.getColumnIndex("_number"));
    			con.thd_number = cursor.getString(cursor.getColumnIndex("_numberShort"));
                con.unreadCounter = Integer.parseInt(cursor.getString(5));
                con.lastTime =  cursor.getLong(cursor.getColumnIndex("time"));
                con.msgType =  cursor.getInt(cursor.getColumnIndex("_type"));
                con.userEntry = DatabaseInterface.getRecFromNumber(con.number, this);
	    		 if (roster!=null && con.userEntry!=null) {
	    			 //add current presence for this number...
		    		 con.userEntry.mPresence = roster.getPresence(con.userEntry.getNumber()); 
		    	 }		   
                tmp.add(con);
    		} while(cursor.moveToNext());
    	}
    	
    	return tmp;
    }


    @Override
	 protected void onListItemClick(ListView l, View v, int position, long id) {
            // Opens the per-number message view for the tapped row, keyed by its displayed number.
            Intent intent = new Intent().setClass(this, BlockedSMSLogListView.class);
            TextView textNumber = (TextView) v.findViewById(R.id.txtorgNumber);
            
            intent.putExtra("sms_number",textNumber.getText().toString());
            startActivity(intent);
              
	 }
    
  //----------------------- OPTION MENU CODE ---------------------------------
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Adds the three items on top of whatever the superclass menu creates.
			boolean result = super.onCreateOptionsMenu(menu);
			menu.add(0, SHARE_ITEM, 0, "Share");
			menu.add(0, EXIT_ITEM, 0, "Exit");
			menu.add(0, HISTORY_ITEM, 0, "History");
			return result;
		}
		
		
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			switch (item.getItemId()) {
			case SHARE_ITEM:
				share();
				break;
			case EXIT_ITEM:
				// Exit goes through a confirmation dialog, not straight to finish.
				showWarningDialog("Warning", "Application will be exited, and you will not able to receive any incoming messages anymore.");
				break;
			case HISTORY_ITEM:
				showTabs();
				break;
			default:
				break;
			}
			
			return super.onMenuItemSelected(featureId, item);
		}
		
		/**
		 * Enables or disables only the PrivateMainTabActivity component. DONT_KILL_APP keeps the
		 * running process alive through the change.
		 */
		public static void setHideApplication(Context context, boolean hide) {
			if (hide) {
				PackageManager pm = context.getApplicationContext().getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), PrivateMainTabActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			} else {
				PackageManager pm = context.getApplicationContext().getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), PrivateMainTabActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		
	    public static void setAdView(final AdView ad, final Activity activity, final String keywords) {

	    	// The keyword is added only when non-null. The request also registers a test device id
	    	// before loading.
	    	AdRequest request = new AdRequest();
	    		
	    		if(keywords != null) {
	    			request.addKeyword(keywords);
	    		}
	    		
	    		request.addTestDevice("6A877425F526BD9A4F3FF681C2AD72A7");
	    		ad.loadAd(request);
	    }
	    
	    public static void setAdView(final AdView ad, final Activity activity) {
	    	// Convenience form with no keywords.
	    	setAdView(ad, activity, null);
	    }


}
