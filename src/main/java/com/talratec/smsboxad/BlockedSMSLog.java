/*
 * Lists messages from the "smshistory" table grouped by number, one row per number, and opens a
 * per-number message list when a row is tapped. onCreate and onRestart open a DatabaseInterface,
 * build the grouped cursor and bind it through MyContactsAdapter. onStop closes the database and
 * the cursor and sets both to null, so onRestart must reopen them before binding a new adapter.
 * For each row the adapter works out a display name and a photo, and a long press offers to open,
 * call or edit the number.
 */
package com.talratec.smsboxad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.ti.asmack.R;

public class BlockedSMSLog extends CustomListActivity {
	DatabaseInterface di = null;
	private static final String TAG = "BlockedSmsLog";
    Cursor contactsCursor=null;
    /**
     * Read from the "sms_type" extra, which defaults to 0 when absent; only the value 0 resets the
     * private unopened-SMS setting in onCreate, onResume and onRestart.
     */
    int mSmsType=0;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 mSmsType = getIntent().getIntExtra("sms_type", 0);
		 Log.i(TAG,"smstype: "+mSmsType);
		if(mSmsType==0){
			 SettingPreference.setPrivateUnopenSMS(0, this);
		}
		di = new DatabaseInterface(getBaseContext());
		
		// The cursor must exist before the adapter is built below, because the adapter takes it in
		// its constructor.
		contactsCursor = createCursor();
		setContentView(R.layout.conversationlist);
		
		setListAdapter(new MyContactsAdapter(this, contactsCursor));
		ActionBar mActionBar = (ActionBar) findViewById(R.id.actionbar);
		
		// Both actions launch MainTabActivity; this one adds FLAG_ACTIVITY_SINGLE_TOP, so an
		// instance already at the top of the stack is reused rather than stacked again.
		final ActionBar.Action action = new ActionBar.IntentAction(this, new Intent(this, MainTabActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), R.drawable.ic_title_share_default);
		mActionBar.addAction(action);
		
		final ActionBar.Action composeSMSAction = new ActionBar.IntentAction(this, new Intent(this, MainTabActivity.class), R.drawable.ic_title_export_default);
		mActionBar.addAction(composeSMSAction);
	}    


	@Override
	protected void onPause()
	{
		super.onPause();
	}

	
	/**
	 * The aggregates are aliased "time" and "count" so the adapter can find them with
	 * getColumnIndex; _text and _type are not aggregated.
	 */
	String[] projection = {"_id", "_number", "MAX(time) time",
			"_text", "_type","count(*) count"};	
	private Cursor createCursor()
	{
		// one row per number: latest message time and message count
		Cursor mCursor=di.query("smshistory",projection,null , null, "_number","time DESC");
		return mCursor;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mSmsType==0){
			 SettingPreference.setPrivateUnopenSMS(0, this);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();	
		Log.i(TAG,"BlockedSMSLog: onRestart");
		if(di==null){
		
			 di = new DatabaseInterface(getBaseContext());
		}
		if(mSmsType==0){
			 SettingPreference.setPrivateUnopenSMS(0, this);
		}
		// onStop sets the cursor to null, so after a stop the query runs again here.
		if(contactsCursor==null){
			contactsCursor = createCursor();
			Log.i("INFO","Exicuting query again");
		}
		else{
			Log.i("INFO","Not Exicuting query again");
		}
		// A fresh adapter is bound each time, because the earlier one held the cursor that onStop
		// closed.
		setListAdapter(new MyContactsAdapter(this, contactsCursor));
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Nulling the fields after closing them is what lets onRestart see that they must be
		// recreated.
		if(di!=null){
			di.close();
			di=null;
		}
		if(contactsCursor!=null){
			contactsCursor.close();
			contactsCursor = null;
		}
	}

	@Override
	protected void onListItemClick(ListView LV, View view, int pos, long id)
	{
		Intent intent = new Intent().setClass(BlockedSMSLog.this, BlockedSMSLogListView.class);
		// txtorgNumber holds the raw number set in bindView, not the display name, so the detail
		// screen gets the number itself.
		TextView tt=(TextView)view.findViewById(R.id.txtorgNumber);
		intent.putExtra("sms_number", tt.getText().toString());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, CLEARALL_ITEM, 0, R.string.blocksmslog_deleteall);
		return result;
	}

	/**
	 * Menu.FIRST is 1, so CLEARALL_ITEM is 2.
	 */
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public  static final int CLEARALL_ITEM = FIRST_MENU_ID +1;

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case CLEARALL_ITEM:
			// After every row is deleted the screen finishes instead of requerying its list.
			DatabaseInterface.deleteAllSmsHistory(this);
			finish();
			break;
		case FIRST_MENU_ID:
			break;
		default:
			
			break;
		}
		// super is called for every item, including the one handled above.
		return super.onMenuItemSelected(featureId, item);
	}

	private class MyContactsAdapter extends CursorAdapter implements View.OnLongClickListener, View.OnClickListener{
		private final LayoutInflater mInflater;
		private Cursor mCursor;
		private Context mContext;
		public MyContactsAdapter(Context context, Cursor c) {
			// autoRequery is true, so the adapter requeries its cursor when the underlying content
			// changes.
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
			mContext=context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The background is set on every bind because row views are recycled between
			// positions.
			view.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
			
			TextView t = (TextView) view.findViewById(R.id.txtDisplayName);
			TextView dateText = (TextView) view.findViewById(R.id.datetext);
			
			t.setText(cursor.getString(cursor.getColumnIndex("_text")));
		
			String number=	cursor.getString(cursor.getColumnIndex("_number"));
				
		// prefer the name stored in the app's own list, then the contacts lookup
		UserEntryListView rec= DatabaseInterface.getRecFromNumber(number,context);
		String org_name;
		// Example: when the app's own record is null or its name is empty, the contacts lookup is
		// used; if that also comes back empty, the number itself is shown.
		if(rec!=null&&!TextUtils.isEmpty(rec.getName())){
			org_name= rec.getName();
		}
		else{
			org_name=Helper.getObject().getNameFromNumberEx(number,context);
		}

		if (TextUtils.isEmpty(org_name)){ 
			org_name=number;
			}
		// The count is read as text and appended, so a name "Ann" with 3 messages shows "Ann (3)".
		String count=cursor.getString(cursor.getColumnIndex("count"));
				
			
			TextView t1 = (TextView) view.findViewById(R.id.txtorgNumber);
			t1.setText(number);
			TextView t2 = (TextView) view.findViewById(R.id.txtPhone);
			
			
			t2.setText(org_name+" ("+count+")");
			Bitmap tempphoto = Helper.getObject().getNamePhotoFromNumber(number, org_name, context);
			ImageView image=(ImageView) view.findViewById(R.id.log_contact_photo);
			if (tempphoto != null)
			{
				// Scaled to 100x100 and the source bitmap recycled at once, unless it already was
				// 100x100 and is the one shown.
				Bitmap photo=Bitmap.createScaledBitmap(tempphoto, 100, 100, true);
				if (photo != tempphoto)
					tempphoto.recycle();
				image.setImageBitmap(photo);
			} else
			{
				image.setImageResource(R.drawable.unknown);
			}
			
			 // With MINUTE_IN_MILLIS as the minimum resolution and abbreviated relative units, the
			 // latest message time for the number is shown relative to now and never finer than
			 // minutes.
			 int flags =  DateUtils.FORMAT_ABBREV_RELATIVE;
			 long date = cursor.getLong(cursor.getColumnIndex("time"));
           
            dateText.setText(
                    DateUtils.getRelativeTimeSpanString(
                            date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
			Log.d("TEST", "Row:"+ cursor.getPosition());
			Log.d("TEXT", "Count :"+count);
			Log.d("TEXT", "Time :"+DateUtils.getRelativeTimeSpanString(
                            date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
			Log.d("TEXT", "Time long : "+date);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.recentsmslog, parent, false);
			// The adapter itself listens to every row; listeners are attached only when a view is
			// inflated, and recycled views keep them.
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			return view;
		}
		
		@Override
		public boolean onLongClick(View v) {
			final View mV=v;
			TextView tt=(TextView)mV.findViewById(R.id.txtorgNumber);
			  // The positions of these labels, 0, 1 and 2, are the indexes checked in onClick
			  // below.
			  final CharSequence[] items = {"Start Conversation", "Call","Modify Contact"}; 

		        AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		        builder.setTitle("Select"); 
		        builder.setItems(items, new DialogInterface.OnClickListener() { 
		            @Override
		            public void onClick(DialogInterface dialog, int item) { 
		            	
		            	if(item==0)
		            	{
		            		
		            		if(tt!=null)
			        		{
			        			Intent intent = new Intent().setClass(mContext, BlockedSMSLogListView.class);
			        			
			        			intent.putExtra("sms_number", tt.getText().toString());
			        			startActivity(intent);
			        		}
		            	}
		            	else if(item==1){
		            		if(tt!=null)
		            		{
		            			Log.d("BlockedSmsLog", "Clicked for number: "+tt.getText());
		            			String number =tt.getText().toString(); 
				            	// ACTION_CALL places the call directly rather than opening the
				            	// dialer; FLAG_ACTIVITY_NEW_TASK is set on this intent.
				            	Intent callIntent = new Intent(Intent.ACTION_CALL);
				            	callIntent.setData(Uri.parse("tel:"+number)); 
				            	callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            	startActivity(callIntent); 
		            		}
		            	}
		            	else if(item==2){
		            		if(tt!=null){
		            			// The number is passed to AddEntry under the bundle key "number".
		            			Intent intent1 = new Intent(mContext, AddEntry.class);
				            	 Bundle mBundle = new Bundle();
				            	 mBundle.putString("number", tt.getText().toString());
				            	 intent1.putExtras(mBundle); 
				                startActivity(intent1);
		            		}
		            	}
		            	
		            dialog.cancel(); 
		            } 
		        }); 
		        AlertDialog alert = builder.create(); 
		        alert.show(); 
		        return true;               
		}
		@Override
		public void onClick(View v)
		{
			// A plain tap is routed to the activity's handler with a null ListView and zero
			// position and id, since that handler only reads the view.
			onListItemClick(null, v, 0, 0);
		}
	
	}
	
}
