/*
 * Element with no content of its own: it passes null to the Element constructor, draws nothing and
 * returns no drawable. It reports a type name that every instance shares, decoded once when the
 * class loads.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class PlaceholderElement extends Element {
    public PlaceholderElement() {
        super(null);
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    /**
     * The body is empty, so nothing is added to the DrawableStore.
     */
    @Override
    public void drawTo(DrawableStore drawableStore) {
    }

    /**
     * Returns null for any element passed in, so callers must handle a missing drawable.
     */
    @Override
    public Drawable getDrawable(Element element) {
        return null;
    }

    private static final String typeName;

    static {
        typeName = decode("");
    }

    // Strings are stored XOR-scrambled with a rolling five-value key.
    private static String decode(String text) {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 3 uses 118
        // and index 8 uses 118 again; the result is interned.
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
