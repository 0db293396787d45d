/* Stand-in for a Google Analytics (measurement) internal that no served version holds: only the called members. */
package com.google.android.gms.internal.measurement;

import java.util.List;

public final class zzh {
    private zzh() {}

    /** Checks that the named command got the number of arguments it takes. */
    public static void zzh(String name, int count, List<?> args) {
        if (args.size() != count) {
            throw new IllegalArgumentException(name + " operation requires " + count + " parameters found " + args.size());
        }
    }
}
