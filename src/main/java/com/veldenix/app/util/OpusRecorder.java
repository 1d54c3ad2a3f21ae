/*
 * Declares an empty class with no fields or methods.
 */
package com.veldenix.app.util;

public class OpusRecorder {
}
