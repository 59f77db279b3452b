/*
 * Registers image view properties with a property resolver: a boolean property, only on SDK 16 and
 * above, and a drawable property whose converter and accessor each get their own request from the
 * image loader. Both are built through ViewPropertyBinding, with method and property names taken
 * from a string table that the static block fills when the class is initialised, before
 * bindImageView can run.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

public class ImageViewBindings {
	
	public static void bindImageView(PropertyResolver resolver, ImageLoader loader) {
		
		// only on SDK level >= 16
		if(Build.VERSION.SDK_INT >= 16) {
			resolver.add(ViewPropertyBinding.create(lookupStrings[1], 
					JsonType.BOOLEAN, 
					TypeConverter.of(Boolean.class), 
					ViewAccessors.forMethods(ImageView.class, boolean.class, lookupStrings[0], lookupStrings[5], lookupStrings[3])));
		}
		
		// The drawable binding goes through register rather than add, and attachByName then looks
		// up a declared method with one Drawable parameter on the binding accessor's view class,
		// logging a warning instead of failing if it is absent.
		resolver.register(ViewPropertyBinding.create(lookupStrings[8], 
				ImageJsonType.DEFAULT, 
				ImageJsonType.converterFor(
						loader.newRequest()), 
						new ImageAccessor(
								loader.newRequest(), 
								ViewAccessors.forMethods(ImageView.class, Drawable.class, lookupStrings[7], lookupStrings[6], lookupStrings[2]))))
				.attachByName(resolver, lookupStrings[4], Drawable.class);
	}

	private static final String[] lookupStrings;
    static {
        String[] temp = new String[9];
        int tempIndex = 0;
        String tempString = "";
        int encryptionByte = -1;
        // Each switch pass stores the current string in slot tempIndex and moves to the next,
        // filling slots 0 to 8 in order; the inner loop XORs each character with one of five
        // values chosen by its index mod 5, and case 7 publishes the array and exits.
        outer:
        while (true) {
            switch (encryptionByte) {
                case 0:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 2;
                    tempString = "";
                    encryptionByte = 1;
                    break;

                case 1:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 3;
                    tempString = "";
                    encryptionByte = 2;
                    break;

                case 2:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 4;
                    tempString = "";
                    encryptionByte = 3;
                    break;

                case 3:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 5;
                    tempString = "";
                    encryptionByte = 4;
                    break;

                case 4:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 6;
                    tempString = "";
                    encryptionByte = 5;
                    break;

                case 5:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 7;
                    tempString = "";
                    encryptionByte = 6;
                    break;

                case 6:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 8;
                    tempString = "";
                    encryptionByte = 7;
                    break;

                case 7:
                    temp[tempIndex] = tempString.intern();
                    lookupStrings = temp;
                    break outer;

                default:
                    temp[tempIndex] = tempString.intern();
                    tempIndex = 1;
                    tempString = "";
                    encryptionByte = 0;
                    break;
            }
            char[] tempChars = tempString.toCharArray();
            for (int charIndex = 0, charsLength = tempChars.length; charsLength > charIndex; charIndex++) {
                char tempChar = tempChars[charIndex];
                char encryptionChar;
                switch (charIndex % 5) {
                    case 0:
                        encryptionChar = 15;
                        break;
                    case 1:
                        encryptionChar = 114;
                        break;
                    case 2:
                        encryptionChar = 29;
                        break;
                    case 3:
                        encryptionChar = 89;
                        break;
                    default:
                        encryptionChar = 96;
                        break;
                }
                tempChars[charIndex] = (char) (tempChar ^ encryptionChar);
            }
            tempString = new String(tempChars).intern();
        }
    }
}
