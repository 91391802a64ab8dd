package com.caltelix.msg.dom.smil;

import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRootLayoutElement;

/** A &lt;region&gt; of the layout, named by its id attribute ("Image", "Text"). */
public class SmilRegionElementImpl extends SmilElementImpl implements SMILRegionElement {

    SmilRegionElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    /** Regions are looked up by name, so unlike other elements they keep their id. */
    @Override
    public String getId() {
        // "" when no id is set.
        return getAttribute("id");
    }

    @Override
    public void setId(String id) {
        setAttribute("id", id);
    }

    /**
     * The top in pixels: "12" or "12px" as given, "50%" as a share of the root-layout's height;
     * 0 when missing or malformed.
     */
    public int getTop() {
        // Example: top "70%" with a root-layout height of 480 gives 70 * 480 / 100 = 336.
        String top = getAttribute("top").trim();
        try {
            if (top.endsWith("%")) {
                Node layout = getParentNode();
                SMILRootLayoutElement root = layout instanceof SmilLayoutElementImpl
                        ? ((SmilLayoutElementImpl) layout).getRootLayout() : null;
                // Without a root-layout every percentage yields 0.
                int height = root == null ? 0 : root.getHeight();
                // The percentage may have a fraction; the product is truncated toward zero.
                return (int) (Float.parseFloat(top.substring(0, top.length() - 1)) * height / 100);
            }
            if (top.endsWith("px")) {
                top = top.substring(0, top.length() - 2);
            }
            // Only whole numbers pass here: "12.5" or "12 px" throw and give 0.
            return Integer.parseInt(top);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
