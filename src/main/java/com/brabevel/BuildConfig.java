package com.brabevel;

/**
 * 自动生成的编译配置文件, 请勿修改
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brabevel";
  public static final String BUILD_TYPE = "release";
  // Fields from product flavor: umeng
  public static final String FLAVOR = "umeng";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "";
  // Fields from the variant
  @Deprecated
  public static final String PACKAGE_NAME = "com.brabevel";
}
