/*
 * Background service that logs when the screen turns off or on, for as long as it runs. onCreate
 * builds one receiver per event and registers each for just that broadcast, and onDestroy
 * unregisters both, so the receivers live exactly as long as this service instance. Binding is
 * refused, so the service runs only when started.
 */
package cn.sytelin.android.lockWidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class ListenScreenOnOffService extends Service {

	private static final String TAG = "ListenScreenOnOffService";

	static final int TIME_REQUEST_FIRST = 0;

	static final int TIME_REQUEST_NORMAL = 1;

	private BroadcastReceiver receiverOFF;

	private BroadcastReceiver receiverON;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses every bind request, so only startService keeps this service
		// alive.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		receiverOFF = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter admits only ACTION_SCREEN_OFF, so the logged flag is true on each
				// delivery.
				boolean screenOff = Intent.ACTION_SCREEN_OFF.equals(intent
						.getAction());
				Log.i(TAG, "screenOff " + screenOff);
			}
		};
		registerReceiver(receiverOFF, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		receiverON = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent
						.getAction());
				Log.i(TAG, "screenOn " + screenOn);
			}
		};
		// Screen on and off broadcasts are only delivered to receivers registered at runtime like
		// this, which is why they live in a running service.
		registerReceiver(receiverON, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy ");
		// Both receivers from onCreate are registered on this service's context and must be
		// released before it goes away.
		unregisterReceiver(receiverOFF);
		unregisterReceiver(receiverON);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);

	}
}
