package com.talratec.smsboxad;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ti.asmack.R;

public class RecentSMSLog extends ListActivity{
	
	public RecentSMSLog()
	{
		
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Uri smsUri = Uri.parse("content://sms/");	
		// managedQuery ties the cursor to this activity's lifecycle; with no projection or filter,
		// every column of every message row is listed in the provider's default order.
		Cursor smsCursor = managedQuery( smsUri	, null	, null, null, null);		
		setListAdapter( new MyContactsAdapter( this, smsCursor ));
		getListView().setBackgroundColor(getResources().getColor(R.color.white));
		getListView().setCacheColorHint(getResources().getColor(R.color.white));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Bundle bundle = new Bundle();		
		// The number comes from the tapped row's txtPhone view, which bindView fills from the
		// address column.
		bundle.putString("number", ((TextView)v.findViewById(R.id.txtPhone)).getText().toString());
		
		Log.i("RecentSMSLog",bundle.get("number") + "");
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		this.setResult(RESULT_OK , resultIntent);
		finish();
	}
	
	private class MyContactsAdapter extends  CursorAdapter{

		private final LayoutInflater mInflater;
		private Cursor mCursor;
		private Context mContext;

		public MyContactsAdapter( Context context, Cursor cursor ) {
			super( context,cursor, true ); //auto-requery as true
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}
		
		/**
		 * Fills a row from the cursor's current position: address goes to txtPhone and
		 * txtDisplayName stays empty. The date column, read as epoch milliseconds, becomes a
		 * relative span with minute resolution, so a message 300000 ms old shows five minutes. If
		 * the date cannot be parsed, datetext is left empty.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			view.setBackgroundColor(context.getResources().getColor(R.color.white));
			String name = "";
			String phNum = "";
				phNum = cursor.getString(cursor.getColumnIndex("address"));		
				
			long sms_timemil = 0;
			String s = "";
			try {
				sms_timemil = Long.parseLong(cursor
						.getString(cursor.getColumnIndex("date")));
				Log.d("TEXT", "Time long : " + sms_timemil);
				s = DateUtils.getRelativeTimeSpanString(sms_timemil,
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} catch (Exception e) {
				Log.d("ERROR", e.getMessage());
				e.printStackTrace();
			}
			TextView t = (TextView) view.findViewById(R.id.txtDisplayName);
			t.setText(name);
			t = (TextView) view.findViewById(R.id.txtPhone);
			t.setText(phNum);
			
			t = (TextView) view.findViewById(R.id.datetext);
			t.setText(s);
			Log.d("TEXT", "Time long : " + sms_timemil + " datestr = " + s);
			
			Log.i("INFO", "contactsCursor details");
			Log.i("INFO", "contactsCursor Total columns"
					+ cursor.getColumnCount());
			Log.i("INFO", " contactsCursor " + cursor.toString());
			// The column names of each bound row are logged, not their values.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				Log.i("INFO", "column " + i + " name is "
						+ cursor.getColumnName(i));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			// attachToRoot is false because the ListView adds the returned row itself.
			View view = mInflater.inflate(R.layout.recentsmslog1, parent, false);
			return view;
		}
		
	}
	
}
