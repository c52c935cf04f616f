/*
 * Static helpers for root checking. They check whether RTCheckService is declared for the app,
 * read an app's signing certificates, hash those certificates with SHA-256 into hex, and turn a
 * service result or a comma-separated hash into one numeric scan code.
 */
package com.branovex.sdk.vguard3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.branovex.sdk.vguard3.service.RTCheckService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class RootCheckUtil {

    private final static String LOG_PREFIX = "[VG3-SDK][RTCkUtil] ";

    // [Service Check] ==============================
    public static boolean isServiceMissing(Context context) {
        // isServiceRegistered
        PackageManager pm = context.getPackageManager();
        ServiceInfo si = null;
        try {
            // A NameNotFoundException leaves si null, which is reported as the service being
            // missing.
            si = pm.getServiceInfo(new ComponentName(context.getApplicationContext(), RTCheckService.class), 65536);
        } catch (PackageManager.NameNotFoundException e) {
            System.err.println(LOG_PREFIX + "RTCheckService in not registed at AndroidManifest.xml");
        }

        return (si == null);
    }

    // [SignCert Encryption] ==============================
    public static Signature[] getSignatures(Context context, String pkgName) {
        Signature[] sigs = null;
        PackageManager pm = context.getPackageManager();

        try {
            // On Android 9 and later the signing-certificate API is used and the APK content
            // signers are returned; earlier versions use the legacy signatures field. An unknown
            // package yields null.
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                sigs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return sigs;
    }

    /**
     * Hashes the bytes of all certificates together, in array order, into one digest written as
     * two lowercase hex digits per byte. Adding 0x100 and dropping the first character keeps
     * leading zeros: byte 0x0a becomes "10a" and then "0a". A null array ends in a caught
     * NullPointerException and returns null.
     */
    public static String computeSha256(Signature[] signatures) {
        String signature = null;
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature sig : signatures) {
                md.update(sig.toByteArray());
            }
            byte[] byteData = md.digest();
            for (byte digest : byteData) {
                hexString.append(Integer.toString((0xff & digest) + 0x100, 16).substring(1));
            }
            signature = hexString.toString();
        } catch (NoSuchAlgorithmException | NullPointerException ignored) {
        }

        return signature;
    }

    // [ScanResultCode Processing] ==============================
    public static int parseScanCode(String hash, int svcScanRet) {
        // A hash starting with '*' returns -1 before the service value is looked at. The hash must
        // be non-empty.
        if (hash.charAt(0) == '*')
            return -1;

        StringBuilder scrt_code = new StringBuilder();
        // A positive service result takes precedence over the contents of the hash.
        if (svcScanRet > 0)  // scanResultCode from Service
        {
            scrt_code.append(buildScanCode(svcScanRet));
        } else {
            // Otherwise the hash must be a comma list of at least six integer fields. Fewer fields
            // give -2, and a first field of 0 gives 0. In any other case "10" followed by fields 1
            // to 5 is parsed as the code, so "1,2,0,0,1,0" gives 1020010.
            String[] rtcMask = hash.split(",");
            if (rtcMask.length < 6) {
                return -2;
            }

            if (Integer.parseInt(rtcMask[0]) == 0) {
                return 0;
            }

            scrt_code.append("10");
            scrt_code.append(rtcMask[1]);
            scrt_code.append(rtcMask[2]);
            scrt_code.append(rtcMask[3]);
            scrt_code.append(rtcMask[4]);
            scrt_code.append(rtcMask[5]);
        }

        return Integer.parseInt(scrt_code.toString());
    }

    /**
     * Writes "14" when bit 2 or bit 4 is set and "13" otherwise, then the value in decimal, then
     * four zeros. So 6 gives "1460000" and 1 gives "1310000". parseScanCode passes only positive
     * values, so it never reaches the "0" branch.
     */
    private static String buildScanCode(int chkSum) {
        if (chkSum <= 0)
            return "0";

        StringBuilder scrtCode = new StringBuilder();
        if ((chkSum & 4) == 4 || (chkSum & 2) == 2) {
            scrtCode.append("14");
            scrtCode.append(chkSum);
            scrtCode.append("0000");
        } else {
            scrtCode.append("13");
            scrtCode.append(chkSum);
            scrtCode.append("0000");
        }

        return scrtCode.toString();
    }
}
