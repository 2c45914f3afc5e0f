/*
 * Turns a color string into an AWT Color: a value starting with '#' is read as six or three hex
 * digits, and anything else is lowercased and looked up in the color-names resource bundle, whose
 * entry is passed through this same method again. Null, empty, unknown names and bad digits all
 * end at DEFAULT_COLOR.
 */
package com.ixretia.policy.saxon.extension.util;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>Supported color codes: #RRGGBB, #RGB, and color names listed in the
 * color names resource bundle.
 * Any conversion failure or unknown color name/code causes returning
 * DEFAULT_COLOR.</p>
 */
public class ColorConvertor {

    public static final Color DEFAULT_COLOR = Color.BLACK;

    private static final String COLOR_NAMES_BUNDLE = "com.ixretia.policy.saxon.extension.util.color-names";
    /**
     * Loaded on the first name lookup and kept for all later calls; hex codes never load it.
     */
    private static ResourceBundle colorNames = null;

    public static Color convert(String color) {

        if (color != null && color.length() > 0) {

            if (color.charAt(0) != '#') {

                if (colorNames == null) colorNames = ResourceBundle.getBundle(COLOR_NAMES_BUNDLE);

                try {
                    String colorCode = colorNames.getString(color.toLowerCase());
                    return ColorConvertor.convert(colorCode);
                } catch (MissingResourceException mrex) {
                }

            } else {

                if (color.length() == 7) {
                    try {
                        int r = Integer.parseInt(color.substring(1,3), 16);
                        int g = Integer.parseInt(color.substring(3,5), 16);
                        int b = Integer.parseInt(color.substring(5), 16);

                        return new Color(r, g, b);
                    } catch (NumberFormatException nfex) {
                    }
                } else if (color.length() == 4) {
                    try {
                        // Each short digit is widened to a byte by multiplying by 17, so '#a3f'
                        // gives 10*17=170, 3*17=51 and 15*17=255.
                        int r = Integer.parseInt(color.substring(1,2), 16) * 17;
                        int g = Integer.parseInt(color.substring(2,3), 16) * 17;
                        int b = Integer.parseInt(color.substring(3), 16) * 17;

                        return new Color(r, g, b);
                    } catch (NumberFormatException nfex) {
                    }
                }
            }
        }

        return DEFAULT_COLOR;
    }
}
