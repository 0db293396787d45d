/* Stand-in for a Google Analytics (measurement) internal that no served version holds: only the called members. */
package com.google.android.gms.measurement.internal;

import android.util.Log;

/** The measurement service's holder: gives its log, whose levels each log a message. */
public class zzfy {
    private final Logs logs = new Logs();

    public Logs zzay() {
        return logs;
    }

    public static class Logs {
        public Level zzd() {
            return new Level(Log.INFO);
        }

        public Level zzj() {
            return new Level(Log.WARN);
        }

        public Level zzk() {
            return new Level(Log.ERROR);
        }
    }

    public static class Level {
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public void zza(String message) {
            Log.println(priority, "Measurement", String.valueOf(message));
        }
    }
}
