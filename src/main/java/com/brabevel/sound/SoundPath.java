/*
 * Declares an empty class with no fields or methods.
 */
package com.brabevel.sound;

public class SoundPath {
}
