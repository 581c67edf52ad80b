/*
 * Base for parsed COLLADA elements: holds the owning DAE and the source element, reads the id and
 * name attributes, and registers itself in the DAE's id map during construction.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import org.w3c.dom.Element;

class DAEObject {
	DAE dae;
	Element element;
	String id, name;

	public DAEObject(DAE dae, Element elem) {
		this.dae = dae;
		element = elem;
		id = getAttribute("id");
		name = getAttribute("name");
		dae.setById(id, this);
		Log.d("DAE", "new <" + elem.getTagName() + "> id=" + id + " name=" + name);
	}
	public String getAttribute(String attr) {
		return element.getAttribute(attr);
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}

	/**
	 * First descendant with that tag in document order, or null.
	 */
	public Element getElem(String type) {
		for (Element el : DAE.getElems(element, type))
			return el;
		return null;
	}
}
