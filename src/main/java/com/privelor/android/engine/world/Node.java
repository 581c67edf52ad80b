package com.privelor.android.engine.world;

import com.privelor.android.engine.game.GameEvent;
import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.gl.GLPositioned;
import com.privelor.android.engine.gl.GLViewport;

import javax.microedition.khronos.opengles.GL10;

/* Information about this object within the world.
 *
 * Includes a heirarchy of nodes for recursive descent. Each node has
 * a parent. For the world, the parent is null.
 */



public class Node extends GLPositioned {

	private Node parent = null;

	private Node[] nodes = null;
	private int num_nodes = 0;
	private int max_nodes = 2;

	public boolean visible = true;

	/**
	 * A node has one parent, so adding it detaches it from any previous parent first. A null
	 * argument changes nothing and returns null.
	 */
	public Node addNode(Node n) {
		if (n == null) {
			return null;
		}
		if (n.getParent() != null) {
			n.getParent().removeNode(n);
		}
		if (nodes == null) {
			this.max_nodes = 2;
			nodes = new Node[max_nodes];
		}
		// Capacity doubles when full: 2, 4, 8.
		if (num_nodes == max_nodes) {
			max_nodes = max_nodes*2;
			Node[] more = new Node[max_nodes];
			for (int i=0; i<num_nodes; i++) {
				more[i] = nodes[i];
			}
			nodes = more;
		}
		nodes[num_nodes++] = n;
		n.setParent(this);
		return n;
	}

	/**
	 * Matches with equals and removes only the first match, shifting later children down one. The
	 * parent is cleared even if n was not found.
	 */
	public void removeNode(Node n) {
		if (nodes == null || n == null) {
			return;
		}
		for (int i=0; i<num_nodes; i++) {
			if (nodes[i].equals(n)) {
				for (int j=i+1; j<num_nodes; j++) {
					nodes[i] = nodes[j];
					i++;
				}
				num_nodes--;
				break;
			}
		}
		n.setParent(null);
	}

	public void remove() {
		if (this.parent != null) {
			this.parent.removeNode(this);
		}
	}

	public void setParent(Node p) {
		this.parent = p;
	}

	public Node getParent() {
		return this.parent;
	}

	public boolean update(long millis) {
		boolean ret = false;
		// Every child is updated, even after one has reported a change.
		for (int i=0; i<num_nodes; i++) {
			if (nodes[i].update(millis)) {
				ret = true;
			}
		}
		return ret;
	}

	// these are just dumb wrappers to recursively
	// call the GL methods on all my child nodes

	public void initGL(GL10 gl) {
		// recursive
		for (int i=0; i<num_nodes; i++) {
			nodes[i].initGL(gl);
		}
	}

	public void cleanupGL(GL10 gl) {
		// recursive
		for (int i=0; i<num_nodes; i++) {
			nodes[i].cleanupGL(gl);
		}
	}

	/**
	 * Only direct children are rendered here, each checked against the current rendering viewport.
	 * Null slots are skipped.
	 */
	public void draw(GL10 gl) {
		// recursive
		GLViewport view = GLViewport.renderingViewport;
		for (int i=0; i<num_nodes; i++) {
			Node n = nodes[i];
			if (n != null && n.visibleIn(view)) {
				n.render(gl);
			}
		}
	}

	public boolean visibleIn(GLViewport v) {
		return this.visible;
	}
	
	/** Add message to game loop to process */
	public void queueGameEvent(GameEvent ev) {
		GameLoop.theInstance.queueGameEvent(ev);
	}
	public void queueGameEvent(int type) {
		GameLoop.theInstance.queueGameEvent(type);
	}
	public void queueGameEvent(int type, Object obj) {
		GameLoop.theInstance.queueGameEvent(type, obj);
	}


}
