package com.jalsaren.customize.siv;

public final class R {
    public static final class attr {
        public static final int border_color = 2130772347;
        public static final int border_width = 2130772346;
        public static final int displayType = 2130772349;
        public static final int img = 2130772348;
        public static final int scaleType = 2130772350;
    }

    public static final class string {
        public static final int app_name = 2131165409;
    }

    public static final class id {
        public static final int center_crop = 2131624063;
        public static final int center_inside = 2131624064;
        public static final int circle = 2131624058;
        public static final int five_pointed_star = 2131624059;
        public static final int fix_XY = 2131624065;
        public static final int oval = 2131624060;
        public static final int rect = 2131624061;
        public static final int round_rect = 2131624062;
    }

    /**
     * Indices here are positions within the SImageView array, not attribute ids.
     */
    public static final class styleable {
        public static final int SImageView_border_color = 1;
        public static final int SImageView_border_width = 0;
        public static final int SImageView_displayType = 3;
        public static final int SImageView_img = 2;
        public static final int SImageView_scaleType = 4;
        /**
         * This array's order defines the index constants above. Each SImageView_* value is its
         * attribute's position here, so SImageView_img = 2 selects attr.img. Reordering entries
         * without renumbering those constants makes every read return the wrong attribute.
         */
        public static final int[] SImageView = new int[]{attr.border_width, attr.border_color, attr.img, attr.displayType, attr.scaleType};
    }
}
