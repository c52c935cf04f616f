/*
 * Reports root and malware indicators for the device as a bit mask. detectRootState gets the
 * package name of every installed package and the source APK path of every installed application
 * from the PackageManager. It passes those arrays to native checks in the library loaded by the
 * static block, and also asks native code whether a rooting binary can be executed. Each positive
 * check then ORs its own bit into the returned value.
 */
package com.elnoto.nart;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class NART {

    static {
        System.loadLibrary("nart");
    }
    
    private native boolean isRootingBinaryExists();
    private native boolean isRootingBinaryExec();
    private native boolean isRootingPackageInstalled(String[] packageNames);
    private native boolean isMalwareExists(String[] apkAbsPaths);
    private native boolean isDeviceInfoTestKeys();

    private String[] getInstalledPackageNames(Context context) {
        ArrayList<String> installedPackageNames = new ArrayList<>();

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);

            for (PackageInfo packageInfo : packages) {
                installedPackageNames.add(packageInfo.packageName);
            }
        }

        // A null context skips the PackageManager query, so an empty array, not null, is passed to
        // the native check.
        return installedPackageNames.toArray(new String[0]);
    }

    private String[] getInstalledApkPaths(Context context) {
        ArrayList<String> installedApkPaths = new ArrayList<>();

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo app : apps) {
                installedApkPaths.add(app.sourceDir);
            }
        }

        return installedApkPaths.toArray(new String[0]);
    }

    // 비트 플래그: 4 = 악성 앱 존재, 2 = 루팅 패키지 설치, 1 = 루팅 바이너리 실행 가능
    public int detectRootState(Context context) {
        String installedPkgInfo[] = getInstalledPackageNames(context);
        String installedApks[] = getInstalledApkPaths(context);

        boolean rootingPackageInstalled = isRootingPackageInstalled(installedPkgInfo);
        boolean malwareExists = isMalwareExists(installedApks);
        boolean rootingBinaryExec = isRootingBinaryExec();

        int rootedFlag = 0x00;

        // The bits are set independently, so hits combine: malware plus an executable rooting
        // binary gives 4 | 1 = 5, and no hits gives 0.
        if (malwareExists) {
            rootedFlag |= 4;
        }
        if (rootingPackageInstalled) {
            rootedFlag |= 2;
        }
        if (rootingBinaryExec) {
            rootedFlag |= 1;
        }

        return rootedFlag;
    }
}
