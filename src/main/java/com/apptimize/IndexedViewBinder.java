/*
 * Binds a view like its parent binder but builds its selector from a settable variant value
 * instead of a child position, so the parent constructor gets a null index. Setting the variant,
 * at construction or later, at once recomputes and applies the matched state through onStop.
 */
package com.apptimize;

import android.view.View;

public class IndexedViewBinder extends ViewBinder {
    private Integer variant;
    private static final String selectorName = decode("");

    // Decodes an entry of the obfuscated string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five keys picked by its position modulo 5, and the
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public IndexedViewBinder(View view, BindingNode snapshot, Integer variant,
                             BinderFactory builder) {
        super(view, snapshot, null, builder);
        this.variant = variant;
        // Must run after variant is assigned, since onStop recomputes the match through
        // createSelector, which reads variant.
        this.onStop();
    }

    public void setVariant(Integer variant) {
        this.variant = variant;
        this.onStop();
    }

    @Override
    protected Selector createSelector(View view) {
        return SelectorFactory.create(view.getClass(), IndexedViewBinder.selectorName, this.variant);
    }
}
