/*
 * Empty Activity subclass with no layout or behaviour of its own.
 */
package com.pridato.android.presentation.instructions;

import android.app.Activity;

public class InstructionsActivity extends Activity {
}
