package com.draradex.android.sdk.location;

public final class R {
    private R() {
        // utility class
    }

    public static final class drawable {
        public static final int draradex = 2131231163;

        private drawable() {
            // utility class
        }
    }
}
