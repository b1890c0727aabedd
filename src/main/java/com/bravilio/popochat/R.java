package com.bravilio.popochat;

/**
 * Compile-time resource IDs. The id {@code web} is the android:id of the
 * WebView in activity_main.xml; {@code Theme_PopoChat} is the app theme.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int web = 0x7f0801ba;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int chat_url = 0x7f0f001d;
    }

    public static final class style {
        private style() {}
        public static int Theme_PopoChat = 0x7f100271;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120001;
        public static int file_paths = 0x7f120000;
    }
}
