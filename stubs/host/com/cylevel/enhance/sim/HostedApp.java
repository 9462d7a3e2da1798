// Stand-in for the phone's process start (robolectric.properties names it): each test is a new
// process, so the host parts are set up and the app's singletons are new before HomeCenter runs.
package com.cylevel.enhance.sim;

import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.manager.IBluetoothManager;

import java.lang.reflect.Constructor;

public class HostedApp extends HomeCenter {
	@Override
	public void onCreate() {
		Host.install();
		applicationContext = this;
		IBluetoothManager.sharedInstance.stopPeriodicTimer(); // the last process's sync timer
		try {
			Constructor<IBluetoothManager> fresh = IBluetoothManager.class.getDeclaredConstructor();
			fresh.setAccessible(true);
			IBluetoothManager.sharedInstance = fresh.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SplashActivity.finishOnStart = false;
		super.onCreate();
	}
}
