/* Stand-in for a Google Analytics (measurement) internal that no served version holds: only the called members. */
package com.google.android.gms.internal.measurement;

/** A measurement command, known by its name. */
public enum zzbl {
    zza
}
