/*
 * Icon font contract: a font path, plus lookups by attribute index or key.
 */
package com.cylevel.enhance.font;

public interface IconSet {
  CharSequence fontPath();
  CharSequence iconCodeForAttrIndex(int index);
  CharSequence unicodeForKey(CharSequence key);
}
