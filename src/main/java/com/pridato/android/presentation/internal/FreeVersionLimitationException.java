/*
 * Unchecked exception type with no fields, message or behaviour of its own.
 */
package com.pridato.android.presentation.internal;

public class FreeVersionLimitationException extends RuntimeException {
}
