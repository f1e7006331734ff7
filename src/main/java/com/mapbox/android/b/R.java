package com.mapbox.android.b;

public final class R {
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165272;
        public static final int compat_button_inset_vertical_material = 2131165273;
        public static final int compat_button_padding_horizontal_material = 2131165274;
        public static final int compat_button_padding_vertical_material = 2131165275;
        public static final int compat_control_corner_material = 2131165276;
        public static final int mapbox_defaultMultiTapMovementThreshold;
        public static final int mapbox_defaultMutliFingerSpanThreshold;
        public static final int mapbox_defaultScaleSpanSinceStartThreshold;
        public static final int mapbox_defaultShovePixelThreshold;
        public static final int mapbox_internalScaleMinSpan23;
        public static final int mapbox_internalScaleMinSpan24;
        public static final int notification_action_icon_size = 2131165455;
        public static final int notification_action_text_size = 2131165456;
        public static final int notification_big_circle_margin = 2131165457;
        public static final int notification_content_margin_start = 2131165458;
        public static final int notification_large_icon_height = 2131165459;
        public static final int notification_large_icon_width = 2131165460;
        public static final int notification_main_column_padding_top = 2131165461;
        public static final int notification_media_narrow_margin = 2131165462;
        public static final int notification_right_icon_size = 2131165463;
        public static final int notification_right_side_padding_top = 2131165464;
        public static final int notification_small_icon_background_padding = 2131165465;
        public static final int notification_small_icon_size_as_large = 2131165466;
        public static final int notification_subtext_size = 2131165467;
        public static final int notification_top_pad = 2131165468;
        public static final int notification_top_pad_large_text = 2131165469;

        static {
            mapbox_defaultMultiTapMovementThreshold = 2131165374;
            mapbox_defaultMutliFingerSpanThreshold = 2131165375;
            mapbox_defaultScaleSpanSinceStartThreshold = 2131165376;
            mapbox_defaultShovePixelThreshold = 2131165377;
            mapbox_internalScaleMinSpan23 = 2131165382;
            mapbox_internalScaleMinSpan24 = 2131165383;
        }
    }
}
