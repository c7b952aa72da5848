/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.dorvivio.onehelm.mobile;

public abstract class ActivityBase {
}
