/*
 * Mixes a value and a long salt into a base hash using 31-multiplier folding.
 */
package com.dorvivio.onehelm.mobile.speech;

public abstract class HashUtil {
    public static int combineHash(int base, int newValue, long salt) {
        return (base * 31 + newValue) * 31 + Long.hashCode(salt);
    }

}
