/*
 * Handles package-added broadcasts. It takes the new package's name from the intent's data URI and
 * looks up that package's APK path through the package manager. Only when the SDK reports that the
 * realtime scanning service is running does it hand that path to the running service for a scan.
 */
package com.melridex.vguard3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.exception.InvalidParamException;

public class AppInstallCompleteReceiver extends BroadcastReceiver {

	private final String TAG = "[VGuard3 - Sample]" + "[AppInstallCompleteReceiver] ";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			System.out.println(TAG + "onReceive called");

			Uri uri = intent.getData();

			System.out.println(TAG + "uri :[" + uri.toString() + "]");

			// strip the "package:" scheme prefix
			String packageName = uri.toString().substring(8);

			try {
				// GET_UNINSTALLED_PACKAGES widens the lookup. If the package is still not found,
				// the NameNotFoundException is printed and no scan happens.
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

				String apkPath = applicationInfo.sourceDir;
				VGuard vGuard = VGuard.getInstance();
				// The running check keeps the receiver from calling into the service when the SDK
				// reports it stopped.
				if (vGuard.isRealtimeScanningServiceRunning(context.getApplicationContext()) == true) {
					RealtimeScanningService realtimeScanningService = RealtimeScanningService.getService();
					realtimeScanningService.startInstalledAppScan(apkPath);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (InvalidParamException e) {
				e.printStackTrace();
			}
		}
	}
}
