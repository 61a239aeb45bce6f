package com.pridato.android.presentation.internal.functions;

/**
 * Declares no methods.
 */
public interface Block {

}
