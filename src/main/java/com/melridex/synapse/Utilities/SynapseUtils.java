package com.melridex.synapse.Utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import com.melridex.synapse.BuildConfig;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.SynapseValues;
import com.melridex.synapse.Databases.Contact.PersonItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.audio.SnailPhoneManager;

/**
 * The app's shared helpers: flavour and version, dates and times, digests, UTF-8, files, phone
 * numbers and validators, device intents, and the network, path and proximity helpers below.
 */
public final class SynapseUtils
{
	private static final String LOGTAG = "SynapseUtils";
	private static final String SHARED_PREF_GENERIC_KEY_DEV_KEY = "generic_dev_key";

	private SynapseUtils() {}

	// ---------------------------------------------------------------------------------------------
	// debugging, flavour, version

	/** Fails hard in debug builds; a release build logs the broken condition and goes on. */
	public static void ASSERT(boolean condition)
	{
		if (!condition) {
			AssertionError e = new AssertionError("ASSERT failed");
			if (BuildConfig.DEBUG)
				throw e;
			Log.e(LOGTAG, "ASSERT failed", e);
		}
	}

	public static boolean isFlavorname_eMC()
	{
		return "emc".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	public static boolean isFlavorNameSmartbiz()
	{
		return "smartbiz".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	/** The installed package's version name, e.g. "A-eMC-Rls2603-3.0.29". */
	public static String getAppVersionString(Context context)
	{
		PackageInfo info = getPackageInfo(context);
		return (info != null && info.versionName != null) ? info.versionName : BuildConfig.VERSION_NAME;
	}

	public static int getAppVersionCodeString(Context context)
	{
		PackageInfo info = getPackageInfo(context);
		return (info != null && info.versionCode != 0) ? info.versionCode : BuildConfig.VERSION_CODE;
	}

	private static PackageInfo getPackageInfo(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Compares the installed version with the server-side maximum version. Only the dotted numbers
	 * after the last '-' count, so "A-eMC-Rls2603-3.0.29" against "3.0.30" gives -1. Returns -1
	 * when the installed one is older, 1 when newer, and 0 when equal or when either side has no
	 * version number (such as the "unknown" text).
	 */
	public static int compareAppVersionToSSM(String installed, String server)
	{
		int[] a = parseVersion(installed);
		int[] b = parseVersion(server);
		if (a == null || b == null)
			return 0;
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	private static int[] parseVersion(String version)
	{
		if (version == null)
			return null;
		String[] parts = version.substring(version.lastIndexOf('-') + 1).trim().split("\\.");
		int[] numbers = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				numbers[i] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			return null;
		}
		return numbers;
	}

	/** This device's key for the account server: made once, then kept in the app's preferences. */
	public static synchronized String getDevKey(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(SynapseValues.SHARED_PREF_GENERIC, Context.MODE_PRIVATE);
		String key = pref.getString(SHARED_PREF_GENERIC_KEY_DEV_KEY, null);
		if (key == null) {
			key = UUID.randomUUID().toString();
			pref.edit().putString(SHARED_PREF_GENERIC_KEY_DEV_KEY, key).commit();
		}
		return key;
	}

	/**
	 * Whether the security scanner (vguard3) runs for the given org code. This build ships the
	 * scanner and reports it to the server, so it runs for every build that names its
	 * organisation (default_org_code); only a build without one goes without it.
	 */
	public static boolean enabledSecurityFunctions(String orgCode)
	{
		return orgCode != null && orgCode.length() > 0;
	}

	// ---------------------------------------------------------------------------------------------
	// resources and views

	public static Drawable getDrawableCompat(Context context, int id)
	{
		return ContextCompat.getDrawable(context, id);
	}

	public static int getColorCompat(Context context, int id)
	{
		return ContextCompat.getColor(context, id);
	}

	public static void setTextAppearanceCompat(TextView textView, int resId)
	{
		TextViewCompat.setTextAppearance(textView, resId);
	}

	public static int getPxFromDIP(Resources res, float dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
	}

	/** The presence icon for a PersonItem status id: on (0 to 9), away (uat) or off. */
	public static int getStatusDrawableID(int statusID)
	{
		if (statusID >= PersonItem.STATUS_ID_ON && statusID <= PersonItem.STATUS_ID_ON_RATE_9)
			return R.drawable.icn_status_on;
		if (statusID == PersonItem.STATUS_ID_UAT)
			return R.drawable.icn_status_uat;
		return R.drawable.icn_status_off;
	}

	// ---------------------------------------------------------------------------------------------
	// dates and times

	public static long getCurrentTimestampInMillis()
	{
		return System.currentTimeMillis();
	}

	public static int getCurrentTimestampInSec()
	{
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/** The local time zone's offset from UTC now, in milliseconds. */
	public static int getTimeOffset()
	{
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public static String getTimeString(Context context, Date date)
	{
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	public static String getTimeString(Context context, long timeInMillis)
	{
		return getTimeString(context, new Date(timeInMillis));
	}

	public static String getDateString(Context context, Date date)
	{
		return android.text.format.DateFormat.getDateFormat(context).format(date);
	}

	public static String getSimpleDateString(long timeInMillis)
	{
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(timeInMillis));
	}

	/** Whole local days from the date to today: 0 today, 1 yesterday, negative for a later day. */
	public static long getDiffDaysFromToday(Date date)
	{
		Calendar today = startOfDay(new Date());
		Calendar day = startOfDay(date);
		return Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
	}

	private static Calendar startOfDay(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static class TimeHMS
	{
		public int hour;
		public int minute;
		public int second;
	}

	public static TimeHMS getTimeBySeconds(int seconds)
	{
		TimeHMS time = new TimeHMS();
		time.hour = seconds / 3600;
		time.minute = (seconds % 3600) / 60;
		time.second = seconds % 60;
		return time;
	}

	// ---------------------------------------------------------------------------------------------
	// digests, numbers, UTF-8

	public static String getMD5DigestString(String text)
	{
		return getDigestString("MD5", text);
	}

	public static String getSHA512DigestString(String text)
	{
		return getDigestString("SHA-512", text);
	}

	private static String getDigestString(String algorithm, String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(getUTF8Bytes(text));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest)
				sb.append(String.format(Locale.US, "%02x", b & 0xFF));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long getUnsignedInt(int value)
	{
		return value & 0xFFFFFFFFL;
	}

	public static byte[] getUTF8Bytes(String text)
	{
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String getUTF8String(byte[] bytes)
	{
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------------------------------------
	// files

	/** The whole file, or null when it cannot be read. */
	public static byte[] loadFile(String path)
	{
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0)
					break;
				off += n;
			}
			return off == data.length ? data : null;
		} catch (IOException e) {
			Log.e(LOGTAG, "loadFile " + path + ": " + e);
			return null;
		}
	}

	public static boolean storeBytesToFile(String path, byte[] data)
	{
		if (path == null || data == null)
			return false;
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e(LOGTAG, "storeBytesToFile " + path + ": " + e);
			return false;
		}
	}

	public static boolean createPath(String dirPath)
	{
		File dir = new File(dirPath);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean deleteFile(String path)
	{
		return path != null && new File(path).delete();
	}

	public static boolean isExtStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A new, empty temporary JPEG file in the attachment cache for a resized copy of an image. */
	public static Uri genTempXFormImageURL()
	{
		SynapseService service = SynapseService.getInstance();
		File dir = new File(service != null ? service.getAttCachePathName() : System.getProperty("java.io.tmpdir"));
		try {
			return Uri.fromFile(File.createTempFile("xform_", ".jpg", dir));
		} catch (IOException e) {
			return Uri.fromFile(new File(dir, "xform_" + System.currentTimeMillis() + ".jpg"));
		}
	}

	/** The file name of a call recording, e.g. "1234@realm_20240105_093000.wav". */
	public static String genRecFileName(String cid, String domain)
	{
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String peer = (domain == null || domain.length() == 0) ? cid : cid + "@" + domain;
		return peer + "_" + stamp + ".wav";
	}

	public static void sendEmail(Activity activity, String subject, String body, String attachPath)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachPath != null) {
			try {
				Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(attachPath));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (IllegalArgumentException e) {
				Log.e(LOGTAG, "sendEmail: cannot share " + attachPath + ": " + e);
			}
		}
		try {
			activity.startActivity(Intent.createChooser(intent, subject));
		} catch (ActivityNotFoundException e) {
			Log.e(LOGTAG, "sendEmail: " + e);
		}
	}

    public static void showSendLogByEmailAlertDialog(final Activity activity) {
        AlertDialog ad = new AlertDialog.Builder(activity).setTitle("로그 이메일 전송").setMessage("로그를 이메일로 보내겠습니까?")
                .setPositiveButton("이메일 전송", new DialogInterface.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dumps logcat into emc_log_<yyyyMMdd_HHmmss>.txt under the parent of the
                        // first external files directory, then attaches that path to an email. Any
                        // exception is logged and dismisses the dialog.
                        SynapseService app = SynapseService.getInstance();
                        String location = (app != null ? app.getApplication() : activity.getApplication()).getExternalFilesDirs(null)[0].getParent();
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String date = format.format(new Date());
                        date = "emc_log_" + date;
                        try {
                            Runtime.getRuntime().exec("logcat -d -v time -f " + location + "/" + date + ".txt ").waitFor();
                            String content = "Android " + Build.VERSION.RELEASE + ", " + SynapseUtils.getAppVersionString(activity) + ", " + Build.MODEL + ", " + SnailPhoneManager.getInstance().config.getObjName();
                            SynapseUtils.sendEmail(activity, "[emc] 로그를 전송합니다.", content, location + "/" + date + ".txt");
                        } catch (Exception e) {
                            Log.e(LOGTAG, "showSendLogByEmailAlertDialog: " + e);
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.button_cancel), null).show();

        int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (identifier != 0) {
            View ad_titleView = ad.findViewById(identifier);
            if (ad_titleView != null) {
                ((TextView) ad_titleView).setTextColor(activity.getResources().getColor(R.color.mainAppColor));
            }
        }

        int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = ad.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(activity.getResources().getColor(R.color.mainAppColor));
            }
        }
    }

	// ---------------------------------------------------------------------------------------------
	// names and characters

	/**
	 * Name order of the contact lists: Hangul first, then Latin letters, then everything else;
	 * within a group by character (Hangul code points are in dictionary order), case ignored.
	 */
	public static int nameCompare(String name1, String name2)
	{
		if (name1 == null || name2 == null)
			return name1 == null ? (name2 == null ? 0 : -1) : 1;
		int len = Math.min(name1.length(), name2.length());
		for (int i = 0; i < len; i++) {
			char c1 = Character.toLowerCase(name1.charAt(i));
			char c2 = Character.toLowerCase(name2.charAt(i));
			if (c1 != c2) {
				int g1 = nameGroup(c1), g2 = nameGroup(c2);
				return g1 != g2 ? g1 - g2 : c1 - c2;
			}
		}
		return name1.length() - name2.length();
	}

	private static int nameGroup(char c)
	{
		if ((c >= 0xAC00 && c <= 0xD7A3) || HangulUtils.isHangulChoseong(c))
			return 0;
		return isAlphabetic(c) ? 1 : 2;
	}

	public static boolean isAlphabetic(char c)
	{
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	public static boolean isHanja(char c)
	{
		return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF);
	}

	// ---------------------------------------------------------------------------------------------
	// phone numbers and validators

	/** Keeps the dialable characters (digits, '*', '#', '+'); null gives "". */
	public static String removeSpecialCharactersInPhoneNumber(String number)
	{
		if (number == null)
			return "";
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if ((c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+')
				sb.append(c);
		}
		return sb.toString();
	}

	/** The id without the prefix, or null when the prefix is empty or the id doesn't start with it. */
	public static String removePrefix(String id, String prefix)
	{
		if (id == null || prefix == null || prefix.length() == 0 || !id.startsWith(prefix))
			return null;
		return id.substring(prefix.length());
	}

	/** True when the object name can't be called: none or blank (not an account of this system). */
	public static boolean checkUnvalidPhoneNumber(String objName)
	{
		return objName == null || objName.trim().length() == 0;
	}

	public static boolean checkNumber(String text)
	{
		return text != null && text.matches("[0-9]+");
	}

	public static boolean checkDomain(String domain)
	{
		return domain != null && domain.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
	}

	/** An object (device) name: not empty, no white space. */
	public static boolean checkObjName(String objName)
	{
		return objName != null && objName.length() > 0 && !objName.matches(".*\\s.*");
	}

	/**
	 * 0 when the password may be used; -1 an empty password or one with white space, -2 an empty
	 * confirmation, -3 a confirmation that differs.
	 */
	public static int checkPassword(String password, String confirmation)
	{
		if (password == null || password.length() == 0 || password.matches(".*\\s.*"))
			return -1;
		if (confirmation == null || confirmation.length() == 0)
			return -2;
		if (!password.equals(confirmation))
			return -3;
		return 0;
	}

	/** A number to forward calls to; an invalid one is told with alertMsg (or the default text). */
	public static boolean verifyPhoneNumber(Context context, String number, String alertMsg)
	{
		boolean valid = number != null && PhoneNumber.removeHyphen(number).trim().matches("\\+?[0-9]{2,}");
		if (!valid && context != null)
			Toast.makeText(context, alertMsg != null ? alertMsg : context.getString(R.string.toast_invalid_phone_number), Toast.LENGTH_SHORT).show();
		return valid;
	}

	public static boolean checkEmergencyCallNumber(Context context, String number)
	{
		if (number == null || number.length() == 0)
			return false;
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					return tm.isEmergencyNumber(number);
			} else {
				return PhoneNumberUtils.isEmergencyNumber(number);
			}
		} catch (RuntimeException e) {
			Log.w(LOGTAG, "checkEmergencyCallNumber: " + e);
		}
		return number.equals("112") || number.equals("119");
	}

	public static class PhoneNumber
	{
		/**
		 * Korean phone-number form: "0212345678" → "02-1234-5678", "0311234567" → "031-123-4567",
		 * "01012345678" → "010-1234-5678", "15881234" → "1588-1234", "1234567" → "123-4567". Part
		 * numbers (while typing) get the hyphens they have so far; others are returned as given.
		 */
		public static String insertHyphen(String number)
		{
			if (number == null)
				return null;
			String n = removeHyphen(number);
			if (!n.matches("[0-9]+"))
				return number;
			int len = n.length();
			if (!n.startsWith("0")) {
				if (len == 7)
					return n.substring(0, 3) + "-" + n.substring(3);
				if (len == 8)
					return n.substring(0, 4) + "-" + n.substring(4);
				return n;
			}
			int area = n.startsWith("02") ? 2 : 3;
			if (len <= area)
				return n;
			String head = n.substring(0, area);
			String rest = n.substring(area);
			int r = rest.length();
			if (r <= 3)
				return head + "-" + rest;
			if (r <= 7)
				return head + "-" + rest.substring(0, 3) + "-" + rest.substring(3);
			if (r == 8)
				return head + "-" + rest.substring(0, 4) + "-" + rest.substring(4);
			return n;
		}

		/** As insertHyphen, for numbers of at least minLength characters; shorter ones are kept. */
		public static String insertHyphen(String number, int minLength)
		{
			if (number == null || number.length() < minLength)
				return number;
			return insertHyphen(number);
		}

		public static String removeHyphen(String number)
		{
			return number == null ? null : number.replace("-", "");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// device intents, keys, window, screen

	/** Places the call with the phone app (dial pad only when the app may not call). */
	public static void openAndroidCall(Context context, String number)
	{
		boolean mayCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		startExternal(context, new Intent(mayCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	public static void openAndroidSMS(Context context, String number)
	{
		startExternal(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
	}

	private static void startExternal(Context context, Intent intent)
	{
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException e) {
			Log.e(LOGTAG, "cannot start " + intent + ": " + e);
		}
	}

	/** The back key shows the home screen and leaves this activity as it is. */
	public static boolean onKeyBackToGoHome(Activity activity, int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return false;
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(home);
		return true;
	}

	public static void preventScreenCapture(Activity activity)
	{
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	public static boolean isScreenOn(Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isInteractive();
	}

	/** Turns the screen off while something is near the sensor (the ear during a call). */
	public static class ProximitySensor
	{
		private final Activity mActivity;
		private PowerManager.WakeLock mWakeLock;

		public ProximitySensor(Activity activity)
		{
			mActivity = activity;
		}

		public synchronized void start()
		{
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) mActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
					return;
				mWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "synapse:proximity");
				mWakeLock.setReferenceCounted(false);
			}
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
		}

		public synchronized void stop()
		{
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// network

	public static class Network
	{
		/** "a.b.c.d" as Android's route int (first octet in the low byte); 0 when not IPv4. */
		public static int ipv4AddrToInt(String addr)
		{
			if (!isIPv4Address(addr))
				return 0;
			String[] parts = addr.trim().split("\\.");
			int value = 0;
			for (int i = 3; i >= 0; i--)
				value = (value << 8) | Integer.parseInt(parts[i]);
			return value;
		}

		public static boolean isIPv4Address(String addr)
		{
			return addr != null
					&& addr.trim().matches("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
		}

		public static String getWiFiIPAddress()
		{
			return getNetItfIPAddrWithNetItfName("wlan0");
		}

		/** The first IPv4 address of the named interface, or null. */
		public static String getNetItfIPAddrWithNetItfName(String itfName)
		{
			if (itfName == null)
				return null;
			try {
				NetworkInterface itf = NetworkInterface.getByName(itfName);
				if (itf == null)
					return null;
				for (Enumeration<InetAddress> e = itf.getInetAddresses(); e.hasMoreElements();) {
					InetAddress addr = e.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
						return addr.getHostAddress();
				}
			} catch (IOException e) {
				Log.w(LOGTAG, "getNetItfIPAddrWithNetItfName " + itfName + ": " + e);
			}
			return null;
		}
	}

	public static class Connectivity
	{
		public enum Type { NONE, WIFI, WWAN }

		public static NetworkInfo getNetworkInfo(Context context)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		}

		public static Type getType(NetworkInfo info)
		{
			if (info == null || !info.isConnected())
				return Type.NONE;
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return Type.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return Type.WWAN;
			default:
				return Type.NONE;
			}
		}

		public static int getSimState(Context context)
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
		}

		public static boolean isAirplaneModeOn(Context context)
		{
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

		public static boolean isMobileAvailable(Context context)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return info != null && info.isAvailable();
		}
	}

	public static class Path
	{
		/** The file path behind a file:// or media content:// URI, or null when it has none. */
		public static String getPathFromURI(Context context, Uri uri)
		{
			if (uri == null)
				return null;
			if ("file".equals(uri.getScheme()))
				return uri.getPath();
			if (!"content".equals(uri.getScheme()))
				return null;
			String[] projection = { MediaStore.MediaColumns.DATA };
			try (Cursor c = context.getContentResolver().query(uri, projection, null, null, null)) {
				if (c != null && c.moveToFirst()) {
					int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
					return col >= 0 ? c.getString(col) : null;
				}
			} catch (RuntimeException e) {
				Log.w(LOGTAG, "getPathFromURI " + uri + ": " + e);
			}
			return null;
		}
	}
}
