/*
 * Lists the usermaster rows whose _group matches the stored google_user value, showing each
 * number's name, presence, and SMS and call type icons, with a search filter, a refresh action
 * tied to FBService, and an ad view. Data flows from onResume to reloadDatafromDB to
 * loadUserRecords, which builds m_records from the cursor. It then adds roster presence when
 * FBService has a roster, sorts by presence then name, and hands off to returnRes to fill the
 * adapter. returnRes starts a low-priority thread that resolves missing names and photos and
 * reports back through messageHandler. messageHandler either patches single rows or re-sorts and
 * redraws the list, and its FBService status code 201 triggers a full reload. The lookup thread
 * walks a copied list, but it sets names and photos on the same record objects the adapter shows.
 */
package com.talratec.smsboxad;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;
import com.markupartist.android.widget.ActionBar.IntentAction;
import com.ti.asmack.R;
import com.ti.fbchat.facebook.FBService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;

public class smartcall extends CustomListActivity implements OnClickListener  {   
	  /**
	   * Static, so it outlives any one activity instance; onCreate opens the search box only when
	   * it is non-empty. showSearchBox and hideSearchBox both reset it to "".
	   */
	  public static String mSearchString = "";
	  static String TAG = "SmartCall";
	  
	  /**
	   * Replaced on every reloadDatafromDB. Its backing list is the m_records object that existed
	   * at that moment, not any later one.
	   */
	  private RecordsAdapter m_adapter;
      private Runnable viewRecords;
      private ProgressDialog m_ProgressDialog = null; 
      /**
       * Reassigned by loadUserRecords on each load, and re-sorted in place by the UPDATE_LIST case
       * and updatePresenceFromRoster.
       */
      private ArrayList<UserEntryListView> m_records = new ArrayList<UserEntryListView>();
      // The UI thread's copy of m_records that the background lookup walks.
      private ArrayList<UserEntryListView> mLookupRecords = new ArrayList<UserEntryListView>();
      private Context mContext=null;
      private TextView mAddToList = null;
      private ActionBar actionBar = null;
      private EditText searchBox = null;
      /**
       * Kept in a field so refresh and completeRefresh can reach its image button to start or stop
       * the spinning animation. Both do nothing while it is null.
       */
      private Action refereshAction = null;
      /**
       * Looked up in onCreate and handed to MainTabActivity.setAdView together with this activity.
       */
      AdView mAd = null; 
      

      
      public static final int FIRST_MENU_ID = Menu.FIRST;
      public static final int ADD_MENU_ITEM = Menu.FIRST + 1;
      /** Called when the activity is first created. */
      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState); 
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.userlist);
            mAddToList = (TextView)findViewById(R.id.addToList);                      
            mAddToList.setOnClickListener(this);
            mContext = this;
            actionBar = (ActionBar)findViewById(R.id.actionbar);     
            createActionBar();
            
            searchBox = (EditText)findViewById(R.id.search_text);
            // Forces the soft keyboard to stay visible whenever the search field gains focus.
            // Losing focus does not reset the mode.
            searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
                		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                	}
				}
			});
            // Picks the search box state before the text watcher is attached, so the setText("")
            // inside show/hide does not trigger a filter pass here.
            if(!TextUtils.isEmpty(mSearchString)) {
            	showSearchBox();
            }else {
            	hideSearchBox();
            }
            // Each text change re-runs the adapter's filter; see filterTextWatcher.
            searchBox.addTextChangedListener(filterTextWatcher);
            
        
            
            mAd = (AdView) findViewById(R.id.adView_userlist);
            mAd.setVisibility(View.VISIBLE);
            Log.i(TAG, "AdMob requeqst.");
            mAd.setAdListener(new MyAdListener());
            // setAdListener is called before the view is passed on, so the listener is in place
            // for whatever MainTabActivity does with it.
            MainTabActivity.setAdView(mAd,this);
            
            // Subscribes messageHandler to FBService status updates under code 201. onDestroy
            // removes the same handler, so the two calls must stay paired.
            FBService.registerForStatusupdate(messageHandler, 201);
       }
    
     private void createActionBar() {
    	 // The Intent given to IntentAction is not used by this override; the button only toggles
    	 // the search box.
    	 Action searchAction = new IntentAction(this, new Intent(this, MainTabActivity.class), R.drawable.search){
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
		    	
	    	Action homeAction = new IntentAction(this, new Intent(this, MainTabActivity.class), R.drawable.ic_title_home_default){
	  		  @Override
	  		    public void performAction(View view) {
	  			  onBackPressed();
	  		  }
	      	  };
	      	  actionBar.setHomeAction(homeAction);		

	      	// When FBService is disconnected, the service is restarted and nothing else happens.
	      	// Otherwise the roster is synced to the database (if the service instance exists), and
	      	// refresh restarts or stops the spinner to match the sync state.
	      	refereshAction = new IntentAction(this, new Intent(this, MainTabActivity.class), android.R.drawable.ic_popup_sync){
        		  @Override
      		    public void performAction(View view) {
      			  if(!FBService.isConnected()) {
      				  FBService.restartService(smartcall.this);
      			  }else {
      				if(FBService.fbSerivce != null) {
      					FBService.fbSerivce.syncRosterWithDB(true);
      				}
       				refresh();
      			  }
      		  }

          	  };
          	  actionBar.addAction(refereshAction);		
          	  // Runs right after refereshAction is assigned. The spinner therefore starts at once
          	  // if a contact sync is already under way when the screen opens.
          	  refresh();
          	  actionBar.setTitle("Contacts");
	      	  
	}

    /**
     * completeRefresh runs first so repeated calls never stack animations. The rotation then
     * repeats without end until completeRefresh is called again, which the 201 handler case does.
     */
    public void refresh() {
    	if(refereshAction != null) {
    		completeRefresh();
    		if(FBService.fbSerivce != null && FBService.fbSerivce.isContactSyncRunning()) {
    	        ImageButton iv= refereshAction.getImageButton();
    	        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.anim_refresh);
    	        rotation.setRepeatCount(Animation.INFINITE);
    	        iv.startAnimation(rotation);
    		}    
    	}

    }
    
    public void completeRefresh() {
    	if(refereshAction != null) {
	        ImageButton iv= refereshAction.getImageButton();
	        iv.clearAnimation();
    	} 
    }

    @Override
    public void onBackPressed() {
    	// Back closes an open search box first; only a second press leaves the activity.
    	if(searchBox.getVisibility() == View.VISIBLE) {
    		hideSearchBox();
    	}else {
    		super.onBackPressed();
    	}
    }
    
    private void hideSearchBox() {
		searchBox.setVisibility(View.GONE);
		// Clearing the text fires filterTextWatcher with "", so the filter returns the full list
		// before text filtering is turned off.
		searchBox.setText("");
		mSearchString = "";
		getListView().setTextFilterEnabled(false);
	}
    
	private void showSearchBox() {
		searchBox.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		searchBox.setText("");
		// setText("") above also resets any earlier filter to the full list.
		getListView().setTextFilterEnabled(true); 
		mSearchString = "";
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

	     public void afterTextChanged(Editable s) {}

	     public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	     // Does nothing until reloadDatafromDB has created the adapter. Filtering runs
	     // asynchronously through the Filter framework, and results arrive in
	     // PTypeFilter.publishResults.
	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	         if(m_adapter != null) {
	             m_adapter.getFilter().filter(s.toString());
	         }	          
	     }
	};

   @Override 
   protected void onStart() { 
           super.onStart(); 
           Log.d(TAG, "onStart");
   } 
   
	    @Override
	    protected void onDestroy() {
		        super.onDestroy();
		        // Without this, FBService would keep posting 201 messages that reload a destroyed
		        // activity.
		        FBService.unRegisterForStatusupdate(messageHandler);
		        
	    }

	    @Override
   protected void onResume() { 
       Log.d(TAG, "onResume");
       
       super.onResume();    
       // Reloads on every resume, so edits made in AddEntry or other screens appear when the user
       // returns.
       reloadDatafromDB();
   } 
        
        private Runnable returnRes = new Runnable() {
            @Override
            public void run() {
			// With no records, the adapter is left as is. loadUserRecords has already cleared the
			// adapter's backing list, so the screen shows empty. The add calls write into the
			// adapter's own list, which is also its subItems until a filter result replaces
			// subItems.
			if (m_records != null && m_records.size() > 0) {
                m_adapter.clear();
                m_adapter.notifyDataSetChanged();
                for (int i = 0; i < m_records.size(); i++) {
                      m_adapter.add(m_records.get(i));
                }
			}
                m_adapter.notifyDataSetChanged();  
                // Resolving names and photos is done off the UI thread at minimum priority, on a copy
                // of the list. Its results come back only as messages to messageHandler.
                mLookupRecords = new ArrayList<UserEntryListView>(m_records);
                Thread t = new Thread(updateResourceName);                
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        };
        /**
         * Runs on a background thread. For each record whose isNameSet is false, it fetches a
         * photo, then takes the name from the app database, and only if that is empty falls back
         * to getNameFromNumberEx. Each record is posted back as an UPDATE_VIEW message so the UI
         * thread, not this thread, touches views.
         */
        private Runnable updateResourceName = new Runnable(){
        	public void run() {
        		ArrayList<UserEntryListView> records = mLookupRecords;
    			if (records != null && records.size()>0) {
    				boolean bNeedToUpdateList = false;
    	            for (int i = 0; i < records.size(); i++) {
    	            	UserEntryListView  record = records.get(i);
    	            	// Records that already have a name are skipped. For example, with 3
    	            	// records of which 1 is unnamed, one UPDATE_VIEW and one UPDATE_LIST
    	            	// message are sent.
    	            	if(record.isNameSet() == false) {
    	            		bNeedToUpdateList = true;
    	            		String name = "";
    	            		// The photo is stored on the record even if the row is not visible;
    	            		// getView does not read mPhoto, only the UPDATE_VIEW case does.
    	            		record.mPhoto = Helper.getObject().getNamePhotoFromNumber(record.getNumber(), name, mContext);
    	            		UserEntryListView user = DatabaseInterface.getRecFromNumber(record.getNumber(), mContext);
    	             		if(user != null) {
        	            		record.setName(user.getName());       	            		
        	            	} 
        	            	// The second argument true is passed only on this fallback path, where
        	            	// the name comes from getNameFromNumberEx rather than the database.
        	            	if(TextUtils.isEmpty(record.getName())) {
        	            		record.setName(Helper.getObject().getNameFromNumberEx(record.getNumber(), mContext), true);
        	            	}
        	            	// A fresh Message is built for each record because the handler keeps
        	            	// msg.obj until it processes it.
        	            	Message msg = new Message();
        	            	msg.what = EVENT_TYPE.UPDATE_VIEW;
        	            	msg.obj = record;
        	            	messageHandler.sendMessage(msg);
    	            	}
    	            }
	            	// The list is re-sorted, on the UI thread, and redrawn only when at least one name
	            	// changed, because names take part in the sort order.
	            	if( bNeedToUpdateList) {
            			Message msg = new Message();
            			msg.what = EVENT_TYPE.UPDATE_LIST;
                        messageHandler.sendMessage(msg);
	            	}    	            	
    			}
            } 
        };
        /**
         * Created in a field initializer on the UI thread, so it runs its cases on the main
         * looper. That is why the background lookup and FBService post to it instead of touching
         * views directly.
         */
        Handler messageHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		Log.d(TAG, "Got message to process :msg.what :"+Integer.toString(msg.what));
                switch(msg.what) {
                	case smartcall.EVENT_TYPE.UPDATE_VIEW: {
                		UserEntryListView record = (UserEntryListView) msg.obj;
                		// mView is the last row view that getView bound to this record. Rows are
                		// recycled, so the name and photo are written only while its tag is still
                		// this record.
                		if( record != null && record.mView != null && record.mView.getTag() == record) {
                			View v = record.mView;
            	            if (v != null) {
            	                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
            	                if (bt != null) { 
          	            		    bt.setText(record.getName());
            	                }
            	                ImageView image = (ImageView)v.findViewById(R.id.contact_photo);
            	                if(image != null) {
            	                	if(record.mPhoto != null) {
            	                		Log.i(TAG, "Fount photo");
            	                		image.setImageBitmap(record.mPhoto);
            	                	}else {
            	                		Log.i(TAG, "Not Fount photo. Using default");
            	                		image.setImageResource(R.drawable.unknown);
            	                	}
            	                	
            	                }
            	            }
                		}
    	            	break;
                	}

                	// Re-sorting after names change keeps the presence-then-name order.
                	// redrawListView runs returnRes synchronously here, which also starts a new
                	// lookup pass over a fresh copy; records whose isNameSet now reports true are
                	// skipped in that pass.
                	case smartcall.EVENT_TYPE.UPDATE_LIST: {
                		Collections.sort(m_records, PersonComparator.ascending(PersonComparator.getComparator(PersonComparator.PRESENCE_SORT, PersonComparator.NAME_SORT)));
                		redrawListView();
            			m_adapter.notifyDataSetChanged();
        	            break;
                	}

                	// contact status update from FBService
                	case 201: {
                		// A status update reloads everything from the database and roster, then
                		// stops the spinning refresh icon.
                		reloadDatafromDB();
                		completeRefresh();
                		break;
                	}
                	
                }
        	}   };
        
        /**
         * Called only from messageHandler on the UI thread, so runOnUiThread executes returnRes
         * immediately rather than queueing it.
         */
        private void redrawListView() {
			if(m_adapter != null) {
				m_adapter.clear();
			}
			 runOnUiThread(returnRes);
		}

		/**
		 * The old adapter is cleared before it is replaced. The new adapter keeps the list passed
		 * here, while loadUserRecords later assigns a new m_records, so rows reach the adapter through
		 * the add calls in returnRes.
		 */
		private void reloadDatafromDB() {
			if(m_adapter != null) {
				m_adapter.clear();
			}    		
			m_adapter = new RecordsAdapter(this, R.layout.row, m_records);
			setListAdapter(m_adapter);
			viewRecords = new Runnable(){
				@Override
				public void run() {
					loadUserRecords();
				}
			};
			 // runOnUiThread called from the UI thread runs the task at once. loadUserRecords therefore
			 // runs before this method returns.
			 runOnUiThread(viewRecords);
		}

		/**
		 * items and subItems start as the same list. subItems is swapped for a filter result by
		 * publishResults, while items stays the unfiltered source that the filter searches.
		 */
		private class RecordsAdapter extends ArrayAdapter<UserEntryListView> implements OnClickListener, OnLongClickListener{
            private ArrayList<UserEntryListView> items;
            private PTypeFilter filter;
            public ArrayList<UserEntryListView> subItems;
            private LayoutInflater mInflater = null;


            public RecordsAdapter(Context context, int textViewResourceId, ArrayList<UserEntryListView> items) {
                   super(context, textViewResourceId, items);
                   // Both fields alias the list passed to the ArrayAdapter, so add and clear on
                   // the adapter are seen through getCount until a filter result replaces
                   // subItems.
                   subItems = items;
                   this.items = subItems;
                   mInflater=LayoutInflater.from(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                   // Recycled rows are rebound from scratch below, including the tag and the
                   // record's mView link.
                   View v = convertView;
                   if (v == null) {
                       
                         v = mInflater.inflate(R.layout.row, null);
                       
                   } 
                    v.setClickable(true);
                    v.setOnClickListener(this);
                    v.setOnLongClickListener(this);
                        UserEntryListView o = null;
                        // An index outside subItems leaves o null, and the view is returned
                        // unchanged, still showing whatever it was last bound to.
                        try {
                            o = subItems.get(position);
                        }catch (Exception e) {
						}
                        
                         if (o != null) {         
                        	 // Links the record to the view it is now drawn in. The tag lets
                        	 // UPDATE_VIEW tell whether the row has since been recycled for
                        	 // another record.
                        	 o.mView = v;
                        	 v.setTag(o);
                        	 TextView tt = (TextView) v.findViewById(R.id.toptext);
                            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                            ImageView smsIcon = (ImageView)v.findViewById(R.id.smsicon);
                            ImageView callIcon = (ImageView)v.findViewById(R.id.callicon); 
                            ImageView photo = (ImageView)v.findViewById(R.id.contact_photo);
                            ImageView presence = (ImageView)v.findViewById(R.id.contact_presence);
                            
                            if (tt != null) {
                                     tt.setText(o.getPresenceType());                            }
                            if(bt != null){ 
                                   bt.setText(o.getName());
                            }
                            if(smsIcon != null) {
                            	smsIcon.setImageResource(o.getSmsTypeIcon());
                            }
                              
                            if(callIcon != null) {
                            	callIcon.setImageResource(o.getCallTypeIcon());
                            }   
                            // The presence view is used without a null check, unlike the other
                            // child views, so row layout must contain contact_presence.
                            if(o.getUserPresence() == UserEntryListView.USER_PRESENCE.Available) {
                            	presence.setImageBitmap(MainTabActivity.mPresenceAvailabeImage);
                            }else {
                            	presence.setImageBitmap(MainTabActivity.mPresenceUnavailableImage);
                            } 
                            
                            // Loading the photo is delegated to DrawableManager with the number,
                            // the target image view and MainTabActivity's default image.
                            DrawableManager.getObj(smartcall.this).fetchDrawableOnThread(o.getNumber(), photo,MainTabActivity.mDefaultImage);
                           
                        }
                        return v;
                  }            
                   /**
                    * The filter is created lazily and then reused, so later filter calls share one
                    * PTypeFilter instance.
                    */
                   @Override
                   public Filter getFilter() {
                         if(filter==null)
                                filter = new PTypeFilter();
                         return filter;
                  }


                  /**
                   * Matches records whose name, or whose presence value as text, contains the
                   * typed string, both compared in lower case. For example, typing "AV" would keep
                   * a record whose presence text contains "av", even if the name does not.
                   */
                  private class PTypeFilter extends Filter {
                            @SuppressWarnings("unchecked")
                            @Override
                            protected void publishResults(CharSequence prefix, FilterResults results) {
                                 subItems = (ArrayList<UserEntryListView>) results.values;
                                 notifyDataSetChanged();
                            }
                          @Override
                             protected FilterResults performFiltering(CharSequence prefix) {
                            FilterResults results = new FilterResults();
                            ArrayList<UserEntryListView> filtered = new ArrayList<UserEntryListView>();
                            // An empty or null prefix returns items itself rather than a copy, so
                            // subItems aliases the full list again.
                            if (prefix != null && prefix.toString().length() > 0) {
                                   for(int index=0; index < items.size(); index++) {
                                          UserEntryListView si = items.get(index);
                                          if(si.getName().toLowerCase().contains(prefix.toString().toLowerCase())) {
                                                filtered.add(si);
                                          }else if (si.getUserPresence().toString().toLowerCase().contains(prefix.toString().toLowerCase())) {
                                        	  filtered.add(si);
    									}
                                   }
                                   results.values = filtered;
                                   results.count = filtered.size();
                            } else {
                             synchronized(items) {   
                                   results.values = items;
                                   results.count = items.size();
                               }
                            }
                            return results;
                     }
                  }

                /**
                 * Counts the current filtered view, not the underlying ArrayAdapter list. Rows
                 * beyond subItems are never requested.
                 */
                @Override
                public int getCount() {
                     return subItems.size();
                  }

/**
 * The row's tag is the record set in getView. Tapping opens the SMS log screen for that record's
 * number.
 */
@Override
public void onClick(View v) {
	UserEntryListView user = (UserEntryListView)v.getTag();
	if( user != null) {
		
		Intent intent = new Intent().setClass(mContext, BlockedSMSLogListView.class);
		intent.putExtra("sms_number", user.getNumber());
		startActivity(intent);
		
	}
	
}

/**
 * Returning false leaves the long press unconsumed.
 */
@Override
public boolean onLongClick(View arg0) {
	return false;
}
 }
   

/**
 * Runs synchronously on the UI thread through reloadDatafromDB. It reads the _group rows for the
 * current google_user preference, builds a new m_records, and then continues to either
 * updatePresenceFromRoster or returnRes. Any exception is printed, and execution still falls
 * through to that continuation, so the list is redrawn with whatever was loaded.
 */
private void loadUserRecords() {
       try
       {
             DatabaseInterface di = new DatabaseInterface(this);
             String[] projection = new String[] {
             "_id",  
             "_number",      
             "_smsblocktype",
             "_callblocktype",   
             "_name"};
             // The group value is concatenated directly into the where clause inside single
             // quotes.
             String whereStr = "_group = '"+  SettingPreference.getValue("google_user", this)+"'";
             
             Cursor c = di.query("usermaster", projection,whereStr,null,null);
             String[] mStrings = new String[1];
             
             mStrings[0] = "";
             
             // Clears the old list before replacing it. That old list is still the adapter's
             // backing list, so the adapter goes empty until returnRes adds the new records.
             if (m_records != null){
            	 m_records.clear();
             }
             m_records = new ArrayList<UserEntryListView>();
             // An empty cursor leaves m_records empty. returnRes then skips its add loop, and
             // nothing is listed.
             if ( !c.moveToFirst() ) {
                          Log.d( TAG , "No record found");
             }
             else
             {
                    int i = 0;

                             mStrings = new String[c.getCount()];                 
                             do {
                                   int key = c.getInt(0);
                                   String number = c.getString(1);
                                   int smsType = c.getInt(2);
                                   int callType = c.getInt(3);
             
                                   UserEntryListView o1 = new UserEntryListView();
                                   o1.setNumber(number);
                                   if(!TextUtils.isEmpty(c.getString(4))) {
                                	   o1.setName(c.getString(4));
                                   }
                                   
                                   Log.d(TAG,"Going to get contect data...");
                                   Log.d(TAG,"return after contect data...");
                                   o1.setCallType(callType);
                                   o1.setSmcType(smsType);      
                                   m_records.add(o1);
                                   mStrings[i] = key+","+number+","+smsType+","+callType; 
                                   i++;
      
                               } while (c.moveToNext());
                             // Sorted here for the no-roster path; updatePresenceFromRoster sorts
                             // again once presence is known.
                             Collections.sort(m_records, PersonComparator.ascending(PersonComparator.getComparator(PersonComparator.PRESENCE_SORT, PersonComparator.NAME_SORT)));

             }
             if(c != null)
            	 c.close();
             
             
             di.close();
             Log.i("ARRAY", ""+ m_records.size());
       } catch (Exception e) {
            if(e!=null)      
        	   e.printStackTrace();
        
       }
       // Which branch runs decides whether presence is filled in; both branches end by running
       // returnRes.
       if(FBService.fbSerivce != null && FBService.fbSerivce.getRoster() != null)
    	    updatePresenceFromRoster();
       else
           runOnUiThread(returnRes);
}
   

/**
 * Sets each record's mPresence from the roster by using its number as the roster address, then
 * re-sorts so records are ordered by their new presence.
 */
private void updatePresenceFromRoster() {
	try{
    	   Roster roster = FBService.fbSerivce.getRoster();
         if (roster != null){
                 // Runs on the UI thread over m_records itself, so no other code changes the list
                 // during the loop.
                 for (UserEntryListView entry : m_records) {
                   Presence presence = roster.getPresence(entry.getNumber());
                   entry.mPresence = presence;
             }
                 Collections.sort(m_records, PersonComparator.ascending(PersonComparator.getComparator(PersonComparator.PRESENCE_SORT, PersonComparator.NAME_SORT)));
         }     
         else {
             Log.d( TAG , "No record found");
         }     
         Log.i("ARRAY", ""+ m_records.size());
   	}catch (Exception e) {
       if(e!=null)      
    	   e.printStackTrace();
     }
    // Runs even after an exception, so the list is still drawn with whatever presence was set.
    runOnUiThread(returnRes);
}

	/**
	 * Message codes for messageHandler. They must differ from the 201 status code registered with
	 * FBService.
	 */
	public interface EVENT_TYPE {
		int UPDATE_VIEW = 1;
		int UPDATE_LIST = 2;		
	}
	
	/**
	 * Comparators over records, meant to be chained through getComparator. The order PRESENCE_SORT
	 * then NAME_SORT compares presence first and breaks ties by name.
	 */
	enum PersonComparator implements Comparator<UserEntryListView>{
		   PRESENCE_SORT {
		        public int compare(UserEntryListView o1, UserEntryListView o2) {
		            return (o1.getUserPresence().compareTo(o2.getUserPresence()));
		        }
		    }, NAME_SORT {
		        public int compare(UserEntryListView o1, UserEntryListView o2) {
		        	String str1;
		        	// A record with an empty name is compared by its number instead. For example,
		        	// "" with number "555" against "bob" compares "555" to "bob", so the number
		        	// sorts first.
		        	if(o1.getName().equals("")) {
		        		str1 = o1.getNumber();
		        	}else {
		        		str1 = o1.getName();
		        	}
		        	String str2;
		        	if(o2.getName().equals("")) {
		        		str2 = o2.getNumber();
		        	}else {
		        		str2 = o2.getName();
		        	}
		           return str1.compareToIgnoreCase(str2);
		        }
		    };	
		    /**
		     * Returns a comparator that gives exactly the same results as other; it exists to pair
		     * with descending.
		     */
		    public static Comparator<UserEntryListView> ascending(final Comparator<UserEntryListView> other) {
		        return new Comparator<UserEntryListView>() {
					@Override
					public int compare(UserEntryListView o1, UserEntryListView o2) {
						return other.compare(o1, o2);
					}
		        };
		    }		  
		    /**
		     * Flips the sign of each result. For example, a name comparison of "Alice" against
		     * "bob" gives a negative value, which becomes positive here, so "bob" sorts first.
		     */
		    public static Comparator<UserEntryListView> descending(final Comparator<UserEntryListView> other) {
		        return new Comparator<UserEntryListView>() {
					@Override
					public int compare(UserEntryListView o1, UserEntryListView o2) {
						return -1 * other.compare(o1, o2);
					}
		        };
		    }			    
		    /**
		     * Tries each option in the order given and returns the first non-zero result. Two
		     * Available records named "bob" and "Alice" tie on presence (0), then NAME_SORT puts
		     * "Alice" first.
		     */
		    public static Comparator<UserEntryListView> getComparator(final PersonComparator... multipleOptions) {
		        return new Comparator<UserEntryListView>() {
		            public int compare(UserEntryListView o1, UserEntryListView o2) {
		                for (PersonComparator option : multipleOptions) {
		                    int result = option.compare(o1, o2);
		                    if (result != 0) {
		                        return result;
		                    }
		                }
		                return 0;
		            }
		        };
		    }
	} 
	
	/**
	 * Handles only the add-to-list label; the empty number extra opens AddEntry with no number
	 * filled in.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() ==  R.id.addToList)
		{
			Intent intent = new Intent(mContext,AddEntry.class);
    		Bundle extras = new Bundle();
    		extras.putString("number", "");
    		intent.putExtras(extras);
    		startActivity(intent);
		}
	}
    

}
