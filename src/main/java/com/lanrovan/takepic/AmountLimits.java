/*
 * Holds a pair of static double bounds, each the negative of the other.
 */
package com.lanrovan.takepic;

public final class AmountLimits {
    public static double NEGATIVE_LIMIT = -9.9999999999999E11;
    public static double POSITIVE_LIMIT = 9.9999999999999E11;
}
