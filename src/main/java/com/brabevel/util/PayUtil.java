/*
 * Declares an empty class with no fields or methods.
 */
package com.brabevel.util;

public class PayUtil {

}
