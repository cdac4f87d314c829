// Stand-in for the Android Market licensing library's Obfuscator: reversible encryption of
// stored strings.
package com.android.vending.licensing;

public interface Obfuscator {

	public String obfuscate(String original);

	/** Returns null when obfuscated can't be decrypted. */
	public String unobfuscate(String obfuscated);
}
