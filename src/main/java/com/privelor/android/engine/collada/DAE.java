/*
 * Loads a COLLADA XML document into an object graph by parsing the DOM, checking the root, then
 * building geometries, controllers and animations in that order. Every DAEObject registers itself
 * in the shared id map as it is constructed, and later objects resolve references through getById.
 * An object can therefore only find targets that were built before it.
 */
package com.privelor.android.engine.collada;

import android.content.res.AssetManager;

import com.privelor.android.engine.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DAE {
	private HashMap<String, DAEObject> ids;
	private ArrayList<Geometry> geometries;
	private ArrayList<Controller> controllers;
	private ArrayList<Animation> animations;

	public static class Error extends Exception {
		public Error(String message) {
			super(message);
		}
	}

	/**
	 * Wraps every parser-configuration, SAX and I/O failure in DAE.Error, carrying the original
	 * exception's text.
	 */
	public static DAE load(InputStream stream) throws Error {
		Log.d("DAE", "Starting parse...");
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off where the parser supports
			// those features; if it does not, parsing continues with default settings.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(stream);
		} catch (ParserConfigurationException e) {
			throw new Error("Parse exception " + e);
		} catch (SAXException e) {
			throw new Error("SAX exception " + e);
		} catch (IOException e) {
			throw new Error("IO exception " + e);
		}
		Log.d("DAE", "Parse done, loading...");
		return new DAE(doc);
	}

	public static DAE load(String filename, AssetManager mgr) throws IOException, Error {
		// The stream is closed in finally, so it is released whether loading succeeds or throws.
		InputStream stream = mgr.open(filename);
		try {
			return load(stream);
		} finally {
			stream.close();
		}
	}

	DAE(Document doc) throws Error {
		ids = new HashMap<String, DAEObject>();
		geometries = new ArrayList<Geometry>();
		controllers = new ArrayList<Controller>();
		animations = new ArrayList<Animation>();

		Element root = doc.getDocumentElement();
		if (!root.getTagName().equals("COLLADA"))
			throw new Error("Not a Collada document (root=" + root.getNodeName() + ")");

		parse(root);
	}

	public void parse(Element root) {
		// Order matters: controllers look up their geometry by id, so geometries must be
		// registered first.
		parseGeometry(root);
		parseControllers(root);
		parseAnimations(root);
	}

	public void parseGeometry(Element root) {
		Log.d("DAE", "parseGeometry() +++");
		for (Element lib_elem : getElems(root, "library_geometries"))
			for (Element geom_elem : getElems(lib_elem, "geometry"))
				geometries.add(new Geometry(this, geom_elem));
		Log.d("DAE", "parseGeometry() ---");
	}

	public void parseControllers(Element root) {
		Log.d("DAE", "parseController() +++");
		for (Element lib_elem : getElems(root, "library_controllers"))
			for (Element control_elem : getElems(lib_elem, "controller"))
				controllers.add(new Controller(this, control_elem));
		Log.d("DAE", "parseController() ---");
	}

	public void parseAnimations(Element root) {
		Log.d("DAE", "parseAnimations() +++");
		for (Element lib_elem : getElems(root, "library_animations"))
			for (Element anim_elem : getChildElems(lib_elem, "animation")) // nested ones are built by their parent
				animations.add(new Animation(this, anim_elem, null));
		Log.d("DAE", "parseAnimations() ---");
	}

	/**
	 * A leading '#' marks a URI fragment and is stripped, so "#mesh1" and "mesh1" find the same
	 * object; an unknown id gives null.
	 */
	public DAEObject getById(String id) {
		if (id.charAt(0) == '#')
			return ids.get(id.substring(1));
		return ids.get(id);
	}

	/**
	 * A later object with the same id replaces the earlier entry.
	 */
	public void setById(String id, DAEObject o) {
		if (id != null)
			ids.put(id, o);
	}

	/**
	 * getElementsByTagName matches descendants at any depth in document order, not only direct
	 * children.
	 */
	static Collection<Element> getElems(Element elem, String tagName) {
		Collection<Element> elems = new ArrayList<Element>();
		NodeList nodes = elem.getElementsByTagName(tagName);
		final int l = nodes.getLength();
		for (int i = 0; i < l; ++i)
			elems.add((Element) nodes.item(i));
		return elems;
	}

	/**
	 * Matches that are direct children of elem, in document order.
	 */
	static Collection<Element> getChildElems(Element elem, String tagName) {
		Collection<Element> elems = getElems(elem, tagName);
		// Keeping only nodes whose parent is elem drops deeper matches, so nested animations are
		// left for their parent Animation to build.
		elems.removeIf(e -> e.getParentNode() != elem);
		return elems;
	}

	static Element getElem(Element elem, String tagName) {
		Collection<Element> elems = getElems(elem, tagName);
		for (Element e : elems)
			return e;
		return null;
	}
}
