/*
 * Holds named int constants in two nested holder classes, one per group, each pairing a banner
 * template and a rect template. Because they are static final primitives, Java inlines them into
 * callers at compile time, so changed values need dependent code recompiled.
 */
package com.socdm.d.adgeneration;

public final class j
{
  /**
   * Ten consecutive values, five per template: the view itself, then cta text, media container,
   * sponsored and title.
   */
  public static final class a_2
  {
    public static final int adg_native_ad_template_banner_view = 2131230751;
    public static final int adg_native_ad_template_banner_view_cta_text = 2131230752;
    public static final int adg_native_ad_template_banner_view_media_container = 2131230753;
    public static final int adg_native_ad_template_banner_view_sponsored = 2131230754;
    public static final int adg_native_ad_template_banner_view_title = 2131230755;
    public static final int adg_native_ad_template_rect_view = 2131230756;
    public static final int adg_native_ad_template_rect_view_cta_text = 2131230757;
    public static final int adg_native_ad_template_rect_view_media_container = 2131230758;
    public static final int adg_native_ad_template_rect_view_sponsored = 2131230759;
    public static final int adg_native_ad_template_rect_view_title = 2131230760;
  }

  /**
   * Reuses the two view names from a_2 with different values.
   */
  public static final class b_2
  {
    public static final int adg_native_ad_template_banner_view = 2131427357;
    public static final int adg_native_ad_template_rect_view = 2131427358;
  }
}
