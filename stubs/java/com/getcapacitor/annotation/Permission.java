// Stand-in for Capacitor's @Permission (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A group of Android permissions that a plugin asks for under one alias. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
