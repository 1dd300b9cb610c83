package com.weltatro.totp;

public final class R {
  private R() {}

  /**
   * Wrapper class for colors.
   */
  public static final class color {
    public static int ic_launcher_background = 2131099719;

    public static int splash_background = 2131099748;

    private color() {}
  }

  /**
   * Wrapper class for drawables.
   */
  public static final class drawable {
    public static int ic_launcher_foreground = 2131230837;

    public static int launch_background = 2131230841;

    private drawable() {}
  }

  /**
   * Wrapper class for ids.
   */
  public static final class id {
    public static int autofill_subtitle = 2131296330;

    public static int autofill_title = 2131296331;

    private id() {}
  }

  /**
   * Wrapper class for layouts.
   */
  public static final class layout {
    public static int autofill_item = 2131492893;

    private layout() {}
  }

  /**
   * Wrapper class for mipmaps.
   */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  /**
   * Wrapper class for strings.
   */
  public static final class string {
    public static int gcm_defaultSenderId = 2131689541;

    public static int google_api_key = 2131689545;

    public static int google_app_id = 2131689546;

    public static int google_crash_reporting_api_key = 2131689547;

    public static int google_storage_bucket = 2131689548;

    public static int passkey_provider_label = 2131689549;

    public static int passkey_provider_subtitle = 2131689550;

    public static int project_id = 2131689551;

    private string() {}
  }

  /**
   * Wrapper class for styles.
   */
  public static final class style {
    public static int LaunchTheme = 2131755170;

    public static int NormalTheme = 2131755171;

    public static int PasskeyProviderTheme = 2131755172;

    private style() {}
  }

  /**
   * Wrapper class for xml files.
   */
  public static final class xml {
    public static int autofill_service_config = 2131886080;

    public static int credential_provider_capabilities = 2131886081;

    public static int file_paths = 2131886082;

    private xml() {}
  }
}
