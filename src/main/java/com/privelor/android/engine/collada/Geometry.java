/*
 * Reads a mesh geometry (its sources, its vertices and each triangles or polygons primitive group)
 * and turns the groups into GL meshes on request.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLMultiMesh;
import com.privelor.android.engine.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Geometry extends DAEObject {
	private ArrayList<Source> sources;
	private Vertices vertices;
	private ArrayList<Polygons> polygons;

	Geometry(DAE dae, Element elem) {
		super(dae, elem);
		sources = new ArrayList<Source>();
		vertices = null;
		polygons = new ArrayList<Polygons>();
		for (Element e : DAE.getElems(elem, "mesh"))
			parseMesh(e);
	}

	void parseMesh(Element mesh_elem) {
		Log.d("DAE", "parseMesh() +++");
		for (Element e : DAE.getElems(mesh_elem, "source"))
			sources.add(new Source(dae, e));
		for (Element e : DAE.getElems(mesh_elem, "vertices"))
			vertices = new Vertices(dae, e);
		// All triangles groups are added before all polygons groups, so the list is ordered by
		// type rather than by document order; the last vertices element wins.
		for (Element e : DAE.getElems(mesh_elem, "triangles"))
			polygons.add(new Polygons(dae, e, this));
		for (Element e : DAE.getElems(mesh_elem, "polygons"))
			polygons.add(new Polygons(dae, e, this));
		Log.d("DAE", "parseMesh() ---");
	}

	public ArrayList<Source> getSources() { return sources; }
	public Vertices getVertices() { return vertices; }
	public ArrayList<Polygons> getPolygons() { return polygons; }

	public GLMesh asMesh() {
		// A single group is returned as its own mesh; any other count, including zero, yields a
		// GLMultiMesh that holds one mesh per group, added in list order and then finished.
		if (polygons.size() != 1) {
			GLMultiMesh mmesh = new GLMultiMesh(polygons.size());
			final int n = polygons.size();
			for (int i = 0; i < n; ++i) {
				GLMesh mesh = polygons.get(i).asMesh();
				mmesh.addMesh(mesh);
			}
			mmesh.finish();
			return mmesh;
		} else {
			return polygons.get(0).asMesh();
		}
	}
}
