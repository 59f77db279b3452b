/*
 * An Element that holds an already built BitmapDrawable. drawTo hands it to a DrawableStore, and
 * getDrawable returns the same instance whatever the donor. The type name is decoded once at class
 * load.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableResult extends Element {

    private BitmapDrawable bitmapDrawable;
    private static final String typeName;

    // Encoded type name, decoded once when the class is loaded.
    static {
        // Decodes a single string. Each character is XORed with one of five keys chosen by
        // position modulo 5, and the interned result becomes typeName.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int index = pos;
                while (true) {
                    char ch = work[index];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 125;
                            break;
                        case 1:
                            key = 52;
                            break;
                        case 2:
                            key = 42;
                            break;
                        case 3:
                            key = 71;
                            break;
                        default:
                            key = 70;
                            break;
                    }
                    work[index] = (char) (ch ^ key);
                    pos++;
                    // With a non-empty buffer, one character is transformed per pass before the
                    // completion check.
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    index = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= pos) {
                typeName = new String(buffer).intern();
                break;
            }
            state = 0;
        }
    }


    /**
     * The other Element goes to the superclass constructor; the drawable is stored by reference,
     * not copied.
     */
    public DrawableResult(Element duplicate, BitmapDrawable resultBitmapDrawable) {
        super(duplicate);
        bitmapDrawable = resultBitmapDrawable;
    }

    public BitmapDrawable getBitmapDrawable() { return bitmapDrawable; }
    @Override
    public void drawTo(DrawableStore dst) {
        dst.storeDrawable(bitmapDrawable);
    }

    @Override
    public Drawable getDrawable(Element donor) {
        return bitmapDrawable;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }
}
