package com.zenderel.android.util;

import org.w3c.dom.Node;

public class StringUtils {

	/**
	 * All text and CDATA below the node, concatenated in document order; "" when there is none.
	 */
	public static String readFullText(Node node) {
		StringBuilder text = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			} else {
				text.append(readFullText(child));
			}
		}
		return text.toString();
	}
}
