/*
 * Declares an empty helper type with no fields or methods.
 */
package com.brabevel.user;

public class RegistViewHelper {
}
