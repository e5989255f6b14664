package tripod.ui.main;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Shared icons by key. The row status icons ("Icon.status.none", "Icon.status.available",
 * "Icon.status.partial", "Icon.status.unavailable") are blank 16 x 16 placeholders; an unknown
 * key gives null.
 */
public class IconFactory {
    private static final String[] KEYS = {
        "Icon.status.none", "Icon.status.available",
        "Icon.status.partial", "Icon.status.unavailable"
    };
    private static final IconFactory instance = new IconFactory ();

    private Map<String, Icon> icons = new HashMap<String, Icon>();

    private IconFactory () {
        for (String key : KEYS) {
            icons.put(key, new ImageIcon
                      (new BufferedImage (16, 16, BufferedImage.TYPE_INT_ARGB)));
        }
    }

    public static IconFactory getInstance () { return instance; }

    public Icon getIcon (String key) {
        return icons.get(key);
    }
}
