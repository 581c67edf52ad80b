/*
 * Reads a skinning controller: for each skin element under it, it looks up the skinned Geometry by
 * id and collects that skin's sources, joints and vertex weights. DAE parses geometries before
 * controllers, so the geometry lookup can find an already registered object.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Controller extends DAEObject {
	private Geometry geometry;
	private ArrayList<Source> sources;
	private Joints joints;
	private VertexWeights vertex_weights;

	Controller(DAE dae, Element elem) {
		super(dae, elem);
		geometry = null;
		sources = new ArrayList<Source>();
		joints = null;
		vertex_weights = null;
		Log.d("DAE", "Controller() id=%s +++", getId());
		for (Element e : DAE.getElems(elem, "skin"))
			parseSkin(e);
		Log.d("DAE", "Controller() id=%s ---", getId());
	}

	void parseSkin(Element skin_elem) {
		Log.d("DAE", "parseSkin() control=%s +++", getId());
		geometry = (Geometry) dae.getById(skin_elem.getAttribute("source"));
		// Sources are built and registered before the joints, because the Joints constructor
		// resolves its inputs by id.
		for (Element e : DAE.getElems(skin_elem, "source"))
			sources.add(new Source(dae, e));
		for (Element e : DAE.getElems(skin_elem, "joints"))
			joints = new Joints(dae, e, this);
		for (Element e : DAE.getElems(skin_elem, "vertex_weights"))
			vertex_weights = new VertexWeights(dae, e, this);
		Log.d("DAE", "parseSkin() control=%s ---", getId());
	}

	public ArrayList<Source> getSources() {
		return sources;
	}

	public VertexWeights getVertexWeights() {
		return vertex_weights;
	}

	public Joints getJoints() {
		return joints;
	}
}
