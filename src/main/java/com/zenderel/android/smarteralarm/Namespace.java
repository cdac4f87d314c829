package com.zenderel.android.smarteralarm;

import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.atom.Atom;

/**
 * Namespaces of the Google Calendar Atom feeds: Atom is the default one, "gd" holds gd:when.
 */
public class Namespace {
	public static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary();

	static {
		DICTIONARY.addNamespace("", Atom.ATOM_NAMESPACE);
		DICTIONARY.addNamespace("gd", "http://schemas.google.com/g/2005");
	}
}
