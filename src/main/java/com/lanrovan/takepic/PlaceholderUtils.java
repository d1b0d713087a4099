/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanrovan.takepic;

public final class PlaceholderUtils {
}
