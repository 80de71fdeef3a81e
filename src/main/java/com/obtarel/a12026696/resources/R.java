package com.obtarel.a12026696.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }
        public static final int notification_icon = 2130968605;
    }
}
