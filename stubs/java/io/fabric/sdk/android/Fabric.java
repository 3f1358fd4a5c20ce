// Stand-in for the Fabric SDK (io.fabric): with() only notes the kits; nothing is sent anywhere (no registry serves it).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.d("Fabric", "stand-in started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
