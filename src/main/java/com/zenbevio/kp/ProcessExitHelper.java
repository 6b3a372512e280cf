/*
 * Provides a static init method that takes an Android Context; calling it has no effect.
 */
package com.zenbevio.kp;

import android.content.Context;

public class ProcessExitHelper {
    public static void init(Context context) {
    }
}
