/*
 * Presents the app's settings screen and acts as the shared store for app-wide settings, kept in
 * the private SharedPreferences file named by SETTING_PREFERENCE. onCreate binds each XML-defined
 * preference to its stored value and registers this activity as click and change listener. User
 * edits come back through onSharedPreferenceChanged for checkboxes, onPreferenceChange for text
 * and ringtone fields, and onPreferenceClick for action entries, which open dialogs for password,
 * shortcut, icon, import and voice-mode choices. The static getters and setters let other
 * components read and write the same file, each setter committing at once. The activity registers
 * with MyApplication on create and deregisters on destroy.
 */
package com.talratec.smsboxad;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.ads.AdListener;
import com.google.ads.AdView;
import com.ti.asmack.R;
import com.ti.fbchat.facebook.FBNotification;
import com.ti.fbchat.facebook.FBService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
  /**
   * Labels for the single-choice dialog in onGooglePreference; index i here must equal the
   * GVM_PREF constant it selects, since the clicked index is stored directly.
   */
  public static final CharSequence[] GVM_PREF_STRING =
  { "Use Google Voice only", "Priority to Google voice", "Disable" };

  /**
   * Log tag used by the instance methods; the static helpers log under "setting" instead.
   */
  public static final String TAG = "SettingPreference";

  /**
   * Stored values for KEY_GVM_PREFERENCE_VALUE, chained so they run 0, 1, 2 and line up with the
   * positions in GVM_PREF_STRING.
   */
  public interface GVM_PREF
  {
    int ONLY_GOOGLE = 0;
    int AUTO = ONLY_GOOGLE + 1;
    int DISABLE = AUTO + 1;
  }
  /**
   * Casts the Application object, so the manifest must declare MyApplication as the application
   * class or this throws ClassCastException.
   */
  public MyApplication getApp()
  {
    return (MyApplication) getApplication();
  }

  /**
   * File names shown by the import dialog; it is filled in onImportDBPreference and read again in
   * that dialog's click handler to turn the chosen index into a name.
   */
  public static CharSequence[] lists = null;

  /**
   * Base context captured in onCreate and handed to the import confirmation dialog, which uses it
   * to run the import and show the result toast.
   */
  private Context mContext = null;
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Paired with removeActivity in onDestroy so the application's activity list holds this screen
    // only while it exists.
    getApp().addActivity(this);
    mContext = this.getBaseContext();
    // Every findPreference below assumes setting_preference.xml defines that key with the matching
    // preference type; a missing key yields null and a mismatched type a ClassCastException.
    addPreferencesFromResource(R.xml.setting_preference);
    mLEDCBPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_LED);
    // Checkbox states are loaded from SETTING_PREFERENCE through the static getters, so the screen
    // reflects the values other components read, not just whatever the framework stored.
    mLEDCBPreference.setChecked(SettingPreference.isLEDOn(this.getBaseContext()));
    mVibrateCBPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_VIBRATE);
    mVibrateCBPreference.setChecked(SettingPreference.isVibrate(this.getBaseContext()));
    mRingtonePreference = (RingtonePreference) getPreferenceScreen().findPreference(KEY_RINGTONE);
    mRingtonePreference.setOnPreferenceChangeListener(this);
    mPrivateNotificationPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_PRIVATE_NOTIFICATION);
    mPrivateNotificationPreference.setChecked(SettingPreference.isPrivateNotification(this.getBaseContext()));
    mNativeNotificationPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_SERVICE_NOTIFICATION);
    mNativeNotificationPreference.setChecked(SettingPreference.isServiceNotification(this.getBaseContext()));
    mNativeNotificationPreference.setOnPreferenceClickListener(this);
    mDialerFix = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_DIALER_FIX);
    mDialerFix.setChecked(SettingPreference.isAppyDialerFix(this.getBaseContext()));
    mDialerFix.setOnPreferenceClickListener(this);
    mNotvisibility = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_NOTIFICATION_VISIBLE);
    // The default of true means a never-set notification visibility, offline support or auto
    // download option shows as checked.
    mNotvisibility.setChecked(SettingPreference.getBoolValue(KEY_NOTIFICATION_VISIBLE, true, this.getBaseContext()));
    mNotvisibility.setOnPreferenceClickListener(this);
    mOfflineSupport = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_OFFLINE_SUPPORT);
    mOfflineSupport.setChecked(SettingPreference.getBoolValue(KEY_OFFLINE_SUPPORT, true, this.getBaseContext()));
    mOfflineSupport.setOnPreferenceClickListener(this);
    mAutoDownload = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_AUTO_DOWNLOAD);
    mAutoDownload.setChecked(SettingPreference.getBoolValue(KEY_AUTO_DOWNLOAD, true, this.getBaseContext()));
    mAutoDownload.setOnPreferenceClickListener(this);
    mCustomTitle = (EditTextPreference) getPreferenceScreen().findPreference(KEY_CUSTOM_TITLE);
    mCustomTitle.setOnPreferenceClickListener(this);
    mCustomTitle.setOnPreferenceChangeListener(this);
    mCustomImage = (PreferenceScreen) getPreferenceScreen().findPreference(KEY_CUSTOM_IMAGE);
    mCustomImage.setOnPreferenceClickListener(this);
    mCustomImage.setOnPreferenceChangeListener(this);
    Preference p = getPreferenceScreen().findPreference(KEY_PASSWORD);
    p.setOnPreferenceClickListener(this);
    p = getPreferenceScreen().findPreference(KEY_CREATE_SHORTCUT);
    p.setOnPreferenceClickListener(this);
    p = getPreferenceScreen().findPreference(KEY_ABOUT_PREFERENCE);
    p.setOnPreferenceClickListener(this);
    // The About entry shows a fixed build label as its summary.
    p.setSummary("Version: 1.0.7 21Jun12-AD");
    mExportDB = (PreferenceScreen) getPreferenceScreen().findPreference(KEY_EXPORT_DB);
    mExportDB.setOnPreferenceClickListener(this);
    // Export and import are disabled, not hidden, when DatabaseInterface reports the operation
    // cannot run, so a click on them never reaches onPreferenceClick.
    if (!DatabaseInterface.canExportDatabase())
    {
      mExportDB.setEnabled(false);
    }
    mImportDB = (PreferenceScreen) getPreferenceScreen().findPreference(KEY_IMPORT_DB);
    mImportDB.setOnPreferenceClickListener(this);
    if (!DatabaseInterface.canImportDatabase())
    {
      mImportDB.setEnabled(false);
    }
    mExitTimer = (EditTextPreference) getPreferenceScreen().findPreference(KEY_EXIT_TIMER);
    mExitTimer.setOnPreferenceChangeListener(this);
    // The stored exit timer, default 1, becomes the edit field's default value as text.
    mExitTimer.setDefaultValue("" + SettingPreference.getExitTimer(this));
    mAutobackDuration = (EditTextPreference) getPreferenceScreen().findPreference(KEY_AUTO_BACK_DURATION_PREFERENCE_VALUE);
    mAutobackDuration.setOnPreferenceChangeListener(this);
    // The auto backup duration defaults to 2 when nothing is stored and is edited as text but
    // saved as an int in onPreferenceChange.
    mAutobackDuration.setDefaultValue("" + getIntValue(KEY_AUTO_BACK_DURATION_PREFERENCE_VALUE, 2, this));
    // Restricts the keyboard to digits, which keeps most input parseable by Integer.parseInt in
    // onPreferenceChange.
    mAutobackDuration.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    mGoogleUser = (EditTextPreference) getPreferenceScreen().findPreference(KEY_GOOGLE_USER);
    // Both the default and the current text are taken from SETTING_PREFERENCE, so the edit dialog
    // opens with the stored account value; an unset key gives an empty string.
    mGoogleUser.setDefaultValue(getValue(KEY_GOOGLE_USER, this));
    mGoogleUser.setText(getValue(KEY_GOOGLE_USER, this));
    mGoogleUser.setOnPreferenceChangeListener(this);
    mGoogleUser.setOnPreferenceClickListener(this);
    mGooglePass = (EditTextPreference) getPreferenceScreen().findPreference(KEY_GOOGLE_USER_PASS);
    mGooglePass.setDefaultValue(getValue(KEY_GOOGLE_USER_PASS, this));
    mGooglePass.setText(getValue(KEY_GOOGLE_USER_PASS, this));
    mGooglePass.setOnPreferenceChangeListener(this);
    mGooglePass.setOnPreferenceClickListener(this);
    getListView();
    LayoutInflater inflater = getLayoutInflater();
    // The ad layout is inflated without a parent; its AdView gets a listener and is handed to
    // MainTabActivity.setAdView along with this activity.
    View adcontainer = inflater.inflate(R.layout.adview, null);
    AdView mAd = (AdView) adcontainer.findViewById(R.id.adView);
    AdListener adlistener = new MyAdListener();
    mAd.setAdListener(adlistener);
    Log.i(TAG, "AdMob requeqst.");
    MainTabActivity.setAdView(mAd, this);
  }
  // Start listening for preference changes
  @Override
  protected void onResume()
  {
    super.onResume();
    // The listener is active only between onResume and onPause, so onSharedPreferenceChanged fires
    // only for changes made while this screen is in front.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }


  /**
   * Preference widgets found in onCreate; the listener callbacks read their checked state or
   * receive them as arguments.
   */
  private CheckBoxPreference mPrivateNotificationPreference;
  private CheckBoxPreference mDialerFix;
  private CheckBoxPreference mNativeNotificationPreference;
  private CheckBoxPreference mLEDCBPreference;
  private CheckBoxPreference mVibrateCBPreference;
  private RingtonePreference mRingtonePreference;
  private PreferenceScreen mExportDB;
  private PreferenceScreen mImportDB;
  private EditTextPreference mCustomTitle;
  private PreferenceScreen mCustomImage;
  private EditTextPreference mExitTimer;
  private EditTextPreference mAutobackDuration;
  private EditTextPreference mGoogleUser;
  private EditTextPreference mGooglePass;



  /**
   * Checkboxes whose values are stored through the generic setBoolValue under their own keys
   * instead of a dedicated setter.
   */
  private CheckBoxPreference mNotvisibility;
  private CheckBoxPreference mOfflineSupport;
  private CheckBoxPreference mAutoDownload;


  // Stop listening for preference changes while paused
  @Override
  protected void onPause()
  {
    super.onPause();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * Each touch or key event on this screen is passed to the application through touch() before
   * being logged.
   */
  @Override
  public void onUserInteraction()
  {
    super.onUserInteraction();
    getApp().touch();
    Log.d(TAG, "User interaction to " + toString());
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Removes the entry added in onCreate so the application no longer keeps a reference to this
    // finished activity.
    getApp().removeActivity(this);
  }

  /**
   * Copies a changed checkbox's state into SETTING_PREFERENCE through the matching static setter,
   * so the static getters used elsewhere see the new value; keys not listed here are ignored.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    if (key.equals(KEY_LED))
    {
      setLEDOn(mLEDCBPreference.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_VIBRATE))
    {
      setVibrate(mVibrateCBPreference.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_PRIVATE_NOTIFICATION))
    {
      setPrivateNotification(mPrivateNotificationPreference.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_SERVICE_NOTIFICATION))
    {
      // setServiceNotification also removes or refreshes the registration notification, so
      // toggling this box has an immediate visible effect.
      setServiceNotification(mNativeNotificationPreference.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_DIALER_FIX))
    {
      setDialerFix(mDialerFix.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_NOTIFICATION_VISIBLE))
    {
      setBoolValue(KEY_NOTIFICATION_VISIBLE, mNotvisibility.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_OFFLINE_SUPPORT))
    {
      setBoolValue(KEY_OFFLINE_SUPPORT, mOfflineSupport.isChecked(), getBaseContext());
    }
    else if (key.equals(KEY_AUTO_DOWNLOAD))
    {
      setBoolValue(KEY_AUTO_DOWNLOAD, mAutoDownload.isChecked(), getBaseContext());
    }
  }

  /**
   * Name of the private SharedPreferences file used by every static accessor below; the KEY_
   * constants that follow are the entry names in it and must match the keys in
   * setting_preference.xml for the screen's entries.
   */
  public static final String SETTING_PREFERENCE = "setting_pref";
  public static final String KEY_PRIVATE_NOTIFICATION = "notification";
  public static final String KEY_NOTIFICATION_VISIBLE = "notification_visible";
  public static final String KEY_OFFLINE_SUPPORT = "off_support";
  public static final String KEY_ABOUT_PREFERENCE = "about_pref";
  public static final String KEY_APP_OPEN_COUNTER = "open_counter";
  public static final String KEY_CREATE_SHORTCUT = "create_icon";
  public static final String KEY_CUSTOM_IMAGE = "custom_image";
  public static final String KEY_CUSTOM_TITLE = "custom_title";
  public static final String KEY_EXIT_TIMER = "exit_timer";
  public static final String KEY_AUTO_DOWNLOAD = "auto_download";
  public static final String KEY_EXPORT_DB = "export_db";
  public static final String KEY_HIDE_APP = "hide_app";
  public static final String KEY_IMPORT_DB = "import_db";
  public static final String KEY_IS_APP_EXITED = "isexited";
  public static final String KEY_LED = "led";
  public static final String KEY_PASSWORD = "password_new";
  public static final String KEY_RINGTONE = "ringtone";
  public static final String KEY_VIBRATE = "vibrate";
  public static final String KEY_OPENSMS = "open_sms";
  public static final String KEY_PRIVATEOPENSMS = "private_open";
  public static final String KEY_DELETE_CONVERSATION = "delete_conversation";
  public static final String KEY_STATUS_INT = "own_status_int";
  public static final String KEY_STATUS_TEXT = "own_status";
  public static final String KEY_OWN_PHOTO_BYTE = "ownphoto";
  public static final String KEY_OWN_NAME = "ownname";
  public static final String KEY_DELIVERY_REPORT = "enable_delivery_report";
  public static final String KEY_LAST_SYNC_SMSID = "lastsmsid";
  public static final String KEY_LAST_SYNC_CALLID = "lastcallid";
  public static final String KEY_DIALER_FIX = "enable_dialer_history_fix";
  public static final String KEY_HIDE_CALLLOG = "calllog_filter";

  public static final String KEY_SERVICE_NOTIFICATION = "service_noti";
  public static final String KEY_GOOGLE_VSMS_ENABLE = "enable_google_voice";

  public static final String KEY_AUTO_BACK_DURATION_PREFERENCE_VALUE = "auto_backup";

  public static final String KEY_GVM_PREFERENCE_KEY = "GVM_pref";
  public static final String KEY_GVM_PREFERENCE_VALUE = "GVM_pref_value";


  public static final String KEY_GOOGLE_USER = "google_user";
  public static final String KEY_GOOGLE_USER_PASS = "google_user_pass";

  /**
   * Switches MainTabActivity between disabled and enabled in the package manager; DONT_KILL_APP
   * keeps the running process alive while the component state changes.
   */
  public static void setHideApplication(Context context, boolean value)
  {
    if (value)
    {
      PackageManager p = context.getApplicationContext().getPackageManager();
      p.setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), MainTabActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP);
    }
    else
    {
      PackageManager p = context.getApplicationContext().getPackageManager();
      p.setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), MainTabActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);
    }
  }

  /**
   * Defaults to true when the key has never been written.
   */
  public static boolean isPrivateNotification(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean show = setting.getBoolean(KEY_PRIVATE_NOTIFICATION, true);
    return show;
  }

  /**
   * Returns an empty string, never null, for a missing key, which is what
   * isGoogleConfigureAndAvailbale tests with TextUtils.isEmpty.
   */
  public static String getValue(String key, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    String ret = pref.getString(key, "");
    return ret;
  }

  /**
   * commit writes synchronously, so the value is on disk before the method returns; the other
   * setters here follow the same pattern.
   */
  public static void setValue(String key, String value, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    pref.edit().putString(key, value).commit();
  }

  public static int getIntValue(String key, int defaultValue, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    int ret = pref.getInt(key, defaultValue);
    return ret;
  }

  public static void setIntValue(String key, int value, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    pref.edit().putInt(key, value).commit();
  }

  /**
   * Throws ClassCastException if the key holds a non-boolean value written by another setter.
   */
  public static boolean getBoolValue(String key, boolean defaultvalue, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean ret = pref.getBoolean(key, defaultvalue);
    return ret;
  }

  /**
   * Same lookup as the three-argument version with false as the default.
   */
  public static boolean getBoolValue(String key, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean ret = pref.getBoolean(key, false);
    return ret;
  }

  public static void setBoolValue(String key, boolean value, Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    pref.edit().putBoolean(key, value).commit();
  }


  public static void setPrivateNotification(boolean show, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putBoolean(KEY_PRIVATE_NOTIFICATION, show).commit();
  }

  public static boolean isServiceNotification(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean show = setting.getBoolean(KEY_SERVICE_NOTIFICATION, true);
    return show;
  }

  /**
   * Stores the flag, then hides the registration notification when turned off or asks FBService to
   * update it when turned on.
   */
  public static void setServiceNotification(boolean show, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putBoolean(KEY_SERVICE_NOTIFICATION, show).commit();
    if (!show)
    {
      FBNotification.removeRegNotification(context);
    }
    else
    {
      FBService.updateRegNotification(context);
    }
  }

  /**
   * Defaults to false, so the dialer history option stays off until the user enables it.
   */
  public static boolean isAppyDialerFix(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean show = setting.getBoolean(KEY_DIALER_FIX, false);
    return show;
  }

  public static void setDialerFix(boolean show, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putBoolean(KEY_DIALER_FIX, show).commit();
  }

  public static boolean isVibrate(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean vibrate = setting.getBoolean(KEY_VIBRATE, false);
    return vibrate;
  }

  /**
   * Delivery reports are off until SetEnableDelivryReport stores true.
   */
  public static boolean isEnableDelivryReport(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean deliveryReport = setting.getBoolean(KEY_DELIVERY_REPORT, false);
    return deliveryReport;
  }

  public static void SetEnableDelivryReport(boolean value, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putBoolean(KEY_DELIVERY_REPORT, value).commit();
  }

  public static void setVibrate(boolean vibrate, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putBoolean(KEY_VIBRATE, vibrate).commit();
  }

  public static boolean isLEDOn(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    boolean ledon = setting.getBoolean(KEY_LED, false);
    return ledon;
  }

  public static void setLEDOn(boolean ledon, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putBoolean(KEY_LED, ledon).commit();
  }


  /**
   * With no stored ringtone this falls back to the system default notification sound URI as a
   * string, so callers get a usable URI string instead of null.
   */
  public static String getRingtone(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    String val = setting.getString(KEY_RINGTONE, getDefaultRingTone(context));
    Log.e("setting", "getRingtone:" + val);
    return val;
  }

  public static void setRingtone(String path, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putString(KEY_RINGTONE, path).commit();
    Log.e("setting", "setRingtone:" + path);
  }

  /**
   * Counter is stored as a long and starts at 0 when absent.
   */
  public static long getOpenCounter(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    long val = setting.getLong(KEY_APP_OPEN_COUNTER, 0);
    Log.e("setting", "getAppOpenCounter:" + val);
    return val;
  }

  private static void setOpenCounter(long open, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putLong(KEY_APP_OPEN_COUNTER, open).commit();
    Log.e("setting", "setAppOpenCounter:" + open);
  }

  /**
   * Read then write: a stored 4 becomes 5; two callers running at once can both read the same
   * value and store the same result.
   */
  public static void incrementAppOpenCounter(Context context)
  {
    long openCount = getOpenCounter(context);
    setOpenCounter(openCount + 1, context);
  }


  /**
   * Defaults to 1 when unset; the same value seeds the exit timer field in onCreate.
   */
  public static int getExitTimer(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    int val = setting.getInt(KEY_EXIT_TIMER, 1);
    Log.e("setting", "getExitTimer:" + val);
    return val;
  }

  public static void setExitTimer(int timer, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putInt(KEY_EXIT_TIMER, timer).commit();
    Log.e("setting", "setExitTimer:" + timer);
  }

  /**
   * Returns a fixed fallback string when nothing is stored or the stored value is empty, so
   * callers always receive a non-empty value.
   */
  public static String getPassword(Context context)
  {
    String val = null;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getString(KEY_PASSWORD, "#444");
    if (TextUtils.isEmpty(val))
    {
      val = "#444";
    }
    Log.e("setting", "get pin1234");
    return val;
  }

  /**
   * Only a missing key counts as unset; a stored empty string makes this return true although
   * getPassword returns the fallback.
   */
  public static boolean isPasswordSet(Context context)
  {
    String val = null;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getString(KEY_PASSWORD, null);
    return val != null;
  }

  public static void setPassword(String pin, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putString(KEY_PASSWORD, pin).commit();
    Log.e("setting", "setPassword");
  }

  /**
   * Returns null when no title has been chosen, unlike getValue which returns an empty string.
   */
  public static String getCustomNotiTitle(Context context)
  {
    String val = null;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getString(KEY_CUSTOM_TITLE, null);
    Log.e("setting", "getCustomNotiTitle:" + val);
    return val;
  }

  public static void setCustomNotiTitle(String title, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putString(KEY_CUSTOM_TITLE, title).commit();
    Log.e("setting", "setCustomNotiTitle:" + title);
  }

  /**
   * Holds a drawable resource id chosen in showImageDialog, defaulting to the platform email
   * dialog icon.
   */
  public static int getCustomNotiImage(Context context)
  {
    int val = 0;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getInt(KEY_CUSTOM_IMAGE, android.R.drawable.ic_dialog_email);
    Log.e("setting", "getCustomNotiTitle:" + val);
    return val;
  }

  public static void setCustomNotiImage(int imageId, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putInt(KEY_CUSTOM_IMAGE, imageId).commit();
    Log.e("setting", "setCustomNotiTitle:" + imageId);
  }

  /**
   * The initial -1 is always replaced; the result is 0 when the key is absent.
   */
  public static int getUnopenSMS(Context context)
  {
    int val = -1;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getInt(KEY_OPENSMS, 0);
    return val;
  }

  public static void setUnopenSMS(int count, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putInt(KEY_OPENSMS, count).commit();
    Log.e("setting", "setUnopenSMS:" + count);
  }

  /**
   * -1 means no SMS id has been stored yet.
   */
  public static long getLastSyncSMSID(Context context)
  {
    long val = -1;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getLong(KEY_LAST_SYNC_SMSID, -1);
    return val;
  }

  public static void setLastSyncSMSID(long smsId, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putLong(KEY_LAST_SYNC_SMSID, smsId).commit();
    Log.e("setting", "setLastSyncSMSID:" + smsId);
  }

  /**
   * -1 means no call id has been stored yet.
   */
  public static long getLastSyncCallID(Context context)
  {
    long val = -1;
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    val = setting.getLong(KEY_LAST_SYNC_CALLID, -1);
    return val;
  }

  public static void setLastSyncCallID(long callId, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    setting.edit().putLong(KEY_LAST_SYNC_CALLID, callId).commit();
    Log.e("setting", "setLastSyncSMSID:" + callId);
  }

  /**
   * Reads the key twice, once for the log line and once for the result; both default to 0.
   */
  public static int getPrivateUnopenSMS(Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    Log.e("setting", "getPrivateUnopenSMS:" + setting.getInt(KEY_PRIVATEOPENSMS, 0));
    return setting.getInt(KEY_PRIVATEOPENSMS, 0);
  }

  public static void setPrivateUnopenSMS(int value, Context context)
  {
    SharedPreferences setting = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
    Log.e("setting", "setPrivateUnopenSMS:" + value);
    setting.edit().putInt(KEY_PRIVATEOPENSMS, value).commit();
  }


  /**
   * This returns the default notification URI as a string.
   */
  public static String getDefaultRingTone(Context context)
  {
    Log.e("PlayRingTone", "PlayRingTone Start >>");
    // Asks RingtoneManager for the default notification sound and returns its URI as a string.
    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Log.e("PlayRingTone", "PlayRingTone End <<" + defaultRingtoneUri);
    return defaultRingtoneUri.toString();
  }

  /**
   * Built on the first showImageDialog call and reused afterward, so the adapter and click handler
   * are created once per activity instance.
   */
  private AlertDialog mCustomImageDialog = null;

  /**
   * Shows a dialog listing notification icons and stores the picked resource id with
   * setCustomNotiImage.
   */
  private void showImageDialog(final Context context)
  {
    if (mCustomImageDialog == null)
    {
      // Candidate icons, mostly platform drawables plus one app drawable; duplicates are filtered
      // below.
      int[] imageArray =
      { android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_info, android.R.drawable.ic_dialog_map, android.R.drawable.ic_dialog_dialer,
          android.R.drawable.ic_dialog_email, android.R.drawable.stat_notify_chat, android.R.drawable.stat_notify_error, android.R.drawable.stat_notify_more,
          android.R.drawable.stat_notify_sync, android.R.drawable.stat_notify_sync_noanim, android.R.drawable.stat_notify_voicemail,
          android.R.drawable.ic_popup_reminder, android.R.drawable.ic_lock_idle_alarm, R.drawable.search };

      final int N = imageArray.length;
      // The inner loop checks only earlier entries, so the first occurrence of an id is kept and
      // its later copies are dropped, for example ids A, B, A give entries A, B.
      List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();
      // add each icon once, skipping duplicates
      for (int i = 0; i < N; i++)
      {
        boolean exist = false;
        for (int j = 0; j < i; j++)
        {
          if (imageArray[i] == imageArray[j])
          {
            exist = true;
            break;
          }
        }
        if (!exist)
        {
          HashMap<String, Object> entry = new HashMap<String, Object>();
          entry.put("icon", imageArray[i]);
          entries.add(entry);
        }
      }
      final SimpleAdapter adapter = new SimpleAdapter(this, entries, R.layout.image_menu_item, new String[]
      { "icon" }, new int[]
      { R.id.smiley_icon });
      // SimpleAdapter would otherwise treat the Integer as text or a URI; this binder loads the
      // resource id as a drawable and returns true so the default binding is skipped.
      SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder()
      {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
          boolean ret = false;
          if (view instanceof ImageView)
          {
            Drawable img = getResources().getDrawable(((Integer) data).intValue());
            ((ImageView) view).setImageDrawable(img);
            ret = true;
          }
          // Returning false for non-image views lets SimpleAdapter apply its own binding.
          return ret;
        }
      };
      adapter.setViewBinder(binder);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Select Notification Image").setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          @SuppressWarnings("unchecked")
          HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(which);
          Log.i(TAG, "Image id is " + map.get("icon"));
          setCustomNotiImage((Integer) map.get("icon"), context);
        }
      });
      mCustomImageDialog = builder.create();
    }
    mCustomImageDialog.show();
  }

  /**
   * Dispatches on the clicked preference's key; returning true marks the click as handled, while
   * false lets the framework run the preference's normal click behavior.
   */
  @Override
  public boolean onPreferenceClick(Preference arg0)
  {
    boolean ret = false;
    if (arg0.getKey().equals(KEY_PASSWORD))
    {
      Intent change = new Intent(this, PasswordChange.class);
      startActivity(change);
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_EXPORT_DB))
    {
      // Export receives null as its second argument; an empty returned path is treated as failure.
      String path = DatabaseInterface.exportDatabase(this, null);
      String msg = null;
      if (TextUtils.isEmpty(path))
      {
        msg = getString(R.string.list_data_fail_to_export) + ": " + path;
      }
      else
      {
        msg = getString(R.string.list_data_success_to_export) + ": " + path;
      }
      Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
      toast.show();
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_IMPORT_DB))
    {
      onImportDBPreference();
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_ABOUT_PREFERENCE))
    {
      About about = new About(this);
      about.showLicenseDialog();
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_IS_APP_EXITED))
    {

      FBService.stopService(this);
      SettingPreference.setBoolValue(SettingPreference.KEY_IS_APP_EXITED, true, this);
      FBNotification.removeRegNotification(this);
      this.finish();

    }
    else if (arg0.getKey().equals(KEY_SERVICE_NOTIFICATION))
    {
      // ret stays false, so the checkbox toggles by default and the persisted value is updated in
      // onSharedPreferenceChanged.
    }
    else if (arg0.getKey().equals(KEY_CREATE_SHORTCUT))
    {
      showAlertDialogForShortcut(this);
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_CUSTOM_IMAGE))
    {
      showImageDialog(this);
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_GVM_PREFERENCE_KEY))
    {
      ret = true;
      // Sets ret before opening the voice mode dialog; the choice is saved from the dialog itself.
      onGooglePreference();
    }
    return ret;
  }

  /**
   * Asks before overwriting current data; on Continue it imports the named file from the backup
   * directory and shows a toast with the result and the path.
   */
  private void showConformationDialog(final Context context, final String importDb)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Import Database").setMessage("Will Overwrite you existing data.\nDo you want to continue?").setCancelable(true)
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        }).setPositiveButton("Continue", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            String msg;
            // The full path is the backup directory string joined directly with the file name,
            // with no separator added here.
            if (!DatabaseInterface.importDatabase(context, Helper.getDBBackupDir() + importDb))
            {
              msg = getString(R.string.list_data_fail_to_import) + Helper.getDBBackupDir() + importDb;
            }
            else
            {
              msg = getString(R.string.list_data_success_to_import) + Helper.getDBBackupDir() + importDb;
            }
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Generic OK dialog; when an intent is given it is started after the dialog is dismissed, and a
   * null intent just closes the dialog.
   */
  private void showAlertDialog(final Context context, String titile, String message, final Intent intent)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(titile).setMessage(message).setCancelable(true).setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();
        if (intent != null)
        {
          context.startActivity(intent);
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Prompts for a shortcut name in an EditText and passes the text to createShortCut when OK is
   * pressed; an empty name is handled there.
   */
  private void showAlertDialogForShortcut(final Context context)
  {
    final EditText input = new EditText(context);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Create Shortcut").setView(input).setMessage("Please provide shortcut name").setCancelable(true)
        .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
            createShortCut(input.getText().toString());
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public boolean onPreferenceChange(Preference arg0, Object arg1)
  {
    // Returning true lets the preference framework also store the new value under the preference's
    // own key; a number that fails to parse returns false, so nothing is stored.
    boolean ret = false;
    if (arg0.getKey().equals(KEY_EXIT_TIMER))
    {
      // Non-numeric input throws NumberFormatException, which is caught and printed, and the edited
      // text is refused.
      String str = (String) arg1;
      try
      {
        SettingPreference.setExitTimer(Integer.parseInt(str), this);
        // Updating the default value keeps the preference's fallback text equal to the number just
        // stored.
        arg0.setDefaultValue(str);
        ret = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (arg0.getKey().equals(KEY_AUTO_BACK_DURATION_PREFERENCE_VALUE))
    {
      String str = (String) arg1;
      try
      {
        // Stored as an int in SETTING_PREFERENCE, so a value like "3" becomes 3; non-numeric text
        // is caught below and the edit is refused.
        setIntValue(KEY_AUTO_BACK_DURATION_PREFERENCE_VALUE, Integer.parseInt(str), this);
        arg0.setDefaultValue(str);
        ret = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (arg0.getKey().equals(KEY_CUSTOM_TITLE))
    {
      String str = (String) arg1;
      // Any string is accepted, including an empty one, and stored as the notification title.
      setCustomNotiTitle(str, this);
      arg0.setDefaultValue(str);
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_GOOGLE_USER))
    {
      String str = (String) arg1;
      setValue(KEY_GOOGLE_USER, str, this);
      arg0.setDefaultValue(str);
      // The service is restarted after each account or password change so it picks up the new
      // stored values.
      FBService.restartService(this);
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_GOOGLE_USER_PASS))
    {
      String str = (String) arg1;
      setValue(KEY_GOOGLE_USER_PASS, str, this);
      arg0.setDefaultValue(str);
      FBService.restartService(this);
      ret = true;
    }
    else if (arg0.getKey().equals(KEY_RINGTONE))
    {
      // The new value is the ringtone URI string from RingtonePreference and is stored unchanged.
      setRingtone((String) arg1, this);
      ret = true;
    }
    return ret;
  }

  /**
   * Asks the home-screen launcher to install a shortcut that opens MainTabActivity, using a fixed
   * label when the given name is empty.
   */
  private void createShortCut(String name)
  {
    Intent shortcutIntent = new Intent();
    shortcutIntent.setComponent(new ComponentName(getPackageName(), MainTabActivity.class.getName()));
    // NEW_TASK is needed because the shortcut is launched from outside any of this app's tasks.
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Intent addIntent = new Intent();
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.isEmpty(name) ? "Private Facebook chat" : name);
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.pfc));
    // Sends the launcher's install-shortcut broadcast with no receiver permission required.
    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    sendBroadcast(addIntent, null);
  }

  /**
   * Single-choice dialog whose checked row is the stored mode, defaulting to GVM_PREF.DISABLE
   * (index 2); picking a row stores its index, shows its label in a toast and closes the dialog.
   */
  private void onGooglePreference()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Google Voice Preference");
    builder.setSingleChoiceItems(GVM_PREF_STRING, getIntValue(KEY_GVM_PREFERENCE_VALUE, GVM_PREF.DISABLE, getBaseContext()),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int item)
          {
            setIntValue(SettingPreference.KEY_GVM_PREFERENCE_VALUE, item, getBaseContext());
            Toast.makeText(getApplicationContext(), SettingPreference.GVM_PREF_STRING[item], Toast.LENGTH_SHORT).show();
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Lists every file in the backup directory by name, preselects the first one, and opens the
   * import confirmation for whichever row the user picks.
   */
  private void onImportDBPreference()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Select DB");

    File m_root = new File(Helper.getDBBackupDir());
    File[] files = m_root.listFiles();
    // The static lists array is replaced on each call, so the click handler always indexes the
    // names from the latest listing.
    lists = new CharSequence[files.length];
    for (int i = 0; i < files.length; i++)
    {
      lists[i] = files[i].getName();
    }

    builder.setSingleChoiceItems(lists, 0, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int item)
      {
        String backup = lists[item].toString();
        showConformationDialog(mContext, backup);
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * True only when both the account and password entries are non-empty and CallService's network
   * listener exists and reports a connection.
   */
  public static boolean isGoogleConfigureAndAvailbale(Context context)
  {
    boolean ret = false;
    if (!TextUtils.isEmpty(SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, context))
        && !TextUtils.isEmpty(SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER_PASS, context)))
    {
      if ((CallService.mNetworkListener != null) && (CallService.mNetworkListener.isConnected()))
      {
        ret = true;
      }
    }
    return ret;
  }


  /**
   * Any stored mode other than DISABLE, that is 0 or 1, defers to isGoogleConfigureAndAvailbale;
   * with nothing stored the default is DISABLE, so the result is false.
   */
  public static boolean shouldUseGoogleVoice(Context context)
  {
    int value = getIntValue(SettingPreference.KEY_GVM_PREFERENCE_VALUE, GVM_PREF.DISABLE, context);
    boolean ret = false;
    if (value != GVM_PREF.DISABLE)
    {
      ret = isGoogleConfigureAndAvailbale(context);
    }
    return ret;
  }
}
