/*
 * Stores the app's contacts with their SMS and call block types, the SMS/MMS history and the call
 * history in one SQLite database, and offers table-level query, insert, update and delete plus
 * static helpers for common tasks. Each static helper is synchronized on the class, builds its own
 * DatabaseInterface (which opens the database at once), runs one operation and closes it. The open
 * handles, the helper and the database path are static, so every instance shares one write
 * connection and one read connection. DatabaseHelper creates the tables, adds later columns and
 * indexes on upgrade, and can write a file backup first. Export and import copy the database file
 * to and from a backup directory, and import then reopens and migrates the copy.
 */
package com.talratec.smsboxad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseInterface
{

    /**
     * Log tag for most messages here; the validators log under their own literal tag instead.
     */
    private static String                TAG                   = "SmartCallHandler:Database";


    /**
     * A stored schema version lower than this makes SQLiteOpenHelper call onUpgrade, which backs
     * up the file and then runs the column and index additions in updateDB.
     */
    public static final int              DATABASE_VERSION      = 25;




    private static final String          DATABASE_NAME         = "privatesms.db";
    /**
     * Folder under external storage used in the starting value of dbPath; it stops mattering once
     * a DatabaseHelper has been built.
     */
    static final String DATABASE_PATH = "CallBlack";
    static final File   EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory();

    /**
     * Column names of the call history table; the *_COLUMN numbers give the position of each
     * column in the order onCreate declares them.
     */
    public interface CallHistoryTable
    {
        int     ID_COLUMN            = 0;
        int     NUMBER_COLUMN        = 1;
        int     TIME_COLUMN          = 2;
        int     CALLBLOCKTYPE_COLUMN = 3;
        int     SMSBLOCKTYPE_COLUMN  = 4;
        int     SMSFILTERTEXT_COLUMN = 5;

        String  TABLE_NAME           = "callhistory";         //$NON-NLS-1$
        String  KEY_ID               = "_id";              //$NON-NLS-1$
        String  KEY_NUMBER           = "_number";           //$NON-NLS-1$
        String  KEY_TIME             = "time";                //$NON-NLS-1$
        String  KEY_CALLBLOCKTYPE    = "_blocktype";        //$NON-NLS-1$
        String  KEY_SMSBLOCKTYPE     = "_smsblocktype";  //$NON-NLS-1$
        String  KEY_SMS_FILTER_TEXT  = "_smsfiltertext"; //$NON-NLS-1$

    }

    /**
     * Column names of the contact table; getRecFromNumber reads its cursor by the positions of its
     * own projection, not by these *_COLUMN numbers.
     */
    public interface UserMasterTable
    {
        int     ID_COLUMN            = 0;
        int     NUMBER_COLUMN        = 1;
        int     SMSBLOCKTYPE_COLUMN  = 2;
        int     CALLBLOCKTYPE_COLUMN = 3;
        int     NAME_COLUMN          = 4;
        int     PHOTO_COLUMN         = 5;
        int     DRAFT_COLUMN         = 6;
        int     PHOTO_BYTES_COLUMN   = 7;

        String  TABLE_NAME           = "usermaster";
        String  KEY_ID               = "_id";
        String  KEY_NUMBER           = "_number";
        String  KEY_CALLBLOCKTYPE    = "_callblocktype";
        String  KEY_SMSBLOCKTYPE     = "_smsblocktype";
        String  KEY_NAME             = "_name";
        String  KEY_PHOTO            = "_photo";
        String  KEY_PHOTO_BYTES      = "_photobytes";
        String  KEY_GROUP            = "_group";
        String  KEY_DRAFT_MSG        = "_draftmsg";

    }

    /**
     * Column names and message type codes of the message history table; the SMS_TYPE_* values are
     * what the _type column holds.
     */
    public interface SmsHistoryTable
    {
        int     ID_COLUMN                    = 0;
        int     NUMBER_COLUMN                = 1;
        int     TIME_COLUMN                  = 2;
        int     TEXT_COLUMN                  = 3;
        int     TYPE_COLUMN                  = 4;
        int     TYPE_FILE_PATH               = 4;

        String  TABLE_NAME                   = "smshistory";
        String  KEY_ID                       = "_id";
        String  KEY_NUMBER                   = "_number";
        String  KEY_NUMBER_SHORT             = "_numberShort";
        String  KEY_OWNER_NUMBER             = "_ownernumber";
        String  KEY_TIME                     = "time";
        String  KEY_TEXT                     = "_text";
        String  KEY_TYPE                     = "_type";
        String  KEY_FILE_PATH                = "_file";
        String  KEY_PHOTO_BYTES              = "_photobytes";
        String  KEY_MEDIA_TYPE               = "_mediatype";
                                                                                 
        /**
         * Type codes kept in _type; the unread counts and the mark-read helpers also match
         * MMSHelper codes stored in the same column.
         */
        int     SMS_TYPE_INCOMING            = 0;
        int     SMS_TYPE_OUTGOING            = 1;
        int     SMS_TYPE_INCOMING_UNREAD     = 2;
        int     SMS_TYPE_OUTGOING_SENDING    = 3;
        int     SMS_TYPE_OUTGOING_FAIL       = 4;
        int     SMS_TYPE_OUTGOING_DELEVER    = 5;
        int     SMS_TYPE_INCOMING_CALL       = 6;
        int     SMS_TYPE_OUTGOING_CALL       = 7;
        int     SMS_TYPE_MISS_CALL           = 8;
    }

    /**
     * Per-instance context; every other field below is static and shared by all instances.
     */
    private Context           mContext    = null;
    /**
     * Replaced by each create(), so it always refers to the helper of the most recently built
     * instance.
     */
    private static DatabaseHelper    mDBOpenHelper;
    /**
     * Shared write handle; getWritableDatabase returns it while it is open and writable, so new
     * helpers reuse it instead of reopening.
     */
    private static SQLiteDatabase     mDB         = null;
    private static SQLiteDatabase     mReadOnlyDB = null;
    /**
     * Set while the fallback open paths run, so a nested open call throws instead of looping.
     */
    private static boolean                mIsInitializing        = false;
    /**
     * Turned on by the DatabaseHelper constructor; while true, both open methods delegate to
     * SQLiteOpenHelper's own open logic.
     */
    private static boolean                useLocal               = false;
    /**
     * Starts as the external storage file <storage>/CallBlack/privatesms.db; the DatabaseHelper
     * constructor overwrites it with the app's private database path, so export and import copy
     * whichever file it names at that moment.
     */
    private static String                dbPath          = EXTERNAL_STORAGE_DIRECTORY + File.separator + DATABASE_PATH + File.separator + DATABASE_NAME;


    /**
     * Opens the database during construction, so a caller can query straight away and must call
     * close() when finished.
     */
    public DatabaseInterface(Context ctx) {
        mContext = ctx;
        create();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Builds a fresh helper, replacing the static one, and opens or reuses the shared write handle
     * through it; returns false only when no handle came back.
     */
    public boolean create() {
        mDBOpenHelper = new DatabaseHelper(getContext());
        mDB = mDBOpenHelper.getWritableDatabase();
        return (mDB != null);
    }

    /**
     * Runs the idempotent column and index additions against the shared write handle, for example
     * after a backup file has been copied in.
     */
    public void updateDB() {
        mDBOpenHelper.updateDB(mDB);
    }

    /**
     * Closes the helper from the most recent create(); exceptions are printed and ignored.
     */
    public void close() {
        try {
            mDBOpenHelper.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Closes both shared handles directly, then the helper; each step has its own try, so a null
     * or already closed handle does not stop the later steps.
     */
    public void forceClose() {
        try {
            mDB.close();        
        }
        catch (Exception e){
            
        }
        try {
            mReadOnlyDB.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * Runs a read on the shared read handle with optional grouping; an empty sort order falls back
     * to "_id", which every table here has. Returns null when the query throws, so callers must
     * check for null.
     */
    public Cursor query(String tableName, String[] projection, String selection, String[] args, String groupBy, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);

        String orderBy = "";
        // Empty or null sortOrder both count as empty in TextUtils.isEmpty, giving ascending row
        // id order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id";
        }
        else {
            orderBy = sortOrder;
        }
        
        // With useLocal set, this returns the cached read handle or opens one through
        // SQLiteOpenHelper.
        SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();

        Cursor c = null;
        try {
            c = qb.query(db, projection, selection, args, groupBy, null, orderBy);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * Same as the grouped overload with groupBy set to null; the static helpers all use this form.
     */
    public Cursor query(String tableName, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);

        String orderBy = "";
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id";
        }
        else {
            orderBy = sortOrder;
        }
        
        SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();

        Cursor c = null;
        try {
            c = qb.query(db, projection, selection, args, null, null, orderBy);
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns the new row id, or -1 when values is null, when SQLiteDatabase.insert reports
     * failure, or when it throws; a unique constraint clash on a contact's number and group ends
     * up as -1.
     */
    public long insert(String tableName, ContentValues initialValues) {
        SQLiteDatabase db;
        long rowId = -1;
        if (initialValues == null)
            return rowId;

        db = mDBOpenHelper.getWritableDatabase();
        ContentValues values = initialValues;

        rowId = -1;
        try {
        // The "NULL" argument is the column name SQLite uses for the insert only when values holds
        // no entries.
        rowId = db.insert(tableName, "NULL", values);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return rowId;
    }

    /**
     * Returns the number of changed rows, or 0 when values is null or the update throws, so a
     * constraint clash and a missed row look the same to callers.
     */
    public int update(String tableName, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db;
        int count = 0;
        if (values == null) {
            Log.e(TAG, "Failed to update row in : ContentValues is null");
            return count;
        }

        db = mDBOpenHelper.getWritableDatabase();
        try {
            count = db.update(tableName, values, where, whereArgs);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * A null where clause deletes every row of the table; errors are printed and give 0.
     */
    public int delete(String tableName, String where, String[] whereArgs) {
        SQLiteDatabase db;
        int count = 0;

        db = mDBOpenHelper.getWritableDatabase();

        try { 
        count = db.delete(tableName, where, whereArgs);
        }
        catch(Exception e) {
          e.printStackTrace();  
        }
        return count;
    }

    /**
     * True when v has the required keys of either table, since the two results are OR-ed together.
     */
    private boolean isValid(ContentValues v) {
        boolean check = false;
        check |= isValid_CallHistory(v);
        check |= isValid_UserMaster(v);
        return check;
    }

    /**
     * Appends one message per missing key (number, SMS type, call type) and logs them together;
     * true only when all three keys are present.
     */
    private boolean isValid_UserMaster(ContentValues v) {
        String errorcode = "";

        boolean requiredValuePresent = v.containsKey(UserMasterTable.KEY_NUMBER);
        if (!requiredValuePresent) {
            errorcode = errorcode + "Missing " + UserMasterTable.KEY_NUMBER + " value in ContentValues";
        }

        requiredValuePresent = v.containsKey(UserMasterTable.KEY_SMSBLOCKTYPE);
        if (!requiredValuePresent) {
            errorcode = errorcode + "Missing " + UserMasterTable.KEY_SMSBLOCKTYPE + " value in ContentValues";
        }

        requiredValuePresent = v.containsKey(UserMasterTable.KEY_CALLBLOCKTYPE);
        if (!requiredValuePresent) {
            errorcode = errorcode + "Missing " + UserMasterTable.KEY_CALLBLOCKTYPE + " value in ContentValues";
        }

        if (errorcode.length() != 0) {
            Log.e("SamrtCall", errorcode);
        }

        return (errorcode.length() == 0);
    }

    /**
     * Same approach as the contact check, but requires number, time and call block type.
     */
    private boolean isValid_CallHistory(ContentValues v) {
        String errorcode = "";
        boolean requiredValuePresent = v.containsKey(CallHistoryTable.KEY_NUMBER);
        if (!requiredValuePresent) {
            errorcode = errorcode + "Missing " + CallHistoryTable.KEY_NUMBER + " value in ContentValues";
        }

        requiredValuePresent = v.containsKey(CallHistoryTable.KEY_TIME);
        if (!requiredValuePresent) {
            errorcode = errorcode + "Missing " + CallHistoryTable.KEY_TIME + " value in ContentValues";
        }

        requiredValuePresent = v.containsKey(CallHistoryTable.KEY_CALLBLOCKTYPE);
        if (!requiredValuePresent) {
            errorcode = errorcode + "Missing " + CallHistoryTable.KEY_CALLBLOCKTYPE + " value in ContentValues";
        }

        if (errorcode.length() != 0) {
            Log.e("SamrtCall", errorcode);
        }

        return (errorcode.length() == 0);
    }

    /**
     * Finds contact rows by the normalized form of orgNumber and overwrites seven fields from ue,
     * including the number itself, so this can also rename a contact's number. With a LIKE pattern
     * every matching row gets the same values.
     */
    public static synchronized void updateNumber(String orgNumber, UserEntryListView ue, Context ctx) {
        String normalizedNumber = CallBroadcastReceiver.getSearchNumberString(orgNumber);

        DatabaseInterface di = new DatabaseInterface(ctx);

        ContentValues value = new ContentValues(7);

        value.put(UserMasterTable.KEY_NUMBER, ue.getNumber());
        value.put(UserMasterTable.KEY_NAME, ue.getName());
        value.put(UserMasterTable.KEY_SMSBLOCKTYPE, ue.mSmsType);
        value.put(UserMasterTable.KEY_CALLBLOCKTYPE, ue.mCallType);
        value.put(UserMasterTable.KEY_DRAFT_MSG, ue.mDraftMsg);
        value.put(UserMasterTable.KEY_PHOTO_BYTES, ue.photoByte);
        value.put(UserMasterTable.KEY_GROUP, ue.mGroupName);

        Log.d(TAG, "update record: Number:" + ue.getNumber() + ", call:" + ue.mCallType + ", sms:" + ue.mSmsType + ", photo:" + ue.photoByte);
        int count = 0;
        // A normalized number containing '%' is a pattern, so it is matched with LIKE; otherwise
        // it must match exactly.
        if (normalizedNumber.contains("%")) {
            count = di.update(UserMasterTable.TABLE_NAME, value, UserMasterTable.KEY_NUMBER + " LIKE ?", new String[] { normalizedNumber });
        }
        else {
            count = di.update(UserMasterTable.TABLE_NAME, value, UserMasterTable.KEY_NUMBER + "=?", new String[] { normalizedNumber });
        }

        if (count > 0) {
            Log.d(TAG, "reocrd updated.. :count");
        }
        else {
            Log.d(TAG, "fail to updated for.. :" + ue.getNumber());
        }

        // The count and outcome are only logged; callers cannot tell whether any row changed.
        di.close();
    }

    /**
     * Inserts a contact built from ue without its draft message and returns false when the insert
     * fails, which includes a number and group pair that already exists.
     */
    public static synchronized boolean addContact(UserEntryListView ue, Context ctx) {
        boolean ret = true;

        ContentValues value = new ContentValues(7);

        value.put(UserMasterTable.KEY_NUMBER, ue.getNumber());
        value.put(UserMasterTable.KEY_SMSBLOCKTYPE, ue.mSmsType);
        value.put(UserMasterTable.KEY_CALLBLOCKTYPE, ue.mCallType);
        value.put(UserMasterTable.KEY_NAME, ue.getName());
        value.put(UserMasterTable.KEY_PHOTO_BYTES, ue.photoByte);
        value.put(UserMasterTable.KEY_GROUP, ue.mGroupName);
        DatabaseInterface di = new DatabaseInterface(ctx);

        // rid is -1 on any failure inside insert, so any negative value means no row was added.
        long rid = di.insert(UserMasterTable.TABLE_NAME, value);
        if (rid < 0)
            ret = false;

        Log.d(TAG, "Add new entry: Number" + ue.getNumber() + ", Name" + ue.getName() + ", CallType:" + ue.mCallType + ", Sms Type:" + ue.mSmsType + ",Photo Path:" + ue.mPhotoPath);
        di.close();

        return ret;
    }

    /**
     * Stores bytes as the photo of every message row whose time equals time exactly; returns true
     * when at least one row changed.
     */
    public static synchronized boolean addPhotoImage(long time, byte[] bytes, Context ctx) {
        boolean ret = false;
        DatabaseInterface di = new DatabaseInterface(ctx);

        ContentValues value = new ContentValues();
        value.put(SmsHistoryTable.KEY_PHOTO_BYTES, bytes);
        Log.d(TAG, "addPhotoImage time:" + time);

        // time is a long built into the SQL text, so no bound argument is needed.
        int count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_TIME + "=" + time , null);
        if (count > 0) {
            ret = true;
            Log.d(TAG, "reocrd updated.. :count");
        }
        else {
            ret = false;

            Log.d(TAG, "fail to updated for.. time:" + time);
        }

        di.close();

        return ret;
    }


    /**
     * Turns unread incoming SMS rows (type 2) for the number into read incoming rows (type 0),
     * then does the same for MMS rows.
     */
    public static synchronized void setAllMsgRead(String orgNumber, Context ctx) {
        String normalizedNumber = CallBroadcastReceiver.getSearchNumberString(orgNumber);

        DatabaseInterface di = new DatabaseInterface(ctx);

        ContentValues value = new ContentValues(2);
        value.put(SmsHistoryTable.KEY_TYPE, SmsHistoryTable.SMS_TYPE_INCOMING);

        Log.d(TAG, "setAllMsgRead: Number:" + normalizedNumber + ", smsType:" + SmsHistoryTable.SMS_TYPE_INCOMING);
        int count = 0;
        if (normalizedNumber.contains("%")) {
            count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_TYPE + "=" + SmsHistoryTable.SMS_TYPE_INCOMING_UNREAD + " AND "  + SmsHistoryTable.KEY_NUMBER + " LIKE ?", new String[] { normalizedNumber });
        }
        else {
            count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_TYPE + "=" + SmsHistoryTable.SMS_TYPE_INCOMING_UNREAD + " AND "+ SmsHistoryTable.KEY_NUMBER + " = ?", new String[] { normalizedNumber });
        }

         if (count > 0) {
            Log.d(TAG, "reocrd updated.. :count");
        }
        else {
            Log.d(TAG, "fail to updated for.. :" + normalizedNumber);
        }

        di.close();

        // Passes the already normalized number, which setAllMMSMsgRead normalizes again.
        setAllMMSMsgRead(normalizedNumber, ctx);
    }

    /**
     * Rewrites rows of the number whose type is MMSHelper.NATIVE_MMS_RECEIVING_UNREAD to
     * MMSHelper.NATIVE_MMS_RECEIVING, matching with LIKE or equality as elsewhere.
     */
    public static synchronized void setAllMMSMsgRead(String orgNumber, Context ctx) {
        String normalizedNumber = CallBroadcastReceiver.getSearchNumberString(orgNumber);

        DatabaseInterface di = new DatabaseInterface(ctx);

        ContentValues value = new ContentValues(2);
        value.put(SmsHistoryTable.KEY_TYPE, MMSHelper.NATIVE_MMS_RECEIVING);

        Log.d(TAG, "setAllMMSMsgRead: Number:" + normalizedNumber );
        int count = 0;
        if (normalizedNumber.contains("%")) {
            count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_TYPE + "=" + MMSHelper.NATIVE_MMS_RECEIVING_UNREAD + " AND "  + SmsHistoryTable.KEY_NUMBER + " LIKE ?", new String[] { normalizedNumber });
        }
        else {
            count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_TYPE + "=" + MMSHelper.NATIVE_MMS_RECEIVING_UNREAD + " AND "+ SmsHistoryTable.KEY_NUMBER + " = ?", new String[] { normalizedNumber });
        }

        if (count > 0) {
            Log.d(TAG, "reocrd updated.. :count");
        }
        else {
            Log.d(TAG, "fail to updated for.. :" + normalizedNumber);
        }

        di.close();
    }


    /**
     * Sets the type of one message chosen by row id; an unknown id only logs a failure.
     */
    public static synchronized void updateMessageType(long id, int smsType, Context ctx) {
        DatabaseInterface di = new DatabaseInterface(ctx);

        ContentValues value = new ContentValues(2);
        value.put(SmsHistoryTable.KEY_TYPE, smsType);

        Log.d(TAG, "update record: ID:" + id + ", smsType:" + smsType);
        int count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_ID + "=" + id , null);
        if (count > 0) {
            Log.d(TAG, "reocrd updated.. :count :" + count);
        }
        else {
            Log.d(TAG, "fail to updated for.. :" + id);
        }

        di.close();
    }

    /**
     * Replaces text, file path and type of one message by row id; null message or imagePath values
     * are written as NULL.
     */
    public static synchronized void updateMessageContent(long id, int smsType, String message, String imagePath, Context ctx) {
        DatabaseInterface di = new DatabaseInterface(ctx);

        ContentValues value = new ContentValues(4);
        value.put(SmsHistoryTable.KEY_TEXT, message);
        value.put(SmsHistoryTable.KEY_FILE_PATH, imagePath);
        value.put(SmsHistoryTable.KEY_TYPE, smsType);

        Log.d(TAG, "update record: ID:" + id + ", message:" + message);
        int count = di.update(SmsHistoryTable.TABLE_NAME, value, SmsHistoryTable.KEY_ID + "=" + id , null);
        if (count > 0) {
            Log.d(TAG, "reocrd updated.. :count :" + count);
        }
        else {
            Log.d(TAG, "fail to updated for.. :" + id);
        }

        di.close();
    }
    /**
     * Looks up a contact by the normalized form of orgNumber and returns a filled
     * UserEntryListView, or null when the number is empty or no row matches. With a LIKE pattern
     * only the first matching row in id order is used.
     */
    public static synchronized UserEntryListView getRecFromNumber(String orgNumber, Context ctx) {
        UserEntryListView ue = null;

        // Returns before opening the database, so an empty number costs no database work.
        if (TextUtils.isEmpty(orgNumber)) {
            Log.e(TAG, "getReecFromNumber: Number is null");
            return ue;
        }

        String normalizedNumber = CallBroadcastReceiver.getSearchNumberString(orgNumber);

        DatabaseInterface di =  new DatabaseInterface(ctx);

        String[] FROM = { UserMasterTable.KEY_ID,
            UserMasterTable.KEY_NUMBER,
            UserMasterTable.KEY_SMSBLOCKTYPE,
            UserMasterTable.KEY_CALLBLOCKTYPE,
            UserMasterTable.KEY_NAME,
            UserMasterTable.KEY_DRAFT_MSG,
            UserMasterTable.KEY_PHOTO_BYTES,
            UserMasterTable.KEY_GROUP };

        Cursor c = null;
        if (normalizedNumber.contains("%")) {
            c = di.query(UserMasterTable.TABLE_NAME, FROM, UserMasterTable.KEY_NUMBER + " LIKE ?", new String[] { normalizedNumber }, null);
        }
        else { 
            c = di.query(UserMasterTable.TABLE_NAME, FROM, UserMasterTable.KEY_NUMBER + "=?", new String[] { normalizedNumber }, null);
        }
        if (c != null && c.moveToFirst()) {

            // column indexes follow the FROM projection above
            ue = new UserEntryListView();
            // Index 3 is the call type and 2 the SMS type here, matching the FROM order rather
            // than the declaration order of the table constants.
            Log.d(TAG,"found record: key:" + c.getInt(0) + ", Number" + c.getString(1) + ", call:" + c.getInt(3) + ", sms:" + c.getInt(2) + ", Draft:" + c.getString(5) + ", Photo:" + c.getBlob(6));
            ue.setNumber(c.getString(1));
            ue.setSmcType(c.getInt(2));
            ue.setCallType(c.getInt(3));
            ue.setName(c.getString(4));
            ue.mDraftMsg = c.getString(5);
            ue.photoByte = c.getBlob(6);
            ue.mGroupName = c.getString(7);

            // Callers get an empty string instead of null for a contact without a draft.
            if (ue.mDraftMsg == null)
                ue.mDraftMsg = "";

        }
        else {
            Log.d(TAG,"not found record Number: " + normalizedNumber);
        }

        // Cursor and instance are closed before returning, so ue holds copies of the row values
        // only.
        closeCursor(c);
        di.close();
        Log.d(TAG, "return ue: " + ue);

        return ue;
    }

    /**
     * Returns the first message whose stored time equals time exactly, or null; mTime comes from
     * the argument, not from the cursor.
     */
    public static synchronized PrivateMessage getMessageFromTime(long time, Context ctx) {
        PrivateMessage msg = null;
        DatabaseInterface di = new DatabaseInterface(ctx);

        String[] FROM = {SmsHistoryTable.KEY_ID,
            SmsHistoryTable.KEY_NUMBER,
            SmsHistoryTable.KEY_TEXT,
            SmsHistoryTable.KEY_TYPE,
            SmsHistoryTable.KEY_FILE_PATH,
            SmsHistoryTable.KEY_MEDIA_TYPE, 
        };
    
        Cursor c = null;
        c = di.query(SmsHistoryTable.TABLE_NAME, FROM, SmsHistoryTable.KEY_TIME + " = " + time, null, null);

        if (c != null && c.moveToFirst()) {
            // column indexes follow the FROM projection above
            msg = new PrivateMessage();
            msg.mID = c.getLong(0);
            msg.mNumber = c.getString(1);
            msg.mMessage = c.getString(2);
            msg.mSMSType = c.getInt(3);
            msg.mImagePath = c.getString(4);
            msg.mTime = time;
            // _mediatype is added by updateDB and may be NULL in older rows; getInt then gives 0.
            msg.mMediaType = c.getInt(5);
        }

        closeCursor(c);
        di.close();

        return msg;
    }

    /**
     * Deletes contact rows whose number equals orgNumber as given, unnormalized, so it removes the
     * number from every group.
     */
    public static synchronized void deleteFromNumber(String orgNumber, Context ctx) {
        DatabaseInterface di = new DatabaseInterface(ctx);

        int count = di.delete(UserMasterTable.TABLE_NAME, UserMasterTable.KEY_NUMBER + "=?", new String[] { orgNumber });
        if (count > 0) {
            Log.d(TAG, "reocrd delete.. :count");
        }
        else {
            Log.e(TAG, "fail to delete for.. :" + orgNumber);
        }

        di.close();
    }

    /**
     * Deletes call history rows with a positive time; a row with time 0 or below stays.
     */
    public static synchronized void deleteAllCallHistory(Context ctx) {
        DatabaseInterface di = new DatabaseInterface(ctx);

        int count = di.delete(CallHistoryTable.TABLE_NAME, CallHistoryTable.KEY_TIME + "> 0", null);
        if (count > 0) {
            Log.d(TAG, "reocrd delete.. :count");
        }
        else {
            Log.d(TAG, "fail to delete for.. :");
        }

        di.close();
    }

    /**
     * Counts all call history rows by fetching them through a cursor and reading its size; 0 when
     * the query fails.
     */
    public static synchronized int getCallHistoryCount(Context ctx) {
        int count = 0;
        DatabaseInterface di = new DatabaseInterface(ctx);

        String[] FROM = {CallHistoryTable.KEY_ID,
            CallHistoryTable.KEY_NUMBER,
            CallHistoryTable.KEY_TIME,
            CallHistoryTable.KEY_CALLBLOCKTYPE,
        };

        Cursor c = di.query(CallHistoryTable.TABLE_NAME, FROM, null, null, null);
        if (c != null) {
            count =  c.getCount();
        }

        closeCursor(c);
        di.close();

        return count;
    }

    /**
     * Counts every message row, SMS and MMS alike; 0 when the query fails.
     */
    public static synchronized int getSmsHistoryCount(Context ctx) {
        int count = 0;
        DatabaseInterface di = new DatabaseInterface(ctx);

        String[] FROM = { SmsHistoryTable.KEY_ID };

        Cursor c = di.query(SmsHistoryTable.TABLE_NAME, FROM, null, null, null);
        if (c != null) {
            count =  c.getCount();
        }

        closeCursor(c);
        di.close();

        return count;
    }

    /**
     * Counts messages from the number that are unread SMS or unread MMS; the number is the only
     * bound argument, and both type codes are written into the SQL text.
     */
    public static synchronized int getSmsUnreadCount(String orgNumber, Context ctx) {
        int count = 0;
        String normalizedNumber = CallBroadcastReceiver.getSearchNumberString(orgNumber);

        DatabaseInterface di = new DatabaseInterface(ctx);
        String query;
        String[] FROM = { SmsHistoryTable.KEY_ID };

        if (normalizedNumber.contains("%")) {
            // The parentheses keep the OR inside the number filter; without them rows of other
            // numbers with unread MMS would also be counted.
            query = SmsHistoryTable.KEY_NUMBER + " LIKE ? and (" + SmsHistoryTable.KEY_TYPE + "=" + SmsHistoryTable.SMS_TYPE_INCOMING_UNREAD + " or " + SmsHistoryTable.KEY_TYPE + "=" + MMSHelper.NATIVE_MMS_RECEIVING_UNREAD +")";
        }
        else {
            query = SmsHistoryTable.KEY_NUMBER + " = ? and (" + SmsHistoryTable.KEY_TYPE + "=" + SmsHistoryTable.SMS_TYPE_INCOMING_UNREAD + " or "+ SmsHistoryTable.KEY_TYPE + " = " + MMSHelper.NATIVE_MMS_RECEIVING_UNREAD +")";
        }

        Log.i(TAG, "Query:" + query);
        Cursor c = di.query(SmsHistoryTable.TABLE_NAME, FROM, query, new String[] { normalizedNumber }, null);
        if (c != null) {
            count = c.getCount();
        }

        closeCursor(c);
        di.close();

        return count;
    }

    /**
     * Counts all contact rows across all groups; 0 when the query fails.
     */
    public static synchronized int getUserRecordCount(Context ctx) {
        int count = 0;
        DatabaseInterface di = new DatabaseInterface(ctx);

        String[] FROM = { UserMasterTable.KEY_ID,
            UserMasterTable.KEY_NUMBER,
            UserMasterTable.KEY_SMSBLOCKTYPE,
            UserMasterTable.KEY_CALLBLOCKTYPE
        };

        Cursor c = di.query(UserMasterTable.TABLE_NAME, FROM, null, null, null);
        if (c != null) {
            count =  c.getCount();
        }

        closeCursor(c);
        di.close();

        return count;
    }

    /**
     * Deletes message rows with a positive time; rows with time 0 or below stay.
     */
    public static synchronized void deleteAllSmsHistory(Context ctx) {
        DatabaseInterface di = new DatabaseInterface(ctx);

        int count = di.delete(SmsHistoryTable.TABLE_NAME, SmsHistoryTable.KEY_TIME + "> 0", null);
        if (count > 0) {
            Log.d(TAG, "SMS reocrd delete.. :count");
        }
        else {
            Log.d(TAG, "fail to delete for.. :");
        }

        di.close();
    }

    /**
     * Opens the database and builds or migrates its schema; both open methods are overridden to
     * cache their handles in the outer class's static fields.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        private Context mContext = null;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            // From here on both open methods take the SQLiteOpenHelper path, so the external
            // storage fallback below does not run for helpers built by this class.
            useLocal = true;
            // For a files directory .../app/files this yields .../app/databases/privatesms.db, the
            // file SQLiteOpenHelper opens for the name given to super.
            dbPath = mContext.getFilesDir().getParent() + "/databases/" + DATABASE_NAME;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG,"PSB onCreate");
            // _number_short, _ownernumber, _photobytes and _mediatype are not created here;
            // onUpgrade adds them right after.
            db.execSQL("CREATE TABLE " + SmsHistoryTable.TABLE_NAME + " (" +
                    SmsHistoryTable.KEY_ID     + " INTEGER PRIMARY KEY," +

                    SmsHistoryTable.KEY_NUMBER + " TEXT," +

                    SmsHistoryTable.KEY_TIME   + " INTEGER NOT NULL," +
                    SmsHistoryTable.KEY_TEXT   + " TEXT," +

                    SmsHistoryTable.KEY_TYPE   + " INTEGER NOT NULL," +
                    SmsHistoryTable.KEY_FILE_PATH   + " TEXT" +
                    ");");

            // The UNIQUE pair lets the same number appear once per group, and a second row with
            // the same number and group is rejected.
            db.execSQL("CREATE TABLE " + UserMasterTable.TABLE_NAME + " (" +

                    UserMasterTable.KEY_ID     + " INTEGER PRIMARY KEY," +

                    UserMasterTable.KEY_NUMBER + " TEXT," +

                    UserMasterTable.KEY_SMSBLOCKTYPE + " INTEGER NOT NULL," +
                    UserMasterTable.KEY_CALLBLOCKTYPE + " INTEGER NOT NULL," +
                    UserMasterTable.KEY_NAME + " TEXT," +
                    UserMasterTable.KEY_DRAFT_MSG  +" TEXT," +
                    UserMasterTable.KEY_GROUP  +" TEXT," + 
                    "UNIQUE (" + UserMasterTable.KEY_NUMBER +"," + UserMasterTable.KEY_GROUP +"));");

            db.execSQL("CREATE TABLE " + CallHistoryTable.TABLE_NAME + " (" +

                    CallHistoryTable.KEY_ID    + " INTEGER PRIMARY KEY," +

                    CallHistoryTable.KEY_NUMBER + " TEXT," +       

                    CallHistoryTable.KEY_TIME  + " INTEGER NOT NULL," +

                    CallHistoryTable.KEY_CALLBLOCKTYPE + " INTEGER NOT NULL," +
                    CallHistoryTable.KEY_SMSBLOCKTYPE + " INTEGER NOT NULL" +
                    ");");

            // Runs the upgrade steps on the new tables too, which first writes a backup of the
            // current file and then adds the missing columns and indexes.
            onUpgrade(db, db.getVersion(), DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "PSB DB onUpgrade");
            // The backup file name is appended directly to the string Helper.getDBBackupDir()
            // returns; a copy failure only gives an empty result and does not stop the upgrade.
            DatabaseInterface.exportDatabase(mContext, Helper.getDBBackupDir() + "pfc_before_upgrade.db");
            updateDB(db);
        }

        /**
         * Each step has its own try, so a column or index that already exists throws, is printed,
         * and the remaining steps still run; that makes the method safe to call repeatedly.
         */
        public void updateDB(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE " + UserMasterTable.TABLE_NAME + " ADD COLUMN " + UserMasterTable.KEY_NAME + " TEXT");

            }
            catch(Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("ALTER TABLE " + UserMasterTable.TABLE_NAME + " ADD COLUMN " + UserMasterTable.KEY_PHOTO + " TEXT");

            }
            catch(Exception e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("ALTER TABLE " + UserMasterTable.TABLE_NAME + " ADD COLUMN " + UserMasterTable.KEY_PHOTO_BYTES  + " BLOB");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + UserMasterTable.TABLE_NAME + " ADD COLUMN " + UserMasterTable.KEY_GROUP  + " TEXT");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + UserMasterTable.TABLE_NAME + " ADD COLUMN " + UserMasterTable.KEY_DRAFT_MSG  + " TEXT");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + SmsHistoryTable.TABLE_NAME + " ADD COLUMN " + SmsHistoryTable.KEY_FILE_PATH + " TEXT");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + SmsHistoryTable.TABLE_NAME + " ADD COLUMN " + SmsHistoryTable.KEY_PHOTO_BYTES + " BLOB");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + SmsHistoryTable.TABLE_NAME + " ADD COLUMN " + SmsHistoryTable.KEY_NUMBER_SHORT +" TEXT");
                // Fills the new column with the last eight characters of each number, for example
                // "0123456789" gives "23456789". It shares a try with the ALTER, so when the
                // column already exists the backfill is skipped.
                db.execSQL("UPDATE " + SmsHistoryTable.TABLE_NAME + " SET " + SmsHistoryTable.KEY_NUMBER_SHORT +" = SUBSTR("+SmsHistoryTable.KEY_NUMBER+",-8)");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + SmsHistoryTable.TABLE_NAME + " ADD COLUMN " + SmsHistoryTable.KEY_OWNER_NUMBER  + " TEXT");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + SmsHistoryTable.TABLE_NAME + " ADD COLUMN " + SmsHistoryTable.KEY_MEDIA_TYPE  + " INTEGER");

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // Plain CREATE INDEX fails when the index exists; the catch turns that into a
                // printed stack trace.
                db.execSQL("create index index_numberShort on " + SmsHistoryTable.TABLE_NAME + "("+ SmsHistoryTable.KEY_NUMBER_SHORT + ")");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("create index index_ownernumber on " + SmsHistoryTable.TABLE_NAME + "("+ SmsHistoryTable.KEY_OWNER_NUMBER + ")");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("create index indextime on " + SmsHistoryTable.TABLE_NAME + "("+ SmsHistoryTable.KEY_TIME + ")");
            }
            catch(Exception e) {
                e.printStackTrace();
            }


        }
        /**
         * Returns the cached read handle while it is open; otherwise opens through
         * SQLiteOpenHelper when useLocal is set, or else tries a writable open and then a
         * read-only open of dbPath.
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            if (mReadOnlyDB != null && mReadOnlyDB.isOpen()) {
                return mReadOnlyDB;  // The database is already open for business
            }

            if (useLocal) {
                mReadOnlyDB = super.getReadableDatabase();
                return mReadOnlyDB;
            }

            // Only the fallback path can recurse, since it calls getWritableDatabase, which sets
            // the same flag.
            if (mIsInitializing) {
                throw new IllegalStateException("getReadableDatabase called recursively");
            }

            // If we have a read-write database open, return it.
            // If a read-write open fails, try a read-only open instead.
            try {
                // The writable handle serves reads as well; only a SQLiteException leads to the
                // read-only attempt.
                return getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e("DatabaseHelper", "Couldn't open " + DATABASE_NAME + " for writing (will try read-only):", e);
            }

            SQLiteDatabase db = null;
            try {
                mIsInitializing = true;
                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                // A read-only file cannot be migrated, so any other schema version is refused
                // here.
                if (db.getVersion() != DATABASE_VERSION) {
                    throw new SQLiteException("Can't upgrade read-only database from version " +
                            db.getVersion() + " to " + DATABASE_VERSION + ": " + dbPath);
                }
                onOpen(db);
            }
            catch(Exception e) {}
            finally {
                mIsInitializing = false;
                // Replaces a different cached read handle, closing the old one first so it is not
                // left open.
                if (mReadOnlyDB != db) {
                    if (mReadOnlyDB != null) {
                        mReadOnlyDB.close();
                    }

                    mReadOnlyDB = db;
                }
            }

            return db;
        }

        /**
         * Returns the open writable shared handle, delegates to SQLiteOpenHelper when useLocal is
         * set, or else opens or creates dbPath itself and brings its schema to DATABASE_VERSION.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            if (mDB != null && mDB.isOpen() && !mDB.isReadOnly()) {
                return mDB;
            }

            if (useLocal) {
                mDB = super.getWritableDatabase();
                return mDB;
            }

            if (mIsInitializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }

            SQLiteDatabase db = null;
            boolean success = false;
            try {
                mIsInitializing = true;
                // Creates the file when absent; a new file reports version 0.
                db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                int version = db.getVersion();

                // Schema work runs in one transaction, so a failing create or upgrade leaves the
                // version unchanged and it is retried on the next open.
                if (version != DATABASE_VERSION) {
                    db.beginTransaction();
                    try {
                        // Version 0 means no schema yet, so the tables are created, which also
                        // runs the upgrade steps; any other differing version only upgrades.
                        if (version == 0) {
                            onCreate(db);
                        }
                        else {
                            onUpgrade(db, version, DATABASE_VERSION);
                        }
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }
                }
                onOpen(db);
                success = true;
                return db;
            }
            finally {
                mIsInitializing = false;
                // On success the new handle replaces the cached one; on failure the half-opened
                // handle is closed and the exception continues to the caller.
                if (success) {
                    if (mDB != null) {
                        try {
                            mDB.close();
                        }
                        catch (Exception e) {
                        }
                    }
                    mDB = db;
                }
                else {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
    }

    /**
     * The source is opened first, so a missing or unreadable source leaves the destination as it
     * was. Then any existing destination file is deleted, so a failed copy leaves no destination
     * file at all. The streams are closed when a read or write throws.
     */
    public static boolean copyFiles(String src, String dst) {
        boolean ret = false;
        File dstFile = new File(dst);
        InputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(src)) ;

            // An earlier copy at the destination is removed before writing, so the result never
            // mixes old and new bytes.
            if (dstFile.exists()) {
                Log.i(TAG, dst + " :binary allready copyed");
                dstFile.delete();
            }

            dstFile.createNewFile();

            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; with this non-empty buffer it does not return 0,
            // so the loop ends only at end of file.
            while((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            Log.i(TAG, "done copy");
            ret = true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
            if (in != null && dstFile.exists())
                dstFile.delete();
        }

        return ret;

    }

    /**
     * True when the backup directory exists; the file to import is not checked.
     */
    public static boolean canImportDatabase() {
        boolean ret = false;
        File f = new File(Helper.getDBBackupDir());
        if (f.exists()) {
            ret = true;
        }

        return ret;
    }

    /**
     * Export is always allowed; failures show up only in exportDatabase's result.
     */
    public static boolean canExportDatabase() {
        boolean ret = true;

        return ret;
    }

    /**
     * An empty file name gets a generated name built from the day, month, 24-hour time and
     * seconds.
     * Returns "" on failure.
     */
    public static synchronized String exportDatabase(Context context, String backupfileName) {
        // Copies the file at dbPath as it is at the time of the call; which file that is depends
        // on whether a DatabaseHelper has been built yet.
        try {
            String ret = "";

            String backupPath = backupfileName;

            if (TextUtils.isEmpty(backupfileName)) {
                Date date = new Date();
                // The month is written as a short name in the default locale, and no year is
                // included, so an export in the same second overwrites the earlier file.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMM_HH.mm.ss");
                String dateString = sdf.format(date);
                System.out.println(dateString);
                backupPath  = Helper.getDBBackupDir() + "pfc_" + dateString + ".db";
            }

            // ret stays "" when the copy fails, and the backup path is returned only after a full
            // copy.
            if (DatabaseInterface.copyFiles(dbPath, backupPath)) {
                ret = backupPath;
            }

            return ret;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static synchronized boolean importDatabase(Context context, String backupfilePath) {
        boolean ret = false;
        if (canImportDatabase()) {
            // Overwrites the live database file with the backup; nothing is copied when the backup
            // directory is missing.
            ret = DatabaseInterface.copyFiles(backupfilePath, dbPath);

            if (ret) {//copy successfully
                // This instance exists only so forceClose can drop the shared handles that still
                // point at the file from before the copy.
                DatabaseInterface di = new DatabaseInterface(context);
                di.forceClose();
                // the shared database handles are closed now, so open a fresh instance for the schema update
                DatabaseInterface dinew = new DatabaseInterface(context);
                // Adds any columns and indexes the imported file lacks, so a backup from an older
                // schema works with current queries.
                dinew.updateDB();
                dinew.close();
            }
        }
        return ret;
    }

    /**
     * Runs cmd with two arguments as one space-joined string; Runtime.exec splits it on
     * whitespace, so an argument containing spaces becomes several arguments.
     */
    public static String doCommand(String cmd, String arg0, String arg1) {
        String output = "";
        try {
            String command = cmd  + " " + arg0 + " " + arg1;
            Log.d(TAG, command);
            Process child = Runtime.getRuntime().exec(command);
            InputStream in = child.getInputStream();
            int c;
            // Reads standard output byte by byte until end of stream, mapping each byte to one
            // char, so multi-byte text is not decoded.
            while ((c = in.read()) != -1) {
                output += (char) c;
            }
            in.close();
            // Waits for exit only after output ends; standard error is not read, and any exception
            // returns the output gathered so far.
            child.waitFor();
            child.destroy();
            Log.i(TAG, "Result : "+ output);

        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Accepts null and ignores errors from close, so callers can pass a cursor from a failed
     * query.
     */
    public static void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            }
            catch(Exception e) {
            }
        }
    }
}
