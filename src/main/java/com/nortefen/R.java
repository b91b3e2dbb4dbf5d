package com.nortefen;

public final class R {
    public static final class id {
        public static final int fiverr_image = 2131296258;
        public static final int fiverr_message = 2131296260;
        public static final int fiverr_title = 2131296259;
        public static final int relPush = 2131296257;
    }
    public static final class layout {
        public static final int fiverr_notification = 2130903041;
    }
}
