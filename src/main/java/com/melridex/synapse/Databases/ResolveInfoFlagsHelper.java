/*
 * Builds a PackageManager.ResolveInfoFlags holding MATCH_DEFAULT_ONLY, for PackageManager queries
 * that take flag objects.
 */
package com.melridex.synapse.Databases;

import android.content.pm.PackageManager;

public abstract class ResolveInfoFlagsHelper {
	public static PackageManager.ResolveInfoFlags createResolveInfoFlags() {
		return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
	}
}
