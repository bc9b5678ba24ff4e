package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImages {

    /**
     * Creates an image of one character cell of a strip image, framed with an optional rounded border
     * @param sourceImage The source image
     * @param characters The array of characters to split the image into
     * @param frameChar The character for which to extract the framed image
     * @param borderWidth Width of the border in pixels
     * @param borderColor RGB color for the border
     * @param backgroundColor RGB color for the background
     * @param cornerRadius Radius for the rounded corners (in pixels)
     * @return A new Image containing the framed and padded image of the specified character
     */
    public static Image createFramedChar(Image sourceImage, char[] characters, char frameChar, 
            int borderWidth, int borderColor, int backgroundColor, int cornerRadius) {
        
        if (sourceImage == null) {
            throw new IllegalArgumentException("Image cannot be null");
        }
        
        // Calculate dimensions
        int frameWidth = sourceImage.getWidth() / characters.length;
        int frameHeight = sourceImage.getHeight();
        int padding = borderWidth << 1; // Total padding is double the border width
        
        // Find character index
        int charIndex = -1;
        for (int i = 0; i < characters.length; i++) {
            if (frameChar == characters[i]) {
                charIndex = i;
                break;
            }
        }
        
        if (charIndex == -1 && frameChar != ' ') {
            throw new IllegalArgumentException("Character '" + frameChar + "' not found in array");
        }
        
        // Create the new image with padding
        Image framedImage = Image.createImage(frameWidth + padding, frameHeight + padding);
        Graphics g = framedImage.getGraphics();
        
        // Fill background
        g.setColor(backgroundColor);
        g.fillRect(0, 0, framedImage.getWidth(), framedImage.getHeight());
        
        if (borderWidth > 0) {
        	// Calculate rounded corner radius
            int outerRadius = cornerRadius / 2;
            int innerRadius = outerRadius / 2;
            
            // Draw the border
            g.setColor(borderColor);
            g.fillRoundRect(0, 0, framedImage.getWidth(), framedImage.getHeight(), outerRadius, outerRadius);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(borderWidth, borderWidth, framedImage.getWidth() - (2 * borderWidth), framedImage.getHeight() - (2 * borderWidth), innerRadius, innerRadius);
        }
        
        if (frameChar == ' ') {
        	// Special case for space character - just draw empty space
        	g.setColor(0xFFFFFF);
        	g.fillRect(borderWidth, borderWidth, frameWidth, frameHeight);
        }
        else
        {
	        // Calculate source rectangle for the frame
	        g.setClip(borderWidth, borderWidth, frameWidth, frameHeight);
	        int x = borderWidth - (charIndex * frameWidth);
	        
	        // Copy the frame area to our new image
	        g.drawImage(sourceImage, x, borderWidth, 
	                   Graphics.LEFT | Graphics.TOP);
        }
        
        return framedImage;
    }
}
