/*
 * Fits label text into a pixel width for a given font. formatText splits text at '|' separators,
 * fits each segment on its own and joins them back with '|', so callers such as Button can later
 * split lines themselves. A segment that is too wide is shortened word by word with abbreviate,
 * always picking the currently widest word, until it fits or no word can be shortened further.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextFormatter {
	
  /**
   * Splits a string into a vector of substrings at each '|'.
   * Consecutive separators result in an empty substring.
   */
  private static Vector splitByBar(String s, char c)
  {
    Vector l = new Vector();
    if(s == null || s.length() == 0) {
    	l.addElement("");
    	return l;
    }
    
    short sp = 0;
    short ep;
    
    do
      {
        // Each pass stores the text up to the next bar. When no bar remains, ep is -1, the rest is
        // stored and sp becomes 0, ending the loop; so "a|" yields "a" and "".
        ep = (short)s.indexOf('|', sp);
        if(ep > 0) {
        	l.addElement(s.substring(sp, ep));
        } else if(sp == ep) {
        	l.addElement("");
        } else {
        	l.addElement(s.substring(sp));
        }
        sp = (short)(ep + 1);
      }  
    while (sp > 0);
    
    return l;
  }
  
  /**
   * Known abbreviations come from the table. Otherwise the word is cut after the last lowercase
   * consonant before its final letter, e.g. "Saldo." becomes "Sald.", which a later pass turns
   * into "Sld.". Returns null when that consonant is at index 1 or lower.
   */
  private static String abbreviate(String in)
  {
    if(in.equals("Conf.")) return "Cnf.";
    else if(in.equals("Cont.")) return "Cnt.";
    else if(in.equals("Santand.")) return "Sant.";
    else if(in.equals("Serv.")) return "Srv.";
    else if(in.equals("Sald.")) return "Sld.";
    else if(in.equals("Cart.")) return "Crt.";
    else if(in.equals("Carreg.")) return "Crrg.";
    else if(in.equals("Crrg.")) return "Crg.";
    else if(in.equals("Simul.")) return "Sml.";
    byte last = (byte)(in.length() - 1);
    if(in.charAt(last) == '.') last--;
    byte i;
	char currChar;
	for(i = (byte)(last - 1); i >=0; i--) {
		currChar = in.charAt(i);
		if(currChar >= 'b' && currChar <= 'z' && currChar != 'e' && currChar != 'i' 
				       && currChar != 'o' && currChar != 'u') { //stop at a lowercase consonant
			break; //got a good spot to turn into a dot
		}
	}
	if (i > 1) {
		return in.substring(0, i + 1) + "."; //1 after end for non inclusive substring and one more for the dot
	}

	return null;
  }

  
  /**
   * If unwrappedText fits within maxWidth according to f, returns it unmodified.
   * Otherwise, abbreviates the widest words until it fits or no word
   * can be shortened any further.
   */
  private static String wrapText(String unwrappedText, short maxWidth, Font f)
  {
    short textWidth = (short)f.stringWidth(unwrappedText);
    if(textWidth <= maxWidth) {
    	return unwrappedText; //fits in space
    }
    
    //split into words at spaces, skipping empty words between consecutive spaces or after a last one
    Vector words = new Vector();
    if(unwrappedText != null && unwrappedText.length() != 0) {
    	short sp = 0;
    	short ep;
    	do {
    		ep = (short)unwrappedText.indexOf(' ', sp);
    		if(ep != sp && sp < unwrappedText.length()) {
    			if(ep > 0) {
    				words.addElement(unwrappedText.substring(sp, ep));
    			} else {
    				words.addElement(unwrappedText.substring(sp));
    			}
    		}
    		sp = (short)(ep + 1);
    	} while (sp > 0);
    } else {
    	words.addElement("");
    }
    short[] wordDisplayWidths = new short[words.size()];
    
    for(byte i = 0; i < wordDisplayWidths.length; i++) {
    	wordDisplayWidths[i] = (short) f.stringWidth((String)words.elementAt(i));
    }
  	String token;
  	byte iLargestIndex;
    
    // Words that cannot be abbreviated are marked with width -1 so they are never picked again.
    // textWidth is adjusted by each shortened word's width change, so the spaces stay counted.
    while(true) { //exit when there's no more chopping which can be done
    	iLargestIndex = 0;
    	for(byte iCurrent = 1; iCurrent < wordDisplayWidths.length; iCurrent++) {
    		iLargestIndex = wordDisplayWidths[iLargestIndex] < wordDisplayWidths[iCurrent] ? iCurrent : iLargestIndex;
    	}
    	
		if(wordDisplayWidths[iLargestIndex] < 0) { //all negative
			break;
		}
		token = abbreviate((String)words.elementAt(iLargestIndex));
		if(token == null) { //not truncable
			wordDisplayWidths[iLargestIndex] = -1;
		} else {
			words.setElementAt(token, iLargestIndex);
			textWidth -= wordDisplayWidths[iLargestIndex];
			wordDisplayWidths[iLargestIndex] = (short) f.stringWidth((String)words.elementAt(iLargestIndex));
			textWidth += wordDisplayWidths[iLargestIndex];
		}
		if(textWidth <= maxWidth) break;
    }
    
    StringBuffer text = new StringBuffer((String)words.elementAt(0));
    for(byte c = 1; c < words.size(); c++) {
    	// If the text still does not fit, the space after a word ending in '.' is dropped to save
    	// room, e.g. "Sld. Cnt." becomes "Sld.Cnt.".
    	if((textWidth <= maxWidth) || !((String)words.elementAt(c-1)).endsWith(".")) text.append(" ");
    	text.append(words.elementAt(c));
    }

    return text.toString();
  }

  
  public final static String formatText(String text, short screenWidth, Font f)
  {
    StringBuffer result = new StringBuffer();
    Vector v = splitByBar(text, '|');
    for (byte i = 0; i < v.size(); i++)
      {
        if (i != 0)
          result.append('|');
        result.append(wrapText((String)v.elementAt(i), screenWidth, f));
      }

    return result.toString();
  }
  
}
