/*
 * Device-admin receiver paired with a short-lived activity that locks the screen. Controller reads
 * a launch counter from default SharedPreferences. If this receiver is an active admin it calls
 * lockNow, and otherwise, from the third launch on, it asks the user to grant admin. It then
 * stores the incremented counter, starts ListenScreenOnOffService and finishes without showing UI.
 */
package cn.sytelin.android.lockWidget;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class LockWidgetReceiver extends DeviceAdminReceiver {

	static final int RESULT_ENABLE = 1;

	@Override
	public void onEnabled(Context context, Intent intent) {
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The system shows this text when the user tries to deactivate the admin, warning that
		// locking will stop working.
		return "取消激活该应用将会导致你不能使用锁屏功能，不过在卸载该锁屏应用之前，必须要取消激活。如有问题，请联系我QQ：12345678";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
	}

	public static class Controller extends Activity {
		DevicePolicyManager mDPM;
		ComponentName mDeviceAdmin;
		/**
		 * Loaded from and saved back under "run_times", so it counts launches across process
		 * restarts.
		 */
		private int runTimes = 0;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			runTimes = sp.getInt("run_times", 0);
			mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			mDeviceAdmin = new ComponentName(this,
					LockWidgetReceiver.class);
			boolean active = mDPM.isAdminActive(mDeviceAdmin);
			// The stored counter reads 0 on the first launch and 1 on the second, so an inactive
			// admin is only requested from the third launch onward.
			if (!active && runTimes > 1) {
				getAdmin();
			} else if (active) {
				try {
					mDPM.lockNow();
				} catch (SecurityException ex) {
					Toast.makeText(
							this,
							"对不起，由于某些原因导致你的激活失效，请进入到[设置->位置与安全->设备管理器]再次激活它,如果此刻显示已激活，那就需要取消激活，然后再激活一次.",
							Toast.LENGTH_LONG).show();
				}
			}
			runTimes++;
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("run_times", runTimes);
			// commit writes synchronously, so the count is saved before finish ends the activity.
			editor.commit();
			startService(new Intent(this, ListenScreenOnOffService.class));
			finish();
		}

		public void getAdmin() {
			Intent intent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
					mDeviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"欢迎您的使用！有问题请加QQ：12345678");

			// Opens the system dialog asking the user to grant admin rights to LockWidgetReceiver,
			// showing the welcome explanation.
			startActivityForResult(intent, RESULT_ENABLE);
		}
	}
}
