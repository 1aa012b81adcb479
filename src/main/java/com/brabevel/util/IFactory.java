/*
 * Holds a shared result key and two single-method callback interfaces, one of which receives an
 * Intent.
 */
package com.brabevel.util;

import android.content.Intent;

public class IFactory {
    public static final String KEY_RESULT = "result";

    public static interface IWorker {
        public void dowork();
    }

    public static interface IWorkerP {
        public void dowork(Intent intent);
    }
}
