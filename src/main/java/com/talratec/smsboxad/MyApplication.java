/*
 * Tracks open activities and one Waiter timer shared by them: the first addActivity starts the
 * timer, removing the last activity stops and drops it, and finishAllActivity calls finish on
 * every registered activity.
 */
package com.talratec.smsboxad;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	private Waiter waiter;
	List<Activity> mActivityList = new ArrayList<Activity>();
	
	@Override
	public void onCreate() {
		Log.d("PSB", "Starting application" + this.toString());
		super.onCreate();
	}

	public void touch()
	{
		waiter.touch();
	}
	
	public synchronized void addActivity(Activity activity){
		mActivityList.add(activity);
		if(waiter == null){
			// exit_timer is in minutes, default 1, converted to milliseconds: 5 gives 300000.
			waiter = new Waiter(SettingPreference.getIntValue("exit_timer",1,this)*60*1000,this);
			waiter.start();
		}				
	}
	
	public synchronized void removeActivity(Activity activity){
		mActivityList.remove(activity);
		if(mActivityList.size() == 0){
			if(waiter!=null)
				waiter.stopit();
			waiter = null;
		}
	}
	
	public synchronized void finishAllActivity(){
		try {
		for (int i = 0; i < mActivityList.size(); i++) {
			mActivityList.get(i).finish();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
