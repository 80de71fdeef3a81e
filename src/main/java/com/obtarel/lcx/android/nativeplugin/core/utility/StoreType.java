/*
 * Maps store names to plugin package names; getStoreType matches the exact, case-sensitive
 * constant name and returns CN, not NONE, for any unmatched or null name.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

public enum StoreType {
    GOOGLE("com.obtarel.lcx.android.nativeplugin.google"),
    APPLE("com.obtarel.lcx.android.nativeplugin.apple"),
    CN("com.obtarel.lcx.android.nativeplugin.wrapper"),
    NONE("") ;

    private final String packageName;

    StoreType(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public static StoreType getStoreType(String name) {
        for (StoreType e: StoreType.values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return StoreType.CN;
    }
}
