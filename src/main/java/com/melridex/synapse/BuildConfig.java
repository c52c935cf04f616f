package com.melridex.synapse;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ericssonlg.emc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "emc";
  public static final int VERSION_CODE = 260318607;
  public static final String VERSION_NAME = "A-eMC-Rls2603-3.0.29";
}
