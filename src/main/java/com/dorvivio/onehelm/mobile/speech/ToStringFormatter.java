/*
 * Renders a record-style string such as Point[x=1, y=2] from a semicolon-separated label list and
 * a parallel value array.
 */
package com.dorvivio.onehelm.mobile.speech;

public abstract class ToStringFormatter {
    public static String formatEntries(Object[] values, Class type, String labels) {
        // An empty label string yields no names, giving just the type name and empty brackets,
        // e.g. Point[].
        String[] names = labels.length() == 0 ? new String[0] : labels.split(";");
        StringBuilder builder = new StringBuilder();

        builder.append(type.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");

        return builder.toString();
    }
}
