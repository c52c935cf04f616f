/*
 * Registers a broadcast receiver with an intent filter on the given context and returns what
 * registerReceiver returns. When zan.zaa() is true it uses the overload that takes a flags
 * argument, and otherwise the plain two-argument overload.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import common.PermissionChecker;

public final class zao
  extends PermissionChecker
{
  @Deprecated
  public static Intent zaa(Context paramContext, BroadcastReceiver paramBroadcastReceiver, IntentFilter paramIntentFilter)
  {
    if (zan.zaa()) {
      return paramContext.registerReceiver(paramBroadcastReceiver, paramIntentFilter, zan.zaa() ? 2 : 0);
    }
    return paramContext.registerReceiver(paramBroadcastReceiver, paramIntentFilter);
  }
}
