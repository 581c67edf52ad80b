/*
 * Resolves a skin's joints inputs by id to the Source holding joint names and the one holding
 * inverse bind matrices.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import org.w3c.dom.Element;

class Joints extends DAEObject {
	private Controller control;
	Source joints;
	Source ibm;

	public Joints(DAE dae, Element elem, Controller control) {
		super(dae, elem);
		this.control = control;
		for (Element inp : DAE.getElems(elem, "input")) {
			Source s = (Source) dae.getById(inp.getAttribute("source"));
			String semantic = inp.getAttribute("semantic");
			// Other semantics are only logged; a repeated semantic keeps the last source.
			if (semantic.equals("JOINT"))
				joints = s;
			else if (semantic.equals("INV_BIND_MATRIX"))
				ibm = s;
			else
				Log.w("DAE", "Don't understand <input semantic=\"" + semantic + "\">");
		}
	}

}
