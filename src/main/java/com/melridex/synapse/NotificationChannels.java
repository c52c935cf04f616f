/*
 * Static one-call wrappers over NotificationChannel, NotificationManager, Notification.Builder and
 * TextView autosizing, with channel ids written as string literals. Create methods only build
 * NotificationChannel objects and register nothing; get and delete methods act on the manager by
 * fixed id. The service id appears in both createServiceChannel and
 * createServiceNotificationBuilder, so changing one needs the other changed too.
 */
package com.melridex.synapse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

public abstract class NotificationChannels {
	public static void applyGreenLight(NotificationChannel channel) {
		// The light colour shows only when lights are enabled, as enableLights does.
		channel.setLightColor(Color.GREEN);
	}
	public static void setSecretLockscreenVisibility(NotificationChannel channel) {
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	}
	public static void enableBadge(NotificationChannel channel) {
		channel.setShowBadge(true);
	}
	public static void enableBadgeDefault(NotificationChannel channel) {
		channel.setShowBadge(true);
	}
	public static Notification.Builder createServiceNotificationBuilder(Context context) {
		// Uses the same id as createServiceChannel, so notifications built here go to that
		// channel.
		return new Notification.Builder(context, "nofich-melridex-service");
	}
	public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}
	public static NotificationChannel createBadgeChannel() {
		return new NotificationChannel("nofich-melridex-badge", "\ubc43\uc9c0 \uc124\uc815", NotificationManager.IMPORTANCE_DEFAULT);
	}
	public static NotificationChannel getActiveImChannel(NotificationManager notificationManager) {
		// NotificationManager returns null when no channel with this id exists, so callers must
		// check before configuring it.
		return notificationManager.getNotificationChannel("nofich-melridex-im-active");
	}
	public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
		return new NotificationChannel(channelId, channelName, importance);
	}
	public static void disableSound(NotificationChannel channel) {
		// A null sound and null attributes leave the channel silent.
		channel.setSound(null, null);
	}
	public static void deleteDisabledVibrationChannel(NotificationManager notificationManager) {
		notificationManager.deleteNotificationChannel("nofich-melridex-im-disabled-vibration");
	}
	public static void setUniformAutoSizeText(TextView textView, int minSize, int maxSize, int stepSize) {
		// Sizes are read as pixels through COMPLEX_UNIT_PX, so callers pass px values rather than
		// sp or dp.
		textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, stepSize, TypedValue.COMPLEX_UNIT_PX);
	}
	public static void setAutoSizePresets(TextView textView, int[] sizes) {
		// Preset sizes are likewise in pixels.
		textView.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
	}
	public static NotificationChannel createServiceChannel() {
		// IMPORTANCE_LOW shows the service notification without sound.
		return new NotificationChannel("nofich-melridex-service", "melridex_service", NotificationManager.IMPORTANCE_LOW);
	}
	public static NotificationChannel getCallChannel(NotificationManager notificationManager) {
		return notificationManager.getNotificationChannel("nofich-melridex-call");
	}
	public static void disableBadge(NotificationChannel channel) {
		channel.setShowBadge(false);
	}
	public static void deleteImChannel(NotificationManager notificationManager) {
		notificationManager.deleteNotificationChannel("nofich-melridex-im");
	}
	public static NotificationChannel getMissedCallChannel(NotificationManager notificationManager) {
		return notificationManager.getNotificationChannel("nofich-melridex-missed_call");
	}
	public static void clearDescription(NotificationChannel channel) {
		// A null description clears any text shown under the channel in system settings.
		channel.setDescription(null);
	}
	public static void deleteActiveImChannel(NotificationManager notificationManager) {
		notificationManager.deleteNotificationChannel("nofich-melridex-im-active");
	}
	public static void enableLights(NotificationChannel channel) {
		channel.enableLights(true);
	}
	public static void deleteCallChannel(NotificationManager notificationManager) {
		notificationManager.deleteNotificationChannel("nofich-melridex-call");
	}
}
