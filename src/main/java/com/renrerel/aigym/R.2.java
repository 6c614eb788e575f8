package com.renrerel.aigym;

public final class R {
  private R() {}

  public static final class drawable {
    public static int aigym_app_icon = 2130968576;

    public static int figma_bench_top = 2130968596;

    public static int figma_sensor = 2130968597;

    private drawable() {}
  }

  public static final class font {
    public static int fira_sans_condensed_bold = 2131034112;

    public static int fira_sans_condensed_bold_italic = 2131034113;

    public static int fira_sans_condensed_medium = 2131034114;

    public static int inter_bold = 2131034115;

    public static int inter_medium = 2131034116;

    public static int inter_regular = 2131034117;

    public static int inter_semibold = 2131034118;

    private font() {}
  }

  public static final class style {
    public static int Theme_AiGym = 2131361801;

    private style() {}
  }
}
