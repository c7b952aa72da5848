/*
 * Builds an unmodifiable set from an array, rejecting null and duplicate elements.
 */
package com.dorvivio.onehelm.mobile.speech;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class ImmutableSets {
    public static Set of(Object[] elements) {
        Set result = new HashSet(elements.length);

        for (Object element : elements) {
            Objects.requireNonNull(element);
            // add returns false for an element already present, so any repeat throws rather than
            // being silently merged.
            if (!result.add(element)) {
                throw new IllegalArgumentException("duplicate element: " + element);
            }
        }

        return Collections.unmodifiableSet(result);
    }
}
