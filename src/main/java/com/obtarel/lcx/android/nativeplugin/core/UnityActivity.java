/*
 * Extends the Unity player activity so that lifecycle events also reach store-specific code. Each
 * overridden callback first runs the superclass version, then passes its method name, parameter
 * types and arguments to onActivityLifeCycleInvoke, with this activity first. That method reads
 * the store type stored encrypted under LCXSDK.STORE_TYPE_KEY. It then invokes the same-named
 * method on a fresh NativePluginBaseActivityImpl from the Apple or Google package, or hands the
 * call to CNWrapper for other or unset stores.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.obtarel.lcx.android.nativeplugin.core.utility.KeyStoreManager;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class UnityActivity extends UnityPlayerActivity {
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The Class array is used as-is for getMethod, so it must match the plugin method's
		// signature exactly.
		onActivityLifeCycleInvoke("onRestart", new Class[] { Activity.class },
				new Object[] { this });

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		onActivityLifeCycleInvoke("onNewIntent", new Class[] {
				Activity.class, Intent.class }, new Object[] {
				this, intent });
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LCXLog.d("UnityActivity","onConfigurationChanged: ");
		onActivityLifeCycleInvoke("onConfigurationChanged", new Class[] {
				Activity.class, Configuration.class }, new Object[] {
				this, newConfig });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		LCXLog.d("onActivityResult","onConfigurationChanged: ");
		// requestCode and resultCode are boxed into the Object array, and reflection unboxes them
		// to match the int.class entries.
		onActivityLifeCycleInvoke("onActivityResult", new Class[] {
				Activity.class, int.class, int.class, Intent.class },
				new Object[] { this, requestCode, resultCode, data });
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		onActivityLifeCycleInvoke("onRequestPermissionsResult",
				new Class[] { Activity.class, int.class, String[].class,
						int[].class }, new Object[] {
						this, requestCode,
						permissions, grantResults});
	}

	// Forwards a lifecycle event to the stored store plugin's activity implementation, or to CNWrapper
	private void onActivityLifeCycleInvoke(final String method, final Class<?>[] parameterTypes,
			final Object[] args) {
		try {
			byte[] storedValue = KeyStoreManager.getInstance(this).decrypt(LCXSDK.STORE_TYPE_KEY);
			// With no stored value the event goes to CNWrapper, but a stored empty string drops
			// the event entirely.
			if (storedValue != null) {
				String storeType = new String(storedValue);
				if (!storeType.isEmpty()) {
					if (storeType.equals(StoreType.GOOGLE.name()) || storeType.equals(StoreType.APPLE.name())) {
						// A new NativePluginBaseActivityImpl is created for each event, so no
						// instance state carries over between lifecycle calls.
						Class<?> providerClass = Class.forName(StoreType.getStoreType(storeType).getPackageName() + ".NativePluginBaseActivityImpl");
						Method methodToInvoke = providerClass.getMethod(method, parameterTypes);
						Object instance = providerClass.newInstance();
						methodToInvoke.invoke(instance, args);
					}else {
						CNWrapper.getInstance().onActivityLifeCycleInvoke(method, parameterTypes, args);
					}
				}
			}else{
				CNWrapper.getInstance().onActivityLifeCycleInvoke(method, parameterTypes, args);
			}
		} catch (Exception e) {
			// Failures are only printed, so a missing plugin class or method does not interrupt
			// the activity's lifecycle.
			e.printStackTrace();
		}
	}
}
