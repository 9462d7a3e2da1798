/*
 * Contract for views that hold nullable BootstrapText, set either directly or from markdown text.
 */
package com.cylevel.enhance.font;

import android.support.annotation.Nullable;

import com.cylevel.enhance.utils.BootstrapText;

public interface BootstrapTextView {
  @Nullable BootstrapText getBootstrapText();
  void setBootstrapText(@Nullable BootstrapText bootstrapText);

  void setMarkdownText(@Nullable String text);
}
