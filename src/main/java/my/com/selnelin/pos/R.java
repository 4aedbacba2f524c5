package my.com.selnelin.pos;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f090003;
    private string() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080002;
    public static int ic_launcher_foreground = 0x7f080001;
    private mipmap() {}
  }

  public static final class style {
    public static int Theme_SelnelinPOS = 0x7f0a0013;
    public static int Theme_SelnelinPOS_Starting = 0x7f0a0014;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    private xml() {}
  }
}
