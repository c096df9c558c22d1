/*
 * Stand-in for the Pgyer crash-report SDK, which no registry serves. Crash reports go to that
 * service, which is not rebuilt here: register records nothing and sends nothing.
 */
package com.pgyersdk.crash;

import android.content.Context;

public class PgyCrashManager {

    public static void register(Context context) {
    }
}
