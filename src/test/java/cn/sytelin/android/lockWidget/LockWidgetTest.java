/*
 * Robolectric tests that start the app the way a launcher does and check what it does next. The
 * launch helper finds the launcher activity, builds it, and checks that it finishes at once and
 * starts ListenScreenOnOffService. The tests then look at the next started activity, the
 * "run_times" preference, the keyguard, toasts, receiver policies and service logs. Robolectric
 * resets application state between tests, so each test's launch count starts from zero.
 */
package cn.sytelin.android.lockWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LockWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Admin component expected in the add-admin intent, and the one marked active on the
	 * DevicePolicyManager shadow.
	 */
	private final ComponentName admin = new ComponentName(app, LockWidgetReceiver.class);

	// Launches the app through its launcher intent, as a launcher would.
	private ShadowActivity launch() throws Exception {
		// If the manifest has no launcher activity, this returns null and the next line throws.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent()
				.getClassName()).asSubclass(Activity.class), intent).create().get();
		// The launcher activity must finish inside create, so it never stays on screen.
		assertTrue(activity.isFinishing());
		assertEquals(new ComponentName(app, ListenScreenOnOffService.class), shadowOf(app)
				.getNextStartedService().getComponent());
		return shadowOf(activity);
	}

	@Test
	public void launcherEntryAsksForAdminFromTheThirdLaunch() throws Exception {
		// Without an active admin, the first two launches start nothing and only the third opens
		// the add-admin screen, which leaves run_times at 3.
		assertNull(launch().getNextStartedActivity());
		assertNull(launch().getNextStartedActivity());
		Intent ask = launch().getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("run_times", 0));
	}

	@Test
	public void launchWithActiveAdminLocksTheScreen() throws Exception {
		// Marks the receiver as an active admin, so launch should lock instead of asking.
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		assertNull(launch().getNextStartedActivity());
		assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
		// A count of 1 shows that the active-admin path still increments run_times.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("run_times", 0));
	}

	@Implements(DevicePolicyManager.class)
	public static class ShadowRevokedAdmin extends ShadowDevicePolicyManager {
		@Implementation
		protected void lockNow() {
			throw new SecurityException();
		}
	}

	@Test
	@Config(shadows = ShadowRevokedAdmin.class)
	public void failedLockShowsReactivationAdvice() throws Exception {
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		launch();
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// The long toast must carry the reactivation advice.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("设置->位置与安全->设备管理器"));
	}

	@Test
	public void receiverUsesForceLockAndWarnsOnDisable() throws Exception {
		// Takes the first receiver that handles the admin-enabled action and checks that its
		// metadata declares force-lock.
		assertTrue(new DeviceAdminInfo(app, app.getPackageManager().queryBroadcastReceivers(
				new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app
						.getPackageName()), PackageManager.GET_META_DATA).get(0))
				.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		// The disable warning ignores its intent here, so null is enough.
		assertTrue(new LockWidgetReceiver().onDisableRequested(app, null).toString()
				.startsWith("取消激活该应用将会导致你不能使用锁屏功能"));
	}

	// Sends one screen-off and one screen-on broadcast and returns what the service logged.
	private List<String> screenOffThenOn() {
		ShadowLog.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Broadcasts reach the service's receivers only when the main looper runs; without idle,
		// the log would stay empty.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowLog.getLogsForTag("ListenScreenOnOffService").stream().map(item -> item.msg)
				.collect(Collectors.toList());
	}

	@Test
	public void serviceLogsEachScreenEventOnceAndReleasesItsReceivers() {
		ServiceController<ListenScreenOnOffService> service = Robolectric
				.buildService(ListenScreenOnOffService.class).create().startCommand(0, 1)
				.startCommand(0, 2);
		assertEquals(Arrays.asList("screenOff true", "screenOn true"), screenOffThenOn());
		service.destroy();
		// After destroy, the same broadcasts log nothing, showing the receivers were unregistered.
		assertEquals(Arrays.asList(), screenOffThenOn());
	}
}
