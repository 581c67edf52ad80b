/*
 * Splits a name array's trimmed text on runs of whitespace, so spaces or newlines between names
 * collapse.
 */
package com.privelor.android.engine.collada;

import org.w3c.dom.Element;

class NameArray extends DAEObject {
	private String values[];

	NameArray(DAE dae, Element elem) {
		super(dae, elem);
		Integer.parseInt(getAttribute("count")); // currently unused
		values = elem.getFirstChild().getNodeValue().trim().split("\\s+");
	}

	public String[] get() { return values; }
}
