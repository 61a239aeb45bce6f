/*
 * Callback that receives the CustomEditText whose text box is being deleted.
 */
package com.pridato.android.presentation.domain;

public interface DeleteTextBox {
	
	void onDeleteTextBox(CustomEditText customEditText);
	
}
