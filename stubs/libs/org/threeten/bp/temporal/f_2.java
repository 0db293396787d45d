/* Stand-in for a ThreeTenBP temporal type under a name no ThreeTenBP version has: only what is called (its text). */
package org.threeten.bp.temporal;

public interface f_2 {
}
