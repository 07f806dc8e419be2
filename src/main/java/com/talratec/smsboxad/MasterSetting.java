/*
 * Edits one call-handling setting, chosen by the component name in the launching intent. That name
 * picks the shared-preference key, and the screen shows a radio group of feature types plus a
 * use-user-setting checkbox. onResume loads the stored integer into the controls and onPause
 * writes the controls back, so the value is saved whenever the screen leaves the foreground. Only
 * the block-list component leaves the checkbox usable; for the others it is disabled on resume.
 */
package com.talratec.smsboxad;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ti.asmack.R;

/**
 * Master settings is used for handling all types of controlling information. It
 * should be started with the component name in the bundle to select which
 * setting the user is dealing with. Settings are read in onResume and saved in
 * onPause.
 * 
 */
public class MasterSetting extends ControlActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private static String TAG = "SmartCallHandler:MasterSetting";
	
	public static String BUNDLE_NAME = "component";
	public static String NORMAL_CALL_SETTING_NAME = "Block list";
	public static String SMS_SETTING_NAME = "SMS";
	public static String PRIVATE_CALL_SETTING_NAME = "Private/Blank Call";
	public static String UNKNOWN_CALL_SETTING_NAME = "Unknown Call";
	
	private Context mContext = null;
	/**
	 * Stays empty when the intent has no extras; getSharedPreferenceKey then matches no component
	 * and returns an empty key.
	 */
	private String mComponentName = "";

	private RadioGroup callType = null;
	private CheckBox isUseUserSetting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		mContext = getBaseContext();
		Bundle b = getIntent().getExtras();
		if (b != null ) {
			mComponentName = b.getString(BUNDLE_NAME);
			// Setting title.
			setTitle(mComponentName  + " " + this.getTitle());			
		}
		Log.d(TAG, "Component Name: " + mComponentName);
		// Binding all buttons with listener.
		callType = (RadioGroup) this.findViewById(R.id.callTypeRG_set);
		callType.setOnClickListener(this);
		isUseUserSetting = ((CheckBox) findViewById(R.id.cb_use_user_setting));
		isUseUserSetting.setOnCheckedChangeListener(this);
	}

	protected void onResume() {
		super.onResume();
		// Reading current settings.
		int type = Config.getIntValue(getSharedPreferenceKey(), mContext);
		Log.d(TAG, "feature type: " + type);
		// For the block list the value comes from Config.getCallBlockFeatureSet instead of the key
		// read above. The other components lose the checkbox, so they never show it ticked.
		if( mComponentName.equalsIgnoreCase(NORMAL_CALL_SETTING_NAME)){
			type = Config.getCallBlockFeatureSet(mContext);
		}else{
			isUseUserSetting.setEnabled(false);
		}
		// A 0 ticks the box only while the box is usable; otherwise the radio for the type is
		// checked, e.g. Config.FeatureType.SILENCE checks rb_silence_set.
		if( type == 0 && isUseUserSetting.isEnabled()){
			isUseUserSetting.setChecked(true);
			setRadioButtonsEnable(false);
		}else{
			isUseUserSetting.setChecked(false);
			setRadioButtonsEnable(true);
			((RadioButton) this.findViewById(getIDFromCallType(type))).setChecked(true);
		}		
	}
	
	/**
	 * Each child button is switched as well as the group, because enabling or disabling a
	 * ViewGroup does not carry down to its children.
	 */
	private void setRadioButtonsEnable(boolean enable){
		for( int i = 0 ; i < callType.getChildCount(); i++){
			callType.getChildAt(i).setEnabled(enable);
		}
		callType.setEnabled(enable);
	}

	protected void onPause() {
		super.onPause();
		// Saving current settings.
		updateSettings();
	}

	/**
	 * Clicks on the group change nothing here; the selection is read only when updateSettings
	 * runs.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callTypeRG_set:
			break;
		}
	}

	/**
	 * Ticking the box locks the radios so that 0 will be stored; unticking lets the user pick a
	 * feature type again.
	 */
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_use_user_setting:
			if( isUseUserSetting.isChecked()){
				setRadioButtonsEnable(false);
			}else{
				setRadioButtonsEnable(true);
			}
			break;
		}
	}

	/**
	 * Stores 0 when the box is ticked, otherwise the selected feature type. With no radio checked,
	 * getSelectedCallType also yields 0, so that case is saved the same as a ticked box.
	 */
	public void updateSettings() {
		int type = 0;
		if( isUseUserSetting.isChecked()){
			type = 0;
		}else{
			type = getSelectedCallType();
		}
		Config.setIntValue(getSharedPreferenceKey(), type, mContext);		
	}
	
	private int getSelectedCallType(){
		int type = 0;
		switch (callType.getCheckedRadioButtonId()) {
		case R.id.rb_avoidlogs_set:
			type = Config.FeatureType.AVOID_CALL_LOGS;
			break;
		case R.id.rb_voicemail_set:
			type = Config.FeatureType.DECLINE;
			break;
		case R.id.rb_answerdis_set:
			type = Config.FeatureType.ANSWER_END;
			break;
		case R.id.rb_silence_set:
			type = Config.FeatureType.SILENCE;
			break;
		case R.id.rb_radiotoggal_set:
			type = Config.FeatureType.TOGGLE_RADIO;
			break;
		default:
			type = 0;
		}
		return type;
	}
	
	/**
	 * Inverse of getSelectedCallType; a type with no radio button maps to 0.
	 */
	private int getIDFromCallType(int callType){
		int id = 0;
		switch (callType) {
		case Config.FeatureType.AVOID_CALL_LOGS:
			id = R.id.rb_avoidlogs_set;
			break;
		case Config.FeatureType.DECLINE:
			id = R.id.rb_voicemail_set;
			break;
		case Config.FeatureType.ANSWER_END:
			id = R.id.rb_answerdis_set;
			break;
		case Config.FeatureType.SILENCE:
			id = R.id.rb_silence_set;
			break;
		case Config.FeatureType.TOGGLE_RADIO:
			id = R.id.rb_radiotoggal_set;
			break;
		default:
			id = 0;
		}
		return id;
	}
	
	/**
	 * Names match ignoring case, so block list and Block list share a key; any other name, the SMS
	 * component included, gets an empty string.
	 */
	private String getSharedPreferenceKey(){
		String key = "";
		if( mComponentName.equalsIgnoreCase(NORMAL_CALL_SETTING_NAME)){
			key = Config.CALLBLOCK_FEATURE_INT_KEY;
		}else if(mComponentName.equalsIgnoreCase(UNKNOWN_CALL_SETTING_NAME)){
			key = Config.UNKNOWNCALL_BLOCK_INT_KEY;
		}else if(mComponentName.equalsIgnoreCase(PRIVATE_CALL_SETTING_NAME)){
			key = Config.PRIVATECALL_BLOCK_INT_KEY;
		}
		return key;
	}
}
