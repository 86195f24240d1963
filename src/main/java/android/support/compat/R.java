package android.support.compat;

/**
 * Every field below is a static final int initialised with a literal, so it is a compile-time
 * constant that other classes copy in when compiled. Changing a value means recompiling every
 * class that reads it.
 */
public final class R {
   /**
    * Each index constant here gives a position in the int array of the same prefix, so the two
    * must stay in step.
    */
   public static final class styleable{
     public static final int FontFamilyFont_android_fontWeight = 0x1;
     public static final int FontFamilyFont_android_font = 0x0;
    public static final int FontFamilyFont_android_fontStyle = 0x2;
    /**
     * Six entries, so the FontFamily_ indices below must stay within 0 to 5.
     */
    public static final int []FontFamily = {    0x7f01015b, 0x7f01015c, 0x7f01015d,
     0x7f01015e, 0x7f01015f, 0x7f010160 };
    /**
     * These six indices cover array slots 0 to 5 in order, with no gaps and no repeats.
     */
    public static final int FontFamily_fontProviderAuthority = 0x0;
    public static final int FontFamily_fontProviderPackage = 0x1;
    public static final int FontFamily_fontProviderQuery = 0x2;
    public static final int FontFamily_fontProviderCerts = 0x3;
    public static final int FontFamily_fontProviderFetchStrategy = 0x4;
    public static final int FontFamily_fontProviderFetchTimeout = 0x5;


    /**
     * The FontFamilyFont_ indices run 0 to 5 over the six slots of FontFamilyFont below:
     * android_font 0, android_fontWeight 1, android_fontStyle 2, fontStyle 3, font 4, fontWeight
     * 5.
     */
    public static final int FontFamilyFont_fontStyle = 0x3;
    public static final int FontFamilyFont_fontWeight = 0x5;
    public static final int FontFamilyFont_font = 0x4;
    /**
     * The array fields are final only as references and are not compile-time constants, so readers
     * see this one shared instance.
     */
    public static final int []FontFamilyFont = {    0x1010532,
     0x1010533, 0x101053f,
     0x7f010161, 0x7f010162, 0x7f010163 };

  }
   public static final class string{
        public static final int status_bar_notification_info_overflow = 0x7f080029;
   }
    public static final class layout{
        public static final int notification_action = 0x7f030037;
        public static final int notification_action_tombstone = 0x7f030038;
        public static final int notification_template_custom_big = 0x7f03003f;
        public static final int notification_template_icon_group = 0x7f030040;
        public static final int notification_template_part_chronometer = 0x7f030044;
        public static final int notification_template_part_time = 0x7f030045;
    }
    public static final class integer{
        public static final int status_bar_notification_info_maxnum = 0x7f0d000a;
    }
    /**
     * The values in this class are not in ascending order, so nothing should rely on field order
     * matching value order.
     */
    public static final class id{
        public static final int blocking = 0x7f0f0093;
        public static final int async=0x7f0f0092;
        public static final int forever=0x7f0f0094;
        public static final int italic=0x7f0f0095;
        public static final int normal=0x7f0f0076;
        public static final int action_container = 0x7f0f0122;
        public static final int action_divider = 0x7f0f0129;
        public static final int action_image = 0x7f0f0123;
        public static final int action_text = 0x7f0f0124;
        public static final int actions = 0x7f0f0132;
        public static final int chronometer = 0x7f0f012e;
        public static final int icon = 0x7f0f00b8;
        public static final int icon_group = 0x7f0f0133;
        public static final int info = 0x7f0f012f;
        public static final int line1 = 0x7f0f0020;
        public static final int line3 = 0x7f0f0021;
        public static final int notification_background = 0x7f0f0131;
        public static final int notification_main_column = 0x7f0f012b;
        public static final int notification_main_column_container = 0x7f0f012a;
        public static final int right_icon = 0x7f0f0130;
        public static final int right_side = 0x7f0f012c;
        public static final int tag_transition_group = 0x7f0f0037;
        public static final int text = 0x7f0f0038;
        public static final int text2 = 0x7f0f0039;
        public static final int time = 0x7f0f012d;
        public static final int title = 0x7f0f003f;
    }

    public static final class drawable{
        public static final int notification_action_background = 0x7f0200a2;
        public static final int notification_bg = 0x7f0200a3;
        public static final int notification_bg_low = 0x7f0200a4;
        public static final int notification_bg_low_normal = 0x7f0200a5;
        public static final int notification_bg_low_pressed = 0x7f0200a6;
        public static final int notification_bg_normal = 0x7f0200a7;
        public static final int notification_bg_normal_pressed = 0x7f0200a8;
        public static final int notification_icon_background = 0x7f0200a9;
        public static final int notification_template_icon_bg = 0x7f0200bc;
        public static final int notification_template_icon_low_bg = 0x7f0200bd;
        public static final int notification_tile_bg = 0x7f0200aa;
        public static final int notify_panel_notification_icon_bg = 0x7f0200ab;
    }
    public static final class dimen{
        public static final int compat_button_inset_horizontal_material = 0x7f0a006b;
        public static final int compat_button_inset_vertical_material = 0x7f0a006c;
        public static final int compat_button_padding_horizontal_material = 0x7f0a006d;
        public static final int compat_button_padding_vertical_material = 0x7f0a006e;
        public static final int compat_control_corner_material = 0x7f0a006f;
        public static final int notification_action_icon_size = 0x7f0a00b0;
        public static final int notification_action_text_size = 0x7f0a00b1;
        public static final int notification_big_circle_margin = 0x7f0a00b2;
        public static final int notification_large_icon_height = 0x7f0a00b3;
        public static final int notification_large_icon_width = 0x7f0a00b4;
        public static final int notification_right_icon_size = 0x7f0a00b5;
        public static final int notification_right_side_padding_top = 0x7f0a001a;
        public static final int notification_small_icon_background_padding = 0x7f0a00b6;
        public static final int notification_small_icon_size_as_large = 0x7f0a00b7;
        public static final int notification_subtext_size = 0x7f0a00b8;
        public static final int notification_top_pad = 0x7f0a00b9;
        public static final int notification_top_pad_large_text = 0x7f0a00ba;
        public static final int notification_content_margin_start = 0x7f0a001c;
        public static final int notification_main_column_padding_top = 0x7f0a001d;
        public static final int notification_media_narrow_margin = 0x7f0a001e;

    }
    public static final class color{
        public static final int notification_action_color_filter = 0x7f0e0000;
        public static final int notification_icon_bg_color = 0x7f0e00ec;
        public static final int ripple_material_light = 0x7f0e0131;
        public static final int secondary_text_default_material_light = 0x7f0e0133;

    }
}
