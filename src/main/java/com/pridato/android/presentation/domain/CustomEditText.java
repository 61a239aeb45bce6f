/*
 * An EditText that also carries a TextBoxMetadata and a previously held text string; both stay
 * null until their setters are called, because the constructor sets neither.
 */
package com.pridato.android.presentation.domain;

import android.content.Context;
import android.widget.EditText;

public class CustomEditText extends EditText {
  TextBoxMetadata metadata;
  String previousText;

  public CustomEditText(Context context) {
    super(context);
  }

  public void setMetadata(TextBoxMetadata metadata) {
    this.metadata = metadata;
  }

  public TextBoxMetadata getMetadata() {
    return metadata;
  }

  public String getPreviousText() {
    return previousText;
  }

  public void setPreviousText(String previousText) {
    this.previousText = previousText;
  }
}
