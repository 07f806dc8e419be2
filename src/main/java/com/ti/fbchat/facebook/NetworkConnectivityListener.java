package com.ti.fbchat.facebook;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class NetworkConnectivityListener
{
        private static final String TAG = "NetworkConnectivity";

        private Context mContext;

        private HashMap<Handler,Integer> mHandlers = new HashMap<Handler,Integer>();
        private State mState;
        private boolean mListening;
        private static int oldCellDataStatus = -1;
        private static int oldWiFiStatus = -1;
        private static int counter_fource_connect = 0;
        private String mReason;
        private boolean mIsFailover;
        private NetworkInfo mNetworkInfo;
        /**
         * In case of a Disconnect, the connectivity manager may have already
         * established, or may be attempting to establish, connectivity with another
         * network. If so, {@code mOtherNetworkInfo} will be non-null.
         */
        private NetworkInfo mOtherNetworkInfo;
        private State mLastState;


        public enum State
        {
                UNKNOWN,

                /** This state is returned if the network is connected */
                CONNECTED,
                /** This state is returned if there is no connectivity to the network */
                NOT_CONNECTED

        }


                public void onReceive(Context context, Intent intent)
                {
                        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && mListening) {

                                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                                if(noConnectivity) {
                                        mState = State.NOT_CONNECTED;
                                } else {
                                        mState = State.CONNECTED;
                                }
                                mNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                                mOtherNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

                                mReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                                mIsFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

                                Log.i(TAG, "onReceive(): mNetworkInfo=" + mNetworkInfo + " mOtherNetworkInfo = " + (mOtherNetworkInfo == null ? "[none]" : mOtherNetworkInfo + " noConn=" + noConnectivity) + " mState=" + mState.toString());

                                if(mNetworkInfo.getState() == android.net.NetworkInfo.State.CONNECTED)
                                        mState = State.CONNECTED;
                                else if(mNetworkInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED)
                        mState = State.NOT_CONNECTED;

                                if((mLastState != mState) && ((mNetworkInfo.getState() == android.net.NetworkInfo.State.CONNECTED) || (mNetworkInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED)))
                                {
                                                if(mState == State.CONNECTED)

                                                        mLastState = mState;

                                                else

                                                if(mState == State.NOT_CONNECTED)

                                                        mLastState = mState;

                                        for (Iterator<Handler> it = mHandlers.keySet().iterator(); it.hasNext();) {
                                                Handler target = it.next();
                                                Message message = Message.obtain(target, mHandlers.get(target));
                                                target.sendMessage(message);
                                        }

                                }
                        } else {
                                Log.i(TAG, "onReceived() called with " + mState.toString() + " and " +
                                                intent);
                        }
        }
        public synchronized void startListening(Context context)
        {
                if (!mListening) {
                        mListening = true;
                }
        }


        public synchronized void stopListening()
        {

                if (mListening) {

                        mContext = null;

                        mNetworkInfo = null;

                        mOtherNetworkInfo = null;

                        mIsFailover = false;

                        mReason = null;
                        mListening = false;
                }
        }


        public NetworkConnectivityListener()
        {
                mState = State.UNKNOWN;
        }

        public void registerHandler(Handler target, int what)
        {
                mHandlers.put(target, what);
        }

        public void unregisterHandler(Handler target)
        {
                mHandlers.remove(target);
        }

        public State getState()
        {
                return mState;
        }

        /**
         * Return the NetworkInfo associated with the most recent connectivity event.
         * @return {@code NetworkInfo} for the network that had the most recent connectivity event.
         */
        public NetworkInfo getNetworkInfo()
        {
                return mNetworkInfo;
        }
        /**
         * If the most recent connectivity event was a DISCONNECT, return any information supplied in the broadcast about an alternate network that might be available. If this returns a non-null value, then another broadcast should follow shortly indicating whether connection to the other network succeeded.
         * @return the info for the other network, or {@code null} if none.
         */
        public NetworkInfo getOtherNetworkInfo()
        {
                return mOtherNetworkInfo;
        }

        /**
         * Returns true if the most recent event was for an attempt to switch over to a new network following loss of connectivity on another network.
         * @return {@code true} if this was a failover attempt, {@code false} otherwise.
         */
        public boolean isFailover()
        {
                return mIsFailover;
        }

        public boolean isConnected()
        {
                return mNetworkInfo != null && mNetworkInfo.isConnected();
        }

        public boolean isConnectedOverWiFi()
        {
                return (mNetworkInfo != null) && isConnected() && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        public boolean isConnectedOverCell()
        {
                return (mNetworkInfo != null) && isConnected() && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        /**
         * Returns a human-readable description of the state.
         * @return The reason for the state transition, if available, or {@code null} otherwise.
         */
        public String getReason()
        {
                return mReason;
        }
        public void Shutdown()
        {
                stopListening();
        }
        public void Init(Context context)
        {
        	
                ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                mNetworkInfo = conMgr.getActiveNetworkInfo();

                Log.i(TAG, "Init: NetworkInfo:"+mNetworkInfo);
                
                startListening(context);
                
                
                return;
        }

}
