// Stand-in for the phone's process start (robolectric.properties names it): each test is a new
// process, so the host parts are set up and the app's singletons are new before HomeCenter runs;
// the process's end stops the app's timers, which would otherwise post into the next test.
package com.cylevel.enhance.sim;

import com.actions.ihome.IHomeTranslator;
import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.manager.IBluetoothManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class HostedApp extends HomeCenter implements TestLifecycleApplication {
	@Override
	public void onCreate() {
		Host.install();
		applicationContext = this;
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

	public void beforeTest(Method method) {
	}

	public void prepareTest(Object test) {
	}

	/** The process ends: the sync timer and the device library's poll stop with it. */
	public void afterTest(Method method) {
		IBluetoothManager.sharedInstance.stopPeriodicTimer();
		IHomeTranslator translator = ReflectionHelpers.getField(IBluetoothManager.sharedInstance, "mIHomeTranslator");
		if (translator != null) translator.setConnectedDevice(null);
	}
}
