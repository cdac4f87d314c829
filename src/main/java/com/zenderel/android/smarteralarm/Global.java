package com.zenderel.android.smarteralarm;

public class Global {
	/**
	 * Salt of the AESObfuscator that guards the stored Google account; changing it makes stored
	 * values unreadable.
	 */
	public static final byte[] SALT = new byte[] {
		-121, 91, -80, 42, 68, 81, -62, 15, -7, 61, -85, -114, 15, 53, 8, -89, 99, -108, 34, 68
	};
}
