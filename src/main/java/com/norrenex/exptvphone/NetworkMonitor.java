/*
 * Reacts to connectivity broadcasts by checking only the Wi-Fi network. On loss it clears the
 * app's device list, shows a toast and records the disconnected state; otherwise it records the
 * connected state.
 */
package com.norrenex.exptvphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetworkMonitor extends BroadcastReceiver {

	private final static String TAG = "NetworkMonitor";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "network state changed");
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi is queried, so a device on mobile data alone is treated as disconnected.
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        TVAtHandApp myApp = TVAtHandApp.getInstance();
		if(!info.isConnected()){
			myApp.clearDeviceList();	
			Toast.makeText(context, "网络已经断开", Toast.LENGTH_LONG).show();
			myApp.setNetworkState(TVAtHandApp.OCN_CLOUD_NETWORK_DISCONNECT);
		}else{
			Toast.makeText(context, "网络连接已建立", Toast.LENGTH_SHORT).show();
			myApp.setNetworkState(TVAtHandApp.OCN_CLOUD_NETWORK_CONNECT);
		}
	}

}
