/*
 * Declares an empty class with no fields or methods.
 */
package com.brabevel.perference;

public class TAnalytics {
}
