/*
 * Builds a JSON object from a configuration, storing its kind label, version and settings under
 * three keys that are produced once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object holding the fields of a configuration.
 */
class ConfigJson extends JSONObject {
	final private static String[] keys;

	static {
		String[] temp = new String[3];
		int tempIndex = 0;
		String tempString = "";
		int encryptionByte = -1;
		// The loop is a small state machine: each switch pass stores the current string in the
		// next slot of temp, from slot 0 to slot 2, then the inner loop XORs every character with
		// one of five values picked by its index mod 5 before the next pass; the third pass
		// publishes the array and exits.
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
					keys = temp;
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
						encryptionChar = 121;
						break;
					case 1:
						encryptionChar = 10;
						break;
					case 2:
						encryptionChar = 117;
						break;
					case 3:
						encryptionChar = 3;
						break;
					default:
						encryptionChar = 11;
						break;
				}
				tempChars[charIndex] = (char) (tempChar ^ encryptionChar);
			}
			tempString = new String(tempChars).intern();
		}
	}
	final ConfigData owner;

	ConfigJson(ConfigData config) throws JSONException {
		super();
		owner = config;
        put(keys[1], config.kind.getLabel());
        put(keys[2], config.version);
        put(keys[0], config.settings);
	}

}
