package com.weltatro.totp;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.weltatro.totp";

  public static final boolean ENABLE_MI_PUSH = true;

  public static final String MI_PUSH_APP_ID = "YOUR_MI_PUSH_APP_ID";

  public static final String MI_PUSH_APP_KEY = "YOUR_MI_PUSH_APP_KEY";

  public static final boolean ENABLE_VIVO_PUSH = true;

  public static final String VIVO_PUSH_APP_ID = "YOUR_VIVO_PUSH_APP_ID";

  public static final String VIVO_PUSH_APP_KEY = "YOUR_VIVO_PUSH_APP_KEY";

  public static final boolean ENABLE_HONOR_PUSH = true;

  public static final boolean ENABLE_OPPO_PUSH = true;

  public static final String OPPO_PUSH_APP_KEY = "YOUR_OPPO_PUSH_APP_KEY";

  public static final String OPPO_PUSH_APP_SECRET = "YOUR_OPPO_PUSH_APP_SECRET";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 65;

  public static final String VERSION_NAME = "3.3.0";
}
