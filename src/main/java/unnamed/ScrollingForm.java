/*
 * Displays a scrollable block of text in which brace-delimited tokens become numeric entry fields
 * drawn as glyph boxes, and routes key, tap and drag input to those fields. setText splits the
 * text on '|', wraps plain runs into lines and turns each {...} token into a TextItem via
 * parseItem, keeping the raw token in lines so that lines and items stay in step. layoutContent
 * then measures the content height, and paint walks lines in order, records each field's on-screen
 * top and height for later hit-testing, and advances an item index at every token line. Digits go
 * into the selected item, and moveToNextField, focusPrevious and focusNext move the selection and
 * scroll, handing focus to a listener or the parent when the fields run out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wit.mobileatm.core.TMB;

public final class ScrollingForm extends Widget {
    /**
     * lines holds wrapped text rows and raw field tokens in display order; items holds one
     * TextItem per token in the same order, so the n-th token line in lines pairs with element n
     * of items.
     */
    private Vector lines, items; // String, TextItem
    /**
     * Cache of framed glyph images shared by all instances: slots 0 to 9 hold digits, 10 holds
     * '#', 11 holds '*' and 12 the blank box; each constructor call replaces the array and so
     * empties the cache.
     */
    private static Image[] glyphs;
    private String formText;
    /**
     * contentHeight is the laid-out height in pixels set by layoutContent; scrollOffset is how far
     * the content is shifted up, raised to at least zero by paint and capped at contentHeight -
     * height + scrollStep by the scrolling code.
     */
    private short contentHeight, scrollOffset;
    /**
     * selected is an index into items, not into lines; fontHeight is the per-call scroll step used
     * by focusPrevious and focusNext.
     */
    private byte fontHeight, selected;
    private Font font;
    /**
     * Inner padding derived from the corner radius in setBounds; the side values also set the wrap
     * width in setText.
     */
    private short[] margins; // top, right, bottom, left
    /**
     * Widget that is given focus when the last field fills and no later field can be selected,
     * provided it is focusable.
     */
    private Widget listener = null;
    /**
     * Set by layoutContent when the widest label-plus-field does not fit the inner width; paint
     * then drops each labelled field onto its own row below the label.
     */
    private boolean overflow;
    /**
     * Pointer gesture state: touchStart marks the first event of a gesture, pressY and lastY hold
     * its start and previous y, and handleKeyRelease resets all of it for the next press.
     */
    private boolean touchStart = true;
    private short pressY = 0, lastY = 0;
    /**
     * dragEnabled is cleared for a gesture that began outside the widget; dragging becomes true
     * once movement passes the tap threshold.
     */
    private boolean dragEnabled = true, dragging = false;

    public ScrollingForm(short x, short y, short width, short height) {
        super();
        // The font must be set before setBounds runs, because setBounds reads its height.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        this.setBounds(x, y, width, height);
        this.overflow = false;
        this.selected = 0;
        this.lines = this.items = null;
        ScrollingForm.glyphs = new Image[13];
    }

    public final void setBounds(short x, short y, short width, short height) {
        super.setBounds(x, y, width, height);
        // Any earlier scroll position is discarded whenever the bounds change.
        this.fontHeight = (byte) this.font.getHeight();
        this.scrollOffset = 0;

        final Settings settings = Settings.getInstance();
        // With a corner radius of 8 the top and bottom margins are 2 and the sides 4 pixels.
        // setText reads the side margins for its wrap width, so bounds must be set before text, as
        // the constructor does; changing bounds later does not rewrap lines already built.
        this.margins = new short[] {
                (short) (settings.getCornerRadius() / 4),
                (short) (settings.getCornerRadius() / 2),
                (short) (settings.getCornerRadius() / 4),
                (short) (settings.getCornerRadius() / 2)
        };
    }

    public final void paint(Graphics g) {
        final Settings settings = Settings.getInstance();
        // Nothing is drawn until setText has produced lines; items is always built alongside
        // lines, so it is non-null past this point.
        if (this.lines == null) {
            return;
        }

        // Negative offsets, which focusPrevious can produce, are lifted back to zero before
        // drawing.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        final int origColor = g.getColor();
        final short contentX = super.x, contentW = super.width;
        int contentY = this.y;
        short contentH = this.height;

        // Content shorter than the widget is centred vertically and the background box shrinks to
        // fit it: with height 100 and contentHeight 60 the box starts 20 pixels lower and is 60
        // high.
        if (this.contentHeight < contentH) {
            contentY += (contentH - this.contentHeight) / 2;
            contentH = this.contentHeight;
        }

        // The caller's clip is saved so it can be restored after drawing inside the margins.
        final int origClipX = g.getClipX();
        final int origClipY = g.getClipY();
        final int origClipW = g.getClipWidth();
        final int origClipH = g.getClipHeight();

        // Draw background
        final byte radius = Settings.getInstance().getCornerRadius();
        final short ringSize = Settings.getInstance().getBorderWidth();
        // When focused, a ring ringSize pixels larger on every side is filled first, so the
        // background painted next leaves only its edge showing.
        if (super.focused) {
            g.setColor(0xB6690);
            g.fillRoundRect(contentX - ringSize, contentY - ringSize, contentW
                    + (ringSize << 1), contentH + (ringSize << 1), radius,
                    radius);

        }
        g.setColor(0x20505);
        g.fillRoundRect(contentX, contentY, contentW, contentH, radius, radius);

        // Set clip area
        g.setClip(contentX + this.margins[3] - 3, contentY + this.margins[0],
                contentW - (this.margins[1] + this.margins[3]) + 6, contentH
                        - (this.margins[2] + this.margins[0]));

        // Paint contents
        final int count = this.lines.size();
        // The clip set just above covers the area inside the margins, widened by 3 pixels on each
        // side; the first row starts at the top margin.
        short itemY = (short) (contentY + this.margins[0]);
        int k;
        // j is the index into items of the next field token and advances once per token line.
        int j = 0;
        // Translating by -scrollOffset shifts everything drawn below up by the offset, so itemY
        // stays in content coordinates while drawing lands on screen; the matching translate at
        // the end undoes it.
        g.translate(0, -this.scrollOffset);

        // Width of the widest item label, used as horizontal offset for fields
        int tmpW;
        // widest stays Integer.MIN_VALUE when no item has a label, but it is read only for
        // labelled items, by which point it is at least that label's width.
        int widest = Integer.MIN_VALUE;
        for (k = 0; k < this.items.size(); k++) {
            TextItem item;
            if ((item = (TextItem) this.items.elementAt(k)) != null
                    && item.label != null
                    && (tmpW = this.font.stringWidth(item.label)) > widest) {
                widest = tmpW;
            }
        }

        // Draw items
        for (int i = 0; i < count; i++) {
            short fldY = 0;

            final String str = (String) this.lines.elementAt(i);
            // Plain text lines never contain '{', because setText cuts text at each '{', so any
            // line holding one is a field token.
            if (str.indexOf("{") == -1) {
                // Text
                g.setFont(this.font);
                g.setColor(0xFFFFFF);

                g.drawString(str, contentX + this.margins[3], itemY,
                        Graphics.TOP | Graphics.LEFT);
                // fldY marks the bottom of this row; the next row starts 5 pixels below it,
                // matching the padding layoutContent adds per line.
                fldY = (short) (itemY + this.font.getHeight());
            } else {
                // Input
                final TextItem item = (TextItem) this.items.elementAt(j);
                final int length = item.maxLength;
                final short glyphSpacing = settings.getMargin();
                // Each glyph is one cell of Settings.numbersImage, whose width is divided evenly
                // among Settings.keyChars.
                final short glyphW = (short) (Settings.numbersImage.getWidth() / Settings.keyChars.length), glyphH = (short) Settings.numbersImage
                        .getHeight();

                int fieldX;
                // textWidth spans the first length - 1 boxes with their spacing; one more glyphW
                // gives the full field width used to centre unlabelled fields.
                final short textWidth = (short) ((glyphW + glyphSpacing)
                        * (length - 1));

                g.setFont(this.font);

                // labelY is taken before any overflow shift, so the upper focus line stays above
                // the label.
                final int labelY = itemY - 2;
                if (TextUtil.hasText(item.label)) {
                    g.setColor(0xFFFFFF);

                    int labelX;
                    labelX = contentX + this.margins[3];
                    g.drawString(item.label, labelX, itemY, Graphics.TOP
                            | Graphics.LEFT);
                    // Every labelled field starts one spacing past the widest label, so the fields
                    // line up in a column.
                    fieldX = labelX + widest + glyphSpacing;

                    // If overflowing, reset coords to immediately below the
                    // label, on the left-side.
                    if (this.overflow) {
                        itemY += this.font.getHeight();
                        fieldX = contentX + this.margins[3];
                    }
                } else {
                    // Unlabelled fields are centred: with contentW 200, glyphW 10, spacing 2 and
                    // length 4, textWidth is 36 and fieldX is contentX + 77, never less than the
                    // left margin.
                    fieldX = contentX
                            + Math.max((contentW - textWidth - glyphW) / 2,
                                    this.margins[3]);
                }

                if (TextUtil.hasText(item.pattern)) {
                    // Text field pattern: "-n]" stands for n glyph boxes,
                    // anything else is literal text
                    final String pattern = item.pattern;
                    final int patternLen = pattern.length();
                    int startpos = 0;
                    int pos;
                    int boxIndex = 0, enteredIndex = 0;
                    // boxIndex counts boxes across all runs of the pattern, while enteredIndex
                    // walks the entered text.
                    String entered = item.value.toString();
                    final int enteredLength = entered.length();
                    do {
                        final char currChar = pattern.charAt(startpos);
                        if (currChar == '-') {
                            pos = pattern.indexOf(']', startpos);
                            final int numBoxes = Integer.parseInt(pattern
                                    .substring(startpos + 1, pos));

                            // Pattern: -n] => n boxes, filled right-aligned
                            for (int l = 0; l < numBoxes; l++) {
                                char currentGlyph = ' ';
                                // Entered text is right-aligned across all boxes: a box is filled
                                // only once the boxes left, counted from this one, number no more
                                // than the entered length. With maxLength 4 and "12" entered,
                                // boxes 0 and 1 stay blank and boxes 2 and 3 show 1 and 2.
                                if ((item.maxLength - boxIndex) <= enteredLength) {
                                    currentGlyph = entered.charAt(enteredIndex++);
                                }
                                boxIndex++;

                                final Image tmpImg = ScrollingForm
                                        .glyphFor(currentGlyph);

                                int yOffset = 0;
                                // On standard screens a glyph shorter than the font is lowered so
                                // its bottom lands 2 pixels above the bottom of the text row.
                                if (tmpImg.getHeight() < this.font.getHeight()
                                        && Settings.isStandardScreen()) {
                                    yOffset = this.font.getHeight()
                                            - tmpImg.getHeight() - 2;
                                }
                                g.drawImage(tmpImg, fieldX, itemY + yOffset,
                                        Graphics.TOP | Graphics.LEFT);
                                fieldX += glyphW + glyphSpacing;
                            }
                            // Steps past ']' so the next token starts right after it. For
                            // "-2]/-2]" the passes start at 0, 3 and 4, and the loop ends at 7.
                            pos++;
                        } else {
                            // A literal run lasts up to the next box token or the end of the
                            // pattern.
                            pos = pattern.indexOf('-', startpos);
                            if (pos == -1) {
                                pos = pattern.length();
                            }

                            // Pattern: use text
                            String s = pattern.substring(startpos, pos);
                            // On low-resolution screens a lone space token becomes a gap instead
                            // of drawn text.
                            if (s.equals(" ")
                                    && Settings.getInstance()
                                            .isLowRes()) {
                                if (glyphSpacing == 0) {
                                    fieldX += 2;
                                } else {
                                    fieldX += glyphSpacing;
                                }
                            } else {
                                // Draw literal text
                                g.setFont(this.font);
                                g.setColor(0xFFFFFF);

                                g.drawString(s, fieldX, itemY,
                                        Graphics.TOP | Graphics.LEFT);
                                fieldX += g.getFont().stringWidth(s);

                                // With zero spacing a 2 pixel gap still separates literal text
                                // from the boxes after it.
                                if (glyphSpacing == 0) {
                                    fieldX += 2;
                                }
                            }
                        }
                        startpos = pos;
                    } while (pos < patternLen);
                } else {
                    // Text field without any patterns
                    for (int k1 = 0; k1 < length; k1++) {
                        char currentGlyph = ' ';
                        // Without a pattern, entered characters fill boxes from the left; masked
                        // fields show '*' for each entered character and blanks after.
                        if (item.value.toString().length() > k1 && !item.masked) {
                            currentGlyph = item.value.toString().charAt(k1);
                        } else if (item.value.toString().length() > k1
                                && item.masked) {
                            currentGlyph = '*';
                        }

                        final Image tmpImg = ScrollingForm
                                .glyphFor(currentGlyph);

                        int yOffset = 0;
                        if (tmpImg.getHeight() < this.font.getHeight()
                                && Settings.isStandardScreen()) {
                            yOffset = this.font.getHeight()
                                    - tmpImg.getHeight() - 2;
                        }
                        g.drawImage(tmpImg, fieldX, itemY + yOffset,
                                Graphics.TOP | Graphics.LEFT);
                        fieldX += glyphW + glyphSpacing;
                    }
                }

                // Set the dimensions of this input field
                item.top = (short) (itemY - this.scrollOffset);
                item.height = glyphH;
                // The row is as tall as the larger of the font and the glyph image, the same row
                // height layoutContent uses.
                fldY = (short) (itemY + Math.max(this.font.getHeight(), glyphH));

                // Draw field focus lines OVER the widget contents
                if (j == this.selected) {
                    if (super.focused) {
                        g.setColor(0xB6690);
                        g.drawLine(contentX + this.margins[3], labelY, contentX
                                + contentW - this.margins[1], labelY);
                        g.drawLine(contentX + this.margins[3], fldY + 1,
                                contentX + contentW - this.margins[1], fldY + 1);
                    }
                }

                j++;
            }

            itemY = (short) (fldY + 5);
        }

        // Restore original graphics settings
        g.translate(0, this.scrollOffset);
        g.setColor(origColor);
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * Maps digits, '#', '*' and space to a slot in the static cache and builds the framed image on
     * first use; any other character gives null.
     */
    private static Image glyphFor(final char c) {
        int index = -1;
        if (Character.isDigit(c)) {
            index = Character.digit(c, 10);
        } else if (c == ' ') {
            index = 12;
        } else if (c == '*') {
            index = 11;
        } else if (c == '#') {
            index = 10;
        }

        if (index == -1) {
            return null;
        }

        Image img = null;
        if (ScrollingForm.glyphs[index] != null) {
            img = ScrollingForm.glyphs[index];
        } else {
            // Each slot is built once from the shared numbers strip and reused by every later
            // paint until a new form is constructed.
            img = FrameImages.createFramedChar(Settings.numbersImage,
                    Settings.keyChars, c, 0, 0, 0xFFFFFF, 0);
            ScrollingForm.glyphs[index] = img;
        }
        return img;
    }

    /**
     * Set the text to display in this widget.
     * 
     * @param text
     *            text to display
     * @param noInput
     *            not used
     */
    public final void setText(final String text, final boolean noInput) {
        // Every call discards earlier lines, items, selection and scroll, so text without content
        // leaves the widget drawing nothing.
        this.formText = text;
        this.contentHeight = this.scrollOffset = this.selected = 0;
        this.lines = this.items = null;
        if (TextUtil.hasText(this.formText)) {
            final int wrapWidth = (super.width - this.margins[3] - this.margins[1]);
            this.lines = new Vector();
            this.items = new Vector();
            final StringBuffer textBuf = new StringBuffer();
            String line;
            // Each '|'-separated paragraph starts new lines. Within one, text before a '{' is
            // wrapped, the token from '{' to the next '}' is stored whole both as a line and as a
            // parsed item, and the loop repeats on what remains.
            String[] paragraphs = TextUtil.split(this.formText, '|');
            for (int i = 0; i < paragraphs.length; i++) {
                line = paragraphs[i];
                textBuf.setLength(0);
                textBuf.append(line);
                boolean hasOpenTag = true;
                while (hasOpenTag) {
                    String tmp = textBuf.toString();
                    int openTag = tmp.indexOf("{");
                    if (openTag == -1) {
                        final Vector tokens = TextUtil.wrapText(textBuf
                                .toString(), wrapWidth, this.font);
                        for (int j = 0; j < tokens.size(); j++) {
                            this.lines.addElement(tokens.elementAt(j));
                        }
                        hasOpenTag = false;
                    } else {
                        int closeTag = tmp.indexOf("}", openTag);

                        // Leading text is wrapped and removed from the buffer, so the token now
                        // starts at 0 and closeTag shifts left by the removed length: for "Enter
                        // {___}" openTag 6 and closeTag 10 become 0 and 4.
                        if (openTag != 0) {
                            tmp = tmp.substring(0, openTag);
                            final Vector tokens = TextUtil.wrapText(tmp,
                                    wrapWidth, this.font);
                            for (int j = 0; j < tokens.size(); j++) {
                                this.lines.addElement(tokens.elementAt(j));
                            }
                            textBuf.delete(0, openTag);
                            openTag = 0;
                            closeTag -= tmp.length();
                        }
                        // The token keeps its braces here; parseItem strips them.
                        final String item = textBuf.toString().substring(
                                openTag, closeTag + 1);
                        this.lines.addElement(item);

                        this.items.addElement(ScrollingForm.parseItem(item));

                        textBuf.delete(openTag, closeTag + 1);
                    }
                    // An empty remainder ends the paragraph without wrapping an empty string.
                    if (textBuf.length() == 0) {
                        hasOpenTag = false;
                    }
                }
            }
            // Text that yields no lines is rejected; otherwise layoutContent sizes the new
            // content, and item positions are filled in by the next paint.
            if (this.lines.size() == 0) {
                throw new IllegalStateException("Contents cannot be empty");
            }
            this.layoutContent();
        }
    }

    /**
     * @return vector of entered texts from fields, which could be filled or
     *         blank
     */
    public final Vector getItemTexts() {
        // Values come back in items order, with empty strings for untouched fields, and an empty
        // vector when no text has been set.
        Vector texts = new Vector(3);
        if (this.items != null) {
            final int length = this.items.size();
            for (int i = 0; i < length; i++) {
                final TextItem item = (TextItem) this.items.elementAt(i);
                texts.addElement(item.value.toString());
            }
        }
        return texts;
    }

    /**
     * @return the selected text field's text; the empty string "" if no text
     *         has been entered.
     */
    public final String getSelectedText() {
        // Reads items directly, so setText must have produced items first.
        return ((TextItem) this.items.elementAt(this.selected)).value
                .toString();
    }

    public final void setListener(final Widget listener) {
        this.listener = listener;
    }

    public final void setFieldText(final int index, String data) {
        if (this.items != null && index < this.items.size()) {
            final TextItem item = (TextItem) this.items.elementAt(index);
            if (item.kind != 3) {
                // Data longer than maxLength is truncated to maxLength characters. Data is
                // appended to any existing value, except for kind 3 items, which are replaced.
                final int length = data.length();
                if (length <= item.maxLength) {
                    item.value.append(data);
                } else {
                    data = data.substring(0, item.maxLength);
                    item.value.append(data);
                }
            } else {
                item.value.setLength(0);
                item.value.append(data);
            }
            // Writing a field also selects it; an index past the end, or no items, leaves
            // everything unchanged.
            this.selected = (byte) index;
        }
    }

    public final boolean keyPressed(int key) {
        boolean handled = false;
        final int count = (this.items == null ? 0 : this.items.size());
        // Only a form with fields reacts to keys; the selected item receives them.
        if (count > 0 && this.selected >= 0) {
            final TextItem item = (TextItem) this.items.elementAt(this.selected);
            // Clear and the right soft key both delete the last character of an editable field;
            // display-only items (kind 3) do not take them.
            if ((key == AtmCanvas.clearKey || key == AtmCanvas.rightSoftKey)
                    && item.kind != 3) {
                byte dataLength = (byte) item.value.length();
                if (dataLength > 0) {
                    item.value.setLength(--dataLength);
                }

                // Clear selection and refocus this widget
                handled = true;
                TMB.getInstance().getMainScreen().clearSelection();
                this.setFocused(true);
            } else if (key == AtmCanvas.selectKey) {
                // Select is consumed for editable fields and passed on for display-only ones.
                handled = item.kind != 3;
            } else if (item.kind != 3) {
                switch (key) {
                // In MIDP the KEY_NUM codes equal the character codes of '0' to '9', so casting
                // key to char below appends the digit.
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    byte dataLength = 0;
                    // A one-box field is overwritten by each digit instead of filling up.
                    if (item.maxLength == 1) {
                        item.value.setLength(0);
                    } else {
                        dataLength = (byte) item.value.length();
                    }
                    if (item.maxLength > dataLength) {
                        item.value.append((char) key);
                        dataLength++;
                        // Filling the last box moves on at once: to the next field, else to the
                        // listener if focusable, else to the parent's next widget.
                        if (dataLength == item.maxLength) {
                            if (!this.moveToNextField()) {
                                // Hand focus to the listener widget if it
                                // can take it.
                                if (this.listener != null
                                        && this.listener.isFocusable()) {
                                    this.setFocused(false);
                                    this.listener.setFocused(true);
                                } else {
                                    // Let the parent locate the next widget.
                                    super.focusNext();
                                }
                            }
                        } else {
                            // Room is left, so the growing field is kept in view.
                            this.scrollToSelected();
                        }
                    } else {
                        // A field that is already full passes the key on by selecting the next
                        // field and calling this method again; the recursion stops once
                        // moveToNextField finds no further field.
                        if (this.moveToNextField()) {
                            this.keyPressed(key);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Selects the first field whose span from the last paint contains apparentY, skipping empty
     * display-only items; only the vertical position is compared.
     */
    public final boolean handleAction(final short apparentY) {
        boolean handled = false;
        final short count = (this.items == null ? 0 : (short) this.items.size());
        for (byte index = 0; index < count; index++) {
            final TextItem item = (TextItem) this.items.elementAt(index);
            if (apparentY >= item.top
                    && apparentY <= (item.top + item.height)) {
                if (item.kind == 3
                        && (item.value == null || item.value.length() <= 0)) {
                    continue;
                }
                this.selected = index;
                handled = true;
                break;
            }
        }
        return handled;
    }

    private void scrollToSelected() {
        if (this.selected >= 0 && this.selected < this.items.size()) {
            final TextItem item = (TextItem) this.items.elementAt(this.selected);

            final short min = (short) (super.y + this.margins[0]
                    - this.scrollOffset);
            final short max = (short) (super.y - this.scrollOffset
                    + super.height
                    - this.margins[2]);
            final short top = (short) (item.top - this.scrollOffset);
            final short bottom = (short) (top + item.height);
            // Both sides of each comparison carry the same -scrollOffset, so this checks item.top
            // against the band from y plus the top margin to y plus height minus the bottom
            // margin.
            if (top > max || bottom < min || top < min || bottom > max) {
                // The item lies wholly or partly outside the visible region, so the offset is
                // recomputed to centre it, then capped at contentHeight - height + scrollStep so
                // that scrolling never runs far past the end of the content.
                this.scrollOffset = (short) (item.top + this.scrollOffset - super.y
                        - (super.height - item.height) / 2);
                // Example of the recentring above: y 20, height 100, item.top 150, item height 20
                // and offset 0 give 150 - 20 - 40 = 90; with contentHeight 160 and scrollStep 4
                // the cap gives min(90, 64) = 64.
                final byte scrollStep = Settings.getInstance().getScrollStep();
                this.scrollOffset = (short) Math.min(this.scrollOffset,
                        this.contentHeight - super.height + scrollStep);
            }
        }
    }

    /**
     * Ends a pointer gesture. A tap returns false only when it lands on the field already
     * selected, and true otherwise, including taps on no field; a drag always returns true.
     * Gesture state is reset for the next press.
     */
    public final boolean handleKeyRelease(final short apparentY) {
        final boolean retval;
        if (!this.dragging) {
            final short count = (this.items == null ? 0 : (short) this.items
                    .size());
            boolean modified = true;
            for (byte index = 0; index < count; index++) {
                final TextItem item = (TextItem) this.items.elementAt(index);
                if (apparentY >= item.top
                        && apparentY <= (item.top + item.height)) {
                    if (item.kind == 3
                            && (item.value == null || item.value.length() <= 0)) {
                        continue;
                    }
                    modified = index != this.selected;
                    break;
                }
            }
            retval = modified;
        } else {
            retval = true;
        }
        this.touchStart = true;
        this.dragEnabled = true;
        this.dragging = false;
        return retval;
    }

    public final boolean handlePointer(final short x, final short y) {
        // A gesture that began outside the widget is ignored until release; marking it as dragging
        // makes handleKeyRelease return true.
        if (!this.dragEnabled) {
            this.dragging = true;
            return false;
        }

        // Content that fits inside the widget is never scrolled.
        if (this.contentHeight < super.height) {
            this.dragging = true;
            return false;
        }

        if (this.touchStart) {
            this.touchStart = false;
            if (!super.contains(x, y)) {
                this.dragEnabled = false;
                return false;
            }

            this.pressY = y;
            this.lastY = y;
        }

        if (!this.dragging) {
            // Movement under 5 pixels from the press point still counts as a tap and scrolls
            // nothing.
            if (Math.abs(y - this.pressY) < 5) {
                return true;
            }
            this.dragging = true;
        }

        // Moving the pointer up scrolls the content up: lastY 100 and y 90 raise the offset by 10.
        // Only the upper bound is applied here; paint lifts negative offsets to zero.
        this.scrollOffset -= (y - this.lastY);

        final byte scrollStep = Settings.getInstance().getScrollStep();
        this.scrollOffset = (short) Math.min(this.scrollOffset,
                this.contentHeight - super.height + scrollStep);

        this.lastY = y;
        return true;
    }

    public final boolean focusPrevious() {
        boolean moved = true;
        short d = (short) (super.y + this.scrollOffset);
        byte j = (byte) (this.selected - 1);
        // Walks back past empty display-only items; the first other item ends the search, and the
        // key hint is shown only when that item is editable.
        while (j >= 0) {
            final TextItem item = (TextItem) this.items.elementAt(j);
            if ((item.kind == 3)
                    && (item.value == null || item.value.length() == 0)) {
                j--;
                continue;
            }

            if (item.kind != 3) {
                // Moving within the form itself; show the key hint.
                final AtmCanvas mainScreen = TMB.getInstance().getMainScreen();
                mainScreen.showKeyHint(Settings.messages[136], "*");
            }
            break;
        }

        if (j >= 0) {
            this.selected = j;
            // With d positive the offset drops by y + scrollOffset, taking it to minus y, which
            // paint lifts back to zero.
            if (d > 0) {
                this.scrollOffset -= d;
            }
        } else if (this.scrollOffset > 0) {
            // With no earlier field the view scrolls up by at most one font height: offset 30 and
            // fontHeight 14 give 16.
            short step = this.scrollOffset;
            if (step > this.fontHeight) {
                step = this.fontHeight;
            }
            this.scrollOffset -= step;
        } else {
            // Let the parent locate the previous widget.
            moved = super.focusPrevious();
        }

        // Runs on every path, including when focus passed to the parent.
        this.scrollToSelected();
        return moved;
    }

    public final boolean focusNext() {
        boolean moved = true;
        if (!this.moveToNextField()) {
            // delta is how much content lies below the visible part, allowing scrollStep of slack;
            // the view scrolls down by at most one font height per call, and focus passes to the
            // parent only once nothing is left below.
            short delta = (short) (this.contentHeight
                    - (this.scrollOffset + super.height - Settings.getInstance()
                            .getScrollStep()));
            if (delta > 0) {
                if (delta > this.fontHeight) {
                    delta = this.fontHeight;
                }
                this.scrollOffset += delta;
            } else {
                // Let the parent locate the next widget.
                moved = super.focusNext();
            }
        }
        return moved;
    }

    /**
     * Token forms after the braces are removed: '#text' gives a display-only item (kind 3)
     * labelled text; '*' followed by n characters gives a masked field of length n; otherwise an
     * optional label up to the first space precedes a template in which each run of '-' or '_'
     * becomes boxes.
     */
    private static TextItem parseItem(String str) {
        final TextItem item = new TextItem();
        str = str.substring(1, str.length() - 1);
        if (str.indexOf('#') == 0) {
            // "#label": display-only item (kind 3)
            item.kind = 3;
            str = str.substring(1);
            item.label = str;
            return item;
        }

        if (str.indexOf('*') == 0) {
            item.setMaxLength(str.length() - 1);
            item.masked = true;
            return item;
        }

        // Extract the optional label, ended by a space
        final StringBuffer s2 = new StringBuffer(str);
        final char first = s2.charAt(0);
        if (first != '_' && first != '-') {
            final int labelEnd = str.indexOf(' ');
            item.label = str.substring(0, labelEnd);
            s2.delete(0, labelEnd + 1);
        }

        // Runs of '-' or '_' become glyph boxes, encoded as "-n]"; other
        // characters are kept as literal text
        int maxLength = 0;
        int count = 0;

        final StringBuffer p = new StringBuffer();
        // Example: "Date __/__" yields label "Date", pattern "-2]/-2]" and maxLength 4.
        do {
            char currentChar = s2.charAt(0);
            if (currentChar == '-' || currentChar == '_') {
                maxLength++;
                count++;
            } else {
                if (count > 0) {
                    p.append('-');
                    p.append(count);
                    p.append(']');
                }
                p.append(currentChar);
                count = 0;
            }
            s2.deleteCharAt(0);
        } while (s2.length() > 0);

        // Closes a run of boxes that reaches the end of the template.
        if (count > 0) {
            p.append('-');
            p.append(count);
            p.append(']');
        }

        item.setMaxLength(maxLength);

        item.pattern = p.toString();
        return item;
    }

    /**
     * Measures each item and the total content height; setText calls it after lines and items are
     * built.
     */
    private void layoutContent() {
        final short contentW = super.width, count = (short) this.items.size();
        final int glyphW = Settings.numbersImage.getWidth()
                / Settings.keyChars.length;
        int pos, length;

        if (count > 0) {
            // First, compute the width each item needs, with 2 pixel
            // spaces between glyph boxes.
            int maxReqWidth = 0;
            for (int i = 0; i < count; i++) {
                int requiredWidth = 0;
                final TextItem item = (TextItem) this.items.elementAt(i);
                // Only items without a stored width are measured.
                if (item.width <= 0) {
                    if (TextUtil.hasText(item.label)) {
                        requiredWidth += (this.font.stringWidth(item.label) + 2);
                    }

                    if (TextUtil.hasText(item.pattern)) {
                        final String pattern = item.pattern;
                        length = pattern.length();
                        pos = 0;
                        do {
                            final int ofs;
                            final char currChar = pattern.charAt(pos);
                            int startpos;
                            // n boxes need n glyph widths plus 2 pixels between neighbours: a run
                            // of 3 with glyphW 10 takes 34 pixels. startpos then moves past ']'
                            // for the next token.
                            if (currChar == '-') {
                                startpos = ofs = pattern.indexOf(']', pos);
                                final int numBoxes = Integer.parseInt(pattern
                                        .substring(pos + 1, ofs));
                                for (int j = 0; j < numBoxes - 1; j++) {
                                    requiredWidth += (glyphW + 2);
                                }
                                requiredWidth += (glyphW);
                                startpos++;
                            } else {
                                startpos = pattern.indexOf('-', pos);
                                if (startpos == -1) {
                                    startpos = pattern.length();
                                }
                                final String s = pattern.substring(pos,
                                        startpos);
                                requiredWidth += (this.font.stringWidth(s));
                                // Literal text gets 2 pixels of spacing unless it ends the
                                // pattern.
                                if (startpos < length) {
                                    requiredWidth += 2;
                                }
                            }
                            pos = startpos;
                        } while (pos < length);
                    } else {
                        final int boxCount = item.maxLength;
                        // An item without a pattern has maxLength boxes, like a "-n]" token.
                        for (int j = 0; j < boxCount - 1; j++) {
                            requiredWidth += (glyphW + 2);
                        }
                        requiredWidth += (glyphW);
                    }

                    // Store the result for plotting this field later
                    item.width = requiredWidth;
                    if (requiredWidth > maxReqWidth) {
                        maxReqWidth = requiredWidth;
                    }
                }
            }

            // If the widest item does not fit the inner width, the
            // "overflow" flag is set and labels get their own line.
            this.overflow = (maxReqWidth > (contentW - this.margins[3] - this.margins[1]));
        }

        // Calculate the total height of widget content.
        final short passiveItems = (short) (this.lines.size() - count);
        final short lineHeight = (short) this.font.getHeight();
        // The row height of an input is the larger of the font height and the glyph height, as
        // paint uses.
        final short rowHeight = (short) Math.max(lineHeight, Settings.numbersImage.getHeight());
        short totalHeight = (short) (this.margins[0] + lineHeight * passiveItems
                + rowHeight * count);

        // Add line padding
        totalHeight += (this.lines.size() - 1) * 5;

        // When overflowing, each label takes a line of its own.
        if (count > 0 && this.overflow) {
            length = this.items.size();
            for (pos = 0; pos < length; pos++) {
                final TextItem item = (TextItem) this.items.elementAt(pos);
                if (TextUtil.hasText(item.label)) {
                    totalHeight += (lineHeight + 1);
                }
            }
        }

        // Example: three lines of which one is a field, font 14, glyph image 18 and margins 2 give
        // 2 + 28 + 18 = 48, plus 10 padding is 58, and 58 + 2 + 2 gives contentHeight 62.
        this.contentHeight = (short) (totalHeight + this.margins[2] + 2);
    }

    /**
     * Advances the selection to the next field that is editable or holds a value, skipping empty
     * display-only items, shows the key hint for editable ones and returns whether it moved; on
     * false the selection is unchanged.
     */
    private boolean moveToNextField() {
        final int count = (this.items == null ? 0 : this.items.size());
        final byte scrollStep = Settings.getInstance().getScrollStep();
        short d = (short) (super.y + this.scrollOffset + super.height - scrollStep);
        byte j = (byte) (this.selected + 1);
        while (j < count) {
            final TextItem item = (TextItem) this.items.elementAt(j);
            if ((item.kind == 3)
                    && (item.value == null || item.value.length() == 0)) {
                j++;
                continue;
            } else if (item.kind != 3) {
                // Moving within the form itself; show the key hint.
                final AtmCanvas mainScreen = TMB.getInstance().getMainScreen();
                mainScreen.showKeyHint(Settings.messages[136], "*");
            }
            break;
        }
        final boolean moved;
        if (count > j) {
            this.selected = j;
            // The negated d is added only when positive, that is when y + scrollOffset + height -
            // scrollStep is below zero; scrollToSelected then recentres if the field is out of
            // view.
            if ((d = (short) -(d)) > 0) {
                this.scrollOffset += d;
            }
            moved = true;
        } else {
            // No further field; the caller moves focus on.
            moved = false;
        }
        this.scrollToSelected();
        return moved;
    }

    /**
     * Besides the base focus change, the main screen shows the key hint while an editable field is
     * selected and focused, and restores its soft keys on blur; a display-only selection leaves
     * the soft keys alone.
     */
    public final void setFocused(final boolean focused) {
        super.setFocused(focused);
        if (this.items != null && this.items.size() > 0) {
            final TextItem item = (TextItem) this.items.elementAt(this.selected);
            if ((item.kind != 3)) {
                if (focused) {
                    final AtmCanvas mainScreen = TMB.getInstance().getMainScreen();
                    mainScreen.showKeyHint(Settings.messages[136], "*");
                } else {
                    final AtmCanvas mainScreen = TMB.getInstance().getMainScreen();
                    mainScreen.restoreSoftKeys();
                }
            }
        }
    }
}
