// Stand-in for the Fabric crash-report kit, which no registry here serves: it only logs that the
// kits are set up; no report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Set up " + kit.getClass().getSimpleName() + " for "
                    + context.getPackageName() + "; reports stay on this device");
        }
        return new Fabric();
    }
}
