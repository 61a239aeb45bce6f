package com.pridato.android.presentation.internal.functions;

/**
 * Type parameter order is output first, then input.
 */
public interface FunctionOne<O, I1> {

    O process(I1 argument1);
}
