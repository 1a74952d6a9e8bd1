package com.valvotia.blackpinksong;

/**
 * Static helpers only; the private constructor stops instances.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    // Null-safe equals: two nulls are equal
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
