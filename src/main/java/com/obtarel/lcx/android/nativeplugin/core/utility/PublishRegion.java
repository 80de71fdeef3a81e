/*
 * The match is case sensitive and never throws: "WW" gives WW, while "ww", "EU" or null all give
 * CN.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * Publishing region from the capabilities: WW uses the Google plugin, CN the CN wrapper.
 */
public enum PublishRegion {
    WW,
    CN;

    /**
     * Matches the exact constant name. Any other name, including null, falls back to CN.
     */
    public static PublishRegion getPublishRegionType(String name) {
        for (PublishRegion e : PublishRegion.values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return PublishRegion.CN;
    }
}
