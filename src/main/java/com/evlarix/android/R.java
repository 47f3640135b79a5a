package com.evlarix.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070076;

    public static int ic_launcher_foreground = 0x7f070077;

    public static int ic_ptt_idle = 0x7f07007c;

    public static int ic_ptt_transmit = 0x7f07007d;

    public static int evlarix_logo = 0x7f07009c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Evlarix = 0x7f0e012f;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;
  }
}
