package com.caltelix.msg.layout;

/**
 * Pixel sizes of a screen layout, where the image height plus the text height makes up the screen
 * height.
 */
public interface LayoutParameters {
    
    /**
     * @return width of the screen
     */
    int getWidth();
    
    /**
     * @return height of the screen
     */
    int getHeight();
    
    /**
     * @return height of the image part
     */
    int getImageHeight();
    
    /**
     * @return height of the text part
     */
    int getTextHeight();

}
