package com.zalberix.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_button_primary = 2131230841;

    public static int bg_input = 2131230842;

    private drawable() {}
  }

  public static final class id {
    public static int btnRetry = 2131361881;

    public static int layoutCode = 2131362056;

    public static int playerRoot = 2131362171;

    public static int progressBar = 2131362176;

    public static int progressPairing = 2131362177;

    public static int tvAppName = 2131362299;

    public static int tvCode = 2131362300;

    public static int tvError = 2131362301;

    public static int tvExpiry = 2131362302;

    public static int tvManualSetup = 2131362303;

    public static int tvStatus = 2131362304;

    private id() {}
  }

  public static final class layout {
    public static int activity_pairing = 2131558428;

    public static int activity_player = 2131558429;

    public static int activity_setup = 2131558430;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820572;

    public static int btn_connect = 2131820580;

    public static int btn_new_code = 2131820581;

    public static int btn_register = 2131820582;

    public static int btn_retry = 2131820583;

    public static int hint_bearer_token = 2131820653;

    public static int hint_device_name = 2131820654;

    public static int hint_provisioning_key = 2131820655;

    public static int hint_server_url = 2131820656;

    public static int label_bearer_token = 2131820659;

    public static int label_device_name = 2131820660;

    public static int label_provisioning_key = 2131820661;

    public static int label_server_url = 2131820662;

    public static int mode_provision = 2131820701;

    public static int mode_token = 2131820702;

    public static int notification_channel_id = 2131820765;

    public static int notification_channel_name = 2131820766;

    public static int notification_text = 2131820767;

    public static int notification_title = 2131820768;

    public static int pairing_connecting = 2131820769;

    public static int pairing_expired = 2131820770;

    public static int pairing_expires_in = 2131820771;

    public static int pairing_instruction = 2131820772;

    public static int pairing_subtitle = 2131820773;

    public static int pairing_waiting = 2131820774;

    public static int setup_subtitle = 2131820784;

    private string() {}
  }

  public static final class style {
    public static int Theme_SignagePlayer = 2131886745;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2132017152;

    public static int provider_paths = 2132017153;

    private xml() {}
  }
}
