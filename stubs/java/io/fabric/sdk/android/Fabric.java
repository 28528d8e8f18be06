/*
 * Stand-in for Fabric (crash and analytics services), which no registry serves: it starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
