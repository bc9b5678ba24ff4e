/*
 * Lazily created singleton that holds the app's screen-dependent layout metrics, fonts, base URL
 * and the message and menu tables. Constructing it reads the TMB-BaseURL application property and
 * measures the main canvas. That measurement picks a digit strip image and a size class, and most
 * getters then map the size class to a pixel value. load must run before layoutMessages, since it
 * fills the shared static messages array that layoutMessages rewraps in place. load also builds up
 * to six Product menu entries from the same key table.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import wit.mobileatm.core.TMB;

public final class Settings {
  
  private Image image           = null;
  private Font mainFont         = null;
  private Font titleFont        = null;
  private short screenWidth     = 0;
  private short screenHeight    = 0;
  /**
   * Defaults to SIZECLASS_M until initScreen replaces it from the shorter screen side.
   */
  private byte sizeClass        = SIZECLASS_M;
  private boolean lowRes;
  

  private static Settings instance  = null;
  
  /**
   * Strip of key glyphs in keyChars order; each glyph's width is the image width divided by
   * keyChars.length.
   */
  public static Image numbersImage                = null;
  public static final char[] keyChars        = new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '#', '*'};
  
  /**
   * Default path, kept unless loadBaseUrl finds a usable TMB-BaseURL property.
   */
  public static String baseUrl = "/tmb.example/matm-fe";
  
  /**
   * The numeric order of these constants does not follow screen size: initScreen ranks them XS, S,
   * M, PLUS, L from smallest to largest.
   */
  public static final byte SIZECLASS_XS = 5; 
  public static final byte SIZECLASS_S = 1; 
  public static final byte SIZECLASS_M = 2; 
  public static final byte SIZECLASS_L = 3; 
  public static final byte SIZECLASS_PLUS = 4; 
  

  /**
   * messages gets this many slots, and load fills keys 1 to 139, so slot 0 is always null.
   */
  private static final int MAX_MESSAGES     = 140;
  public static final short MSG_FIRST       = 1;
  public static final short MSG_WAIT        = 138;

  public static String waitMessage = "Aguarde por favor";

  private Product[] menuItems       = null;
  public static String[] messages   = null;
  
  
  private Settings()
  {
	loadBaseUrl();

	initScreen();
  }
  

  
  /**
   * Not synchronized; the first caller builds the instance, which runs loadBaseUrl and then
   * initScreen once.
   */
  public static Settings getInstance()
  {
    if (instance == null)
      instance = new Settings();
    
    return instance;
  }
  
  
  
  
  
  public static void loadBaseUrl()
  {
	String baseURL = TMB.getInstance().getAppProperty("TMB-BaseURL");
    
	if (baseURL != null)
	  {
	    baseURL = baseURL.trim();
    
	    // Only one branch runs: a scheme prefix is cut so the slash after it remains, a missing
	    // leading slash is added, and a run of leading slashes such as "///a" is collapsed to
	    // "/a".
	    if (baseURL.startsWith("http://"))
	    	baseURL = baseURL.substring("http:/".length()); //skip http:/
	    else if (baseURL.startsWith("https://"))
	    	baseURL = baseURL.substring("https:/".length()); //skip https:/
	    else if (baseURL.length() > 0 && baseURL.charAt(0) != '/')
	    	baseURL = "/" + baseURL;
	    else if (baseURL.length() > 1 && baseURL.charAt(1) == '/')
	      while ((baseURL = baseURL.substring(1)).length() > 1 && baseURL.charAt(1) == '/') {}
	    
	    //remove trailing slash
	    while (baseURL.endsWith("/"))
	      baseURL = baseURL.substring(0, baseURL.length() - 1);
	    
	    baseURL = baseURL.trim(); //trailing whitespaces
	    
	    // A result of just "/" or an empty string leaves the previous baseUrl in place.
	    if (baseURL.length() > 1)
	    	Settings.baseUrl = baseURL;
	  }
  }
  

  /**
   * Reads the canvas size, chooses the digit strip and the lowRes flag, then derives sizeClass
   * from the shorter side.
   */
  public final void initScreen()
  {
	Canvas main = TMB.getInstance().getMainScreen();

	this.screenWidth = (short)main.getWidth();
	this.screenHeight = (short)main.getHeight();

    try
    {
      numbersImage      = Image.createImage("/numbersHi.png");
      
      // Switches to the low-resolution strip when nine glyphs would fill at least 80% of the
      // width. For example, a 240 px screen gives a limit of 192, so 22 px glyphs (198) select
      // numbersLow.png.
      int singleCharW = numbersImage.getWidth() / keyChars.length;
      int maxWidth = this.screenWidth * 80 / 100;//80% of the screen's width
      if(singleCharW * 9 >= maxWidth) {
    	  lowRes = true;
    	  numbersImage      = Image.createImage("/numbersLow.png");
      } else {
    	  lowRes = false;      
      }
      
    }
    catch (IOException e)
    {
		// A load failure is only printed; lowRes keeps its previous value and the size class is
		// still computed below.
		e.printStackTrace();
	}

    // the size class follows the shorter screen side
    short minSide;
    if((screenHeight > screenWidth))
    	minSide = screenWidth;
    else
    	minSide = screenHeight;
    
    
        // Bands on the shorter side: up to 128 is XS, 129 to 154 is S, 155 to 176 is M, 177 to 209
        // is PLUS, and 210 and above is L. A 176x220 screen therefore gets M and 240x320 gets L.
        if(minSide <= 128) {
          sizeClass = SIZECLASS_XS;
        } else if(minSide < 155) {
          sizeClass = SIZECLASS_S;
        } else if(minSide < 177) {
          sizeClass = SIZECLASS_M;
        } else if(minSide < 210) {
          sizeClass = SIZECLASS_PLUS;
        } else {
          sizeClass = SIZECLASS_L;
        }

    // Clears any image previously set through setImage.
    image = null;
  }
  
  public final boolean isLowRes()
  {
    return lowRes;
  }
  
  public static String getPathSeparator()
  {
    return "/";
  }
  
  /**
   * Returns "/s/", "/m/" or "/l/"; XS shares the small folder and PLUS shares the medium one.
   */
  public final String getImageFolder()
  {
	    String imgSize = "";
	    switch(sizeClass) {
		case SIZECLASS_XS:
			imgSize = "s/";
			break;
		case SIZECLASS_S:
			imgSize = "s/";
			break;
		case SIZECLASS_M:
			imgSize = "m/";
			break;
		case SIZECLASS_L:
			imgSize = "l/";
			break;
		case SIZECLASS_PLUS:
			imgSize = "m/";
			break;
		}
		           
	    return getPathSeparator() + imgSize;
  }
  
  public final short getMargin()
  {
	return (sizeClass == SIZECLASS_XS) ? (short) 0 : (short) 2;
  }

  /**
   * Only L gets a 2 px border; every other class uses 1.
   */
  public final byte getBorderWidth()
  {
	byte res = 0;
    switch(sizeClass) {
	case SIZECLASS_XS:
		res = 1;
		break;
	case SIZECLASS_S:
        res = 1;
        break;
	case SIZECLASS_M:
        res = 1;
        break;
	case SIZECLASS_L:
        res = 2;
        break;
	case SIZECLASS_PLUS:
        res = 1;
        break;
	}
    return res;
  }

  public final byte getCornerRadius()
  {
	if(sizeClass == SIZECLASS_M || sizeClass == SIZECLASS_PLUS) {return 12;}
	if(sizeClass == SIZECLASS_S || sizeClass == SIZECLASS_XS)  {return 4;}
	return 20;
  }
  
  public final byte getSpacing()
  {
	return (sizeClass == SIZECLASS_S || sizeClass == SIZECLASS_XS) ? (byte) 8 : (byte)20;
  }
  
  /**
   * Medium screens get 1 only when isStandardScreen matches, otherwise 3. Button.paint treats a
   * padding of 3 as a cue to widen its inner corner radius.
   */
  public final byte getPadding()
  {
	byte res = 0;
    switch(sizeClass) {
	case SIZECLASS_XS:
		res = 1;
		break;
	case SIZECLASS_S:
        res = 1;
        break;
	case SIZECLASS_M:
        res = Settings.isStandardScreen() ? (byte)1 : (byte)3;
        break;
	case SIZECLASS_L:
        res = 5;
        break;
	case SIZECLASS_PLUS:
        res = 3;
        break;
	}
    return res;
  }
  
  public final byte getInset()
  {
	  switch(sizeClass) {
	  case SIZECLASS_S:
          return 1;
	  case SIZECLASS_M:
          return 2;
	  case SIZECLASS_L:
          return 2;
	  case SIZECLASS_PLUS:
          return 2;
	  case SIZECLASS_XS:
          return 1;
	  }
	  
	  return 0;
  }

  public final byte getGap()
  {
	  switch(sizeClass) {
	  case SIZECLASS_S:
          return 1;
	  case SIZECLASS_M:
          return 3;
	  case SIZECLASS_L:
          return 5;
	  case SIZECLASS_PLUS:
          return 3;
	  case SIZECLASS_XS:
          return 1;
	  }
	  
	  return 0;
  }
  
  /**
   * Adds 2 to the base size, so XS and S give 19, M and PLUS give 26, and L gives 41.
   */
  public final byte getButtonSize()
  {
	byte res = 0;
	switch(sizeClass) {
	case SIZECLASS_XS:
		res = 17;
		break;
	case SIZECLASS_S:
        res = 17;
        break;
	case SIZECLASS_M:
        res = 24;
        break;
	case SIZECLASS_L:
        res = 39;
        break;
	case SIZECLASS_PLUS:
        res = 24;
        break;
	}
	return (byte)(res + 2);
  }
  
  /**
   * Main font height plus border width, e.g. a 14 px font on an L screen gives 16.
   */
  public final byte getScrollStep()
  {
	Font font = getMainFont();

	return (byte)(font.getHeight() + getBorderWidth());

  }
  
  public final Image getImage()
  {
    return image;
  }
  
  public final void setImage(Image img)
  {
    image = img;
  }
  

  public final Font getMainFont()
  {
    if (mainFont == null)
      mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    return mainFont;
  }
  

  /**
   * The font is chosen once and cached, so only the height passed on the first call counts. Later
   * calls from Button or layoutMessages get the same font whatever their argument.
   */
  public final Font getTitleFont(short height)
  {
    if (titleFont == null)
      {
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Falls back to the small font when the medium one is taller than half the height minus
        // padding; e.g. height 40 with padding 3 allows 17 px.
        if (titleFont.getHeight() > (height / 2) - getPadding())
          titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      }
        
    return titleFont;
  }
  
  /**
   * Rewraps entries of the shared messages array and waitMessage in place. load must have run
   * first, because messages is null before it and indexing it would throw.
   */
  public final void layoutMessages(short height)
  {
	Font titleFont = getTitleFont(height);
	// Refreshes screenWidth from the canvas so wrapping uses the current width rather than the one
	// measured in initScreen.
	this.screenWidth = (short)TMB.getInstance().getMainScreen().getWidth();

	if(messages[137] != null)
		messages[137] = TextFormatter.formatText(messages[137], (short)(this.screenWidth - 2 * getPadding()), titleFont);

	Font mainFont = getMainFont();
	//Waiting message
	waitMessage = TextFormatter.formatText(waitMessage, this.screenWidth, mainFont);
	
	// The width of entry 91 sets the wrap width for entries 135 and 136: half the screen plus half
	// of what remains after it. For example, width 240 and an entry width of 40 give 120 + 40 =
	// 160.
	if(messages[91] != null) {
		short noneWidth = (short)mainFont.stringWidth(messages[91]);
		
		short halfWidth = (short)(this.screenWidth / 2);
		short wrapWidth = (short)(halfWidth + ((halfWidth - noneWidth) / 2));
		
		if(messages[135] != null)
			messages[135] = TextFormatter.formatText(messages[135], wrapWidth, mainFont);
		if(messages[136] != null)
			messages[136] = TextFormatter.formatText(messages[136], wrapWidth, mainFont);
	}
  }  

  
  
  public final Product []getMenuItems()
  {
    return menuItems;
  }
  
  /**
   * Fills messages from keys "1" to "139" and builds menuItems from key blocks; absent keys leave
   * null entries rather than failing.
   */
  public final void load(Hashtable table)
  {
	 messages = new String[Settings.MAX_MESSAGES];
	    for (short i = Settings.MSG_FIRST; i < Settings.MAX_MESSAGES; i++)
	      messages[i] = (String)table.get(String.valueOf(i));

    menuItems = new Product[6];
    
    //load menu items, each one uses a block of 100 keys starting at 400
    Product mp = null;
    // Block i starts at 400 + 100 * i. Offset 0 is the name, 1 the kind, 2 the product, 3 and 4
    // the two amounts, and 5 to 10 the six detail strings. For example, slot 2 reads its name from
    // "600" and maxamount from "604".
    for (short i = 0; i < 6; i++)
      {
        menuItems[i] = null;

        // A Product is only replaced after it has been stored, so a skipped slot's object is
        // reused and all its fields are overwritten by the next slot.
        if (mp == null)
          mp = new Product(this);
        
        final short ri = (short)(400 + (i * 100));
        
        mp.name = (String)table.get(String.valueOf(ri));
        if (mp.name == null || mp.name.length() < 1)
          continue;

        mp.kind = (String)table.get(String.valueOf(ri + 1));
        if (mp.kind == null)
        	continue;

        mp.product = (String)table.get(String.valueOf(ri + 2));
        if (mp.product == null || mp.product.length() < 1)
        	continue;
        
        // Counts usable details. Values shorter than three characters count as absent and are
        // nulled, and a slot with none of the six stays null.
        byte numdetails = 6;
        
        mp.detailtitle = (String)table.get(String.valueOf(ri + 5));
        if (mp.detailtitle == null || mp.detailtitle.length() < 3)
            {mp.detailtitle = null; numdetails--;}

        mp.detailprice = (String)table.get(String.valueOf(ri + 6));
        if (mp.detailprice == null || mp.detailprice.length() < 3)
        	{mp.detailprice = null; numdetails--;}

        mp.detailquantity = (String)table.get(String.valueOf(ri + 7));
        if (mp.detailquantity == null || mp.detailquantity.length() < 3)
        	{mp.detailquantity = null; numdetails--;}

        mp.detailprice1 = (String)table.get(String.valueOf(ri + 8));
        if (mp.detailprice1 == null || mp.detailprice1.length() < 3)
        	{mp.detailprice1 = null; numdetails--;}

        mp.detailquantity1 = (String)table.get(String.valueOf(ri + 9));
        if (mp.detailquantity1 == null || mp.detailquantity1.length() < 3)
        	{mp.detailquantity1 = null; numdetails--;}

        mp.detailprice2 = (String)table.get(String.valueOf(ri + 10));
        if (mp.detailprice2 == null || mp.detailprice2.length() < 3)
        	{mp.detailprice2 = null; numdetails--;}
          
        if (numdetails < 1)
          continue;

        // A missing or non-numeric value makes parseInt throw, so the defaults 500 and 30000
        // apply.
        try {mp.amountticketfree = Integer.parseInt((String)table.get(String.valueOf(ri + 3)));}
        catch (Exception e) {
        	mp.amountticketfree = 500;
        }
        	
        try {mp.maxamount = Integer.parseInt((String)table.get(String.valueOf(ri + 4)));}
        catch (Exception e) {
        	mp.maxamount = 30000;
        }
          
        
        menuItems[i] = mp;
        mp = null;
      }
    
    // Key 138 overrides the default wait text only when non-empty; the same string also sits in
    // messages[138].
    String temp = (String)table.get(String.valueOf(MSG_WAIT));
    if (temp != null && temp.length() > 0)
    	waitMessage = temp;
  }
  
  private static String platformName = null;
  /**
   * Cached after the first call. Tries microedition.platform first and falls back to device.model
   * as "Model:<model>" when the platform is blank or "j2me". Ends with "TMB-Unknown" if both are
   * blank.
   */
  public static String getPlatformName()
  {
    if (platformName == null)
    {
      platformName = System.getProperty("microedition.platform");
      if (platformName == null)
        platformName = "";
      else
        platformName = platformName.trim();
      
      if (platformName.length() < 1 || platformName.equals("j2me"))
      {
        platformName = System.getProperty("device.model");
        if (platformName == null || platformName.trim().length() < 1)
          platformName = null;
        else
          platformName = "Model:" + platformName;
      }
      
      if (platformName == null || platformName.trim().length() < 1)
        platformName = "TMB-Unknown";
    }
    
    return platformName;

  }
  
  public final byte getSizeClass()
  {
	return sizeClass;
  }
  
  
  /**
   * Recomputed on every call: true only for a 176x204 main canvas on which the small and large
   * bold system fonts report the same height.
   */
  public static boolean isStandardScreen() {
	  int screenWidth = TMB.getInstance().getMainScreen().getWidth();
	  int screenHeight = TMB.getInstance().getMainScreen().getHeight();
	  Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	  Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	  int smallFontHeight = smallFont.getHeight();
	  int largeFontHeight = largeFont.getHeight();
	  
	  if(screenWidth == 176 && screenHeight == 204 && smallFontHeight == largeFontHeight)
		  return true;
	  return false;
  }
}
