/*
 * Mutable holder for a text buffer and its label, pattern, maxLength, top, kind and size; new items
 * get an empty buffer, kind -1 and maxLength 0.
 */
package unnamed;

final class TextItem {
  String label;
  String pattern;

  public TextItem()
  {
    this(0);
  }

  private TextItem(String value)
  {
    this.value = new StringBuffer(value);
    masked = false;
    kind = -1;
  }

  private TextItem(int depth)
  {
    this("");
    setMaxLength(0);
  }

  final void setMaxLength(int maxLength)
  {
    if (maxLength < 1)
      return;
    this.maxLength = maxLength;
  }

  StringBuffer value;
  int maxLength;
  int top;
  byte kind;
  boolean masked;
  int width;
  short height;
}
