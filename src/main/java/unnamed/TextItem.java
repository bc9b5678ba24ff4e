/*
 * Mutable holder for a text buffer and its name, value, depth, position, kind and size; new items
 * get an empty buffer, kind -1 and depth 0.
 */
package unnamed;

final class TextItem {
  String name;
  String value;

  public TextItem()
  {
    this(0);
  }

  private TextItem(String value)
  {
    this.buffer = new StringBuffer(value);
    done = false;
    kind = -1;
  }

  private TextItem(int depth)
  {
    this("");
    setDepth(0);
  }

  final void setDepth(int depth)
  {
    if (depth < 1)
      return;
    this.depth = depth;
  }

  StringBuffer buffer;
  int depth;
  int position;
  byte kind;
  boolean done;
  short width;
  short height;
}
