/*
 * Hands out integer request codes from a process-wide atomic counter and keeps the latest one in
 * the default shared preferences under last_request_code. loadRequestCode seeds the counter once
 * per process, from the stored value or, if none is stored, from the clock. saveRequestCode writes
 * the counter back only when it changed since the last save. Calling nextRequestCode before
 * loadRequestCode starts the codes at 1.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(0);
    private static int lastSavedCode = 0;

    public static int nextRequestCode() {
        return requestCodeCounter.incrementAndGet();
    }

    public static void loadRequestCode(Context context) {
        if (requestCodeCounter.get() == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                int lastId = prefs.getInt("last_request_code", 0);
                if (lastId != 0) {
                    requestCodeCounter.set(lastId);
                } else {
                    // The cast keeps the low 32 bits of the millisecond clock, so the seed can be
                    // negative.
                    lastId = (int) (System.currentTimeMillis() & 0xFFFFFFFFL);
                    requestCodeCounter.set(lastId);
                }
            }
        }
    }

    public static void saveRequestCode(Context context) {
        if (requestCodeCounter.get() != lastSavedCode) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                if (requestCodeCounter.get() == 0) {
                    // Zero means no saved code, so move past it
                    requestCodeCounter.incrementAndGet();
                }

                prefs.edit().putInt("last_request_code", requestCodeCounter.get()).apply();
                lastSavedCode = requestCodeCounter.get();
            }
        }
    }
}
