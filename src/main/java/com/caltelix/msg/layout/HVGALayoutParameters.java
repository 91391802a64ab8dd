/*
 * Supplies fixed sizes for a 480 by 320 screen in one of two orientations, chosen once in the
 * constructor; every getter derives its value from that stored type.
 */
package com.caltelix.msg.layout;

public class HVGALayoutParameters implements LayoutParameters {
    private int mType = -1;
    
    /**
     * @param type 10 for landscape, 11 for portrait
     * @throws IllegalArgumentException bad layout type detected
     */
    public HVGALayoutParameters(int type) {
        if (type == 10
                || type == 11) {
            mType = type;
        } else {
            throw new IllegalArgumentException("Bad layout type detected: " + type);
        }
    }
    

    @Override
    public int getWidth() {
        // Type 10 gives 480 wide and 11 gives 320. In both, image plus text height equals screen
        // height: 240+80=320 and 320+160=480.
        return (10 == mType) ? 480 : 320;
    }

    @Override
    public int getHeight() {
        return (10 == mType) ? 320 : 480;
    }

    @Override
    public int getImageHeight() {
        return (10 == mType) ? 240 : 320;
    }

    @Override
    public int getTextHeight() {
        return (10 == mType) ? 80 : 160;
    }
}
