package com.obtarel.lcx.android.nativeplugin.apple;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }
        public static final int web_view = 2131034164;
    }

    public static final class layout {
        private layout() {
        }
        public static final int activity_sign_in_web_view = 2131165184;
    }

    public static final class string {
        private string() {
        }
        public static final int app_name = 2131296256;
    }
}
