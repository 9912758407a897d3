package ru.syderix;

public final class R {
  private R() {
  }

  public static final class color {
    public static int launcher_background = 0x7f030004;

    private color() {
    }
  }

  public static final class drawable {
    public static int chip_portrait = 0x7f050000;
    public static int syderix_logo = 0x7f050001;
    public static int ic_chip = 0x7f050008;
    public static int ic_download = 0x7f050009;
    public static int ic_flag_ru = 0x7f05000a;
    public static int ic_launcher_foreground = 0x7f05000b;
    public static int ic_nav_device = 0x7f05000c;
    public static int ic_nav_users = 0x7f05000d;
    public static int ic_nav_vpn = 0x7f05000e;
    public static int ic_notification = 0x7f05000f;
    public static int widget_off = 0x7f05001d;
    public static int widget_on = 0x7f05001e;
    public static int widget_waiting = 0x7f05001f;

    private drawable() {
    }
  }

  public static final class id {
    public static int widget_icon = 0x7f06004e;
    public static int widget_root = 0x7f06004f;
    public static int widget_status = 0x7f060050;

    private id() {
    }
  }

  public static final class layout {
    public static int vpn_widget = 0x7f080009;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f0c0000;
    public static int WidgetToggleTheme = 0x7f0c0008;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0e0000;
    public static int file_paths = 0x7f0e0001;
    public static int vpn_widget_info = 0x7f0e0002;

    private xml() {
    }
  }
}
