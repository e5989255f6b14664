package tripod.ui.util;

import java.awt.Color;

/**
 * Colors shared by the table and tab components.
 */
public class ColorUtil {
    /**
     * Border of the token editor.
     */
    public static final Color Default = new Color (100, 150, 250);
    /**
     * Backgrounds of even (0, 2, ...) and odd table rows.
     */
    public static final Color EvenRow = Color.white;
    public static final Color OddRow = new Color (241, 245, 250);
    /**
     * Text of the inactive XTabPane tabs.
     */
    public static final Color ForegroundXRef = new Color (0x333333);
    /**
     * Outline of the active XTabPane tab.
     */
    public static final Color DarkShadow = new Color (0x555555);

    private ColorUtil () {
    }
}
