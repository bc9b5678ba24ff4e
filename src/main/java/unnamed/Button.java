/*
 * Draws a soft-key style button with a rounded backing, an optional framed key glyph and a one- or
 * two-line label, anchored toward the left or right screen edge. All layout values come from the
 * Settings singleton, so its size class and fonts must be ready before paint runs. The wrapped
 * label lines and both icon images are computed lazily during paint and cached. setBounds and
 * setLabel clear those caches so they are rebuilt for the new geometry or text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Button extends Widget {

  private boolean rightSide;
  private String label;
  private char keyChar;
  private String line1;
  private String line2;
  private Image normalIcon = null;
  private Image activeIcon = null;

  public Button(short x, short y, short width, short height, String label, char keyChar, boolean rightSide)
  {
    this.rightSide = rightSide;
    this.keyChar = keyChar;
    setLabel(label);
    setFocused(false);
    setBounds(x, y, width, height);
  }

  
  public final void setBounds(short x, short y, short width, short height)
  {
	line1 = line2 = null;

	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;

	normalIcon = null;
	activeIcon = null;
  }
  
  public final void paint(Graphics g)
  {
    Settings settings = Settings.getInstance();
    final byte pad = settings.getPadding();
    int radius = settings.getCornerRadius();
    int innerRadius = radius / 2;
    // The inner corner radius is half the outer one, except with padding 3, where it is the radius
    // less a quarter; e.g. 12 gives 9 instead of 6.
    if(pad == 3) innerRadius = radius - radius / 4;
    
    
    // The outer shape reaches radius pixels beyond the bounds: to the left for right-side buttons
    // and to the right otherwise. The inner shape shows the highlight colour only when focused.
    if (rightSide) {
      g.setColor(0x20505);
      g.fillRoundRect(x - radius, y, width + radius, height, radius, radius);
      g.setColor((focused ? 0xB6690 : 0x20505));
      g.fillRoundRect(x - innerRadius, y + pad, width + innerRadius - pad, height - 2 * pad, innerRadius, innerRadius);
    } else {
      g.setColor(0x20505);
      g.fillRoundRect(x, y, width + radius, height, radius, radius);
      g.setColor((focused ? 0xB6690 : 0x20505));
      g.fillRoundRect(x + pad, y + pad, width + innerRadius - pad, height - 2 * pad, innerRadius, innerRadius);
    }

    //keycode icon
    int icoX = 0;
    int icoW = 0;
    // A space key char means no glyph: icoW stays 0 and the text is placed from the inner padding
    // edge.
    if (this.keyChar == ' ')
    {
        if (rightSide)
          icoX = x + pad;
        else
          icoX = x + width - pad;
    }
    else
    {
      // Icon width is one glyph of the strip plus the inset on both sides. It is placed 5 px from
      // the button edge (1 px on XS) and centred vertically as if square.
      icoW = Settings.numbersImage.getWidth() / Settings.keyChars.length;
      icoW += 2 * settings.getInset();
      
      if (rightSide)
        {
          icoX = x + 5;
          if(settings.getSizeClass() == Settings.SIZECLASS_XS) {
        	  icoX -= 4;
          }
        }
      else
        {
          icoX = x + width - 5 - icoW;
          if(settings.getSizeClass() == Settings.SIZECLASS_XS) {
        	  icoX += 4;
          }
        }
      
      final short icoY = (short)(y + ((height - icoW) / 2));
      
      Image ico = null;
      if (focused)
        {
          // Each focus state keeps its own framed glyph, built on first use and dropped by
          // setBounds.
          if (this.activeIcon == null)
            this.activeIcon = FrameImages.createFramedChar(Settings.numbersImage, Settings.keyChars, this.keyChar, settings.getInset(), 0x20505, 0xB6690, settings.getCornerRadius());
          ico = this.activeIcon;
        }
      else
        {
          if (normalIcon == null)
            normalIcon = FrameImages.createFramedChar(Settings.numbersImage, Settings.keyChars, this.keyChar, settings.getInset(), 0x20505, 0x20505, settings.getCornerRadius());
          ico = normalIcon;
        }
      
      g.drawImage(ico, icoX, icoY, Graphics.TOP | Graphics.LEFT);
    }

    
    int textX;
    int textA;
    int maxWidth;
    // Right-side text is left-aligned after the icon; left-side text is right-aligned 5 px before
    // it. maxWidth is the room between the icon and the button edge.
    if (rightSide)
      {
        textX = (icoX + icoW + 5);
        if(settings.getSizeClass() == Settings.SIZECLASS_XS) {
      	  textX -= 4;
        }
        maxWidth = this.x + this.width - textX - 5;
        textA = Graphics.TOP | Graphics.LEFT;
      }
    else
      {
        textX = (icoX - 5);
        if(settings.getSizeClass() == Settings.SIZECLASS_XS) {
      	  textX += 4;
        }
        maxWidth = textX - (x + 5);
        textA = Graphics.TOP | Graphics.RIGHT;
      }

    // The title font comes from the Settings cache, so the height passed here only matters if this
    // is its first request.
    Font labelFont = settings.getTitleFont((short)(height - 2 * pad));
    g.setColor(0xFFFFFF);
    g.setFont(labelFont);
    int labelHeight = labelFont.getHeight();

    // The label is wrapped once, 3 px narrower than the room. The first '|' in the result splits
    // it into two lines, and any later bars stay in line2.
    if (this.line1 == null)
      {
        String wrappedText = TextFormatter.formatText(this.label, (short)(maxWidth - 3), labelFont);
    	int separatorLocation = wrappedText.indexOf('|');
    	boolean foundSeparator = separatorLocation >= 0;
    	if(foundSeparator) {
        	line1 = wrappedText.substring(0, separatorLocation);
    		if(separatorLocation < wrappedText.length()) {
    			line2 = wrappedText.substring(separatorLocation + 1);
        	} 
    	} else {
        	line1 = wrappedText;
    	}
      }

    // Y - alignment
    int h = this.height - 2 * pad;
    int l1Y;
    // One line is centred on the inner height with a baseline correction; two lines start at one
    // third, with line2 one font height lower. PLUS uses a larger descent correction, and XS and
    // the standard 176x204 screen shift up 3 px.
    if (this.line2 == null) {
        if(settings.getSizeClass() == Settings.SIZECLASS_PLUS) {
	        l1Y = (y + pad) + (h / 2) - (labelHeight / 2 + (labelHeight - labelFont.getBaselinePosition()));
        } else {
	        l1Y = (y + pad) + (h / 2) - (labelHeight / 2 + (labelHeight - labelFont.getBaselinePosition()) / 2);
        }
    } else {
        l1Y = (y + pad) + (h / 3) - (labelHeight / 2 + (labelHeight - labelFont.getBaselinePosition()) / 2);

        if(settings.getSizeClass() == Settings.SIZECLASS_XS) {
    		l1Y -= 3;
        } else if(settings.getSizeClass() == Settings.SIZECLASS_PLUS) {
	        l1Y = (y + pad) + (h / 3) - (labelHeight / 2 + ((labelHeight - labelFont.getBaselinePosition()) << 1));
        } else if(Settings.isStandardScreen()) {
    		l1Y -= 3;
        }
        
        g.drawString(this.line2, textX, l1Y + labelHeight, textA);
    }
    
    g.drawString(this.line1, textX, l1Y, textA);
  }

  public final void setLabel(String label)
  {
	this.label = label;
    line1 = line2 = null;
  }

  
  public final boolean isRightSide()
  {
    return rightSide;
  }
}
