package app.fenvatec.player;

public final class R {
  private R() {}

  public static final class color {
    public static int ground = 2130837508;

    public static int ink = 2130837509;

    private color() {}
  }

  public static final class drawable {
    public static int ic_bg = 2130968577;

    public static int ic_fg = 2130968584;

    public static int ic_heart = 2130968585;

    public static int ic_heart_on = 2130968586;

    public static int ic_next = 2130968587;

    public static int ic_note = 2130968588;

    public static int ic_pause = 2130968589;

    public static int ic_play = 2130968590;

    public static int ic_prev = 2130968591;

    public static int ic_w_heart = 2130968592;

    public static int ic_w_heart_on = 2130968593;

    public static int ic_w_next = 2130968594;

    public static int ic_w_prev = 2130968595;

    public static int widget_btn = 2130968609;

    public static int widget_play_bg = 2130968610;

    private drawable() {}
  }

  public static final class id {
    public static int w_artist = 2131034193;

    public static int w_cover = 2131034194;

    public static int w_fav = 2131034195;

    public static int w_genre = 2131034196;

    public static int w_meta = 2131034197;

    public static int w_mood = 2131034198;

    public static int w_next = 2131034199;

    public static int w_play = 2131034200;

    public static int w_prev = 2131034201;

    public static int w_root = 2131034202;

    public static int w_title = 2131034203;

    private id() {}
  }

  public static final class layout {
    public static int widget_player = 2131165202;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;

    public static int channel_playback = 2131296265;

    public static int connecting = 2131296266;

    public static int fav_add = 2131296276;

    public static int fav_remove = 2131296277;

    public static int no_server = 2131296278;

    public static int retry = 2131296279;

    public static int w_description = 2131296281;

    public static int w_fav = 2131296282;

    public static int w_next = 2131296283;

    public static int w_open = 2131296284;

    public static int w_prev = 2131296285;

    public static int w_toggle = 2131296286;

    private string() {}
  }

  public static final class style {
    public static int Theme_FenvaTec = 2131361802;

    public static int Theme_FenvaTec_Command = 2131361803;

    private style() {}
  }

  public static final class xml {
    public static int network = 2131492864;

    public static int widget_player = 2131492865;

    private xml() {}
  }
}
