/*
 * Groups several meshes into one mesh-like object that forwards finish, transform, texture, draw
 * and GL setup and cleanup calls to each child in insertion order. The combined bounds are rebuilt
 * from the children's own bounds after finish and after transform, so those must be current first.
 * Serialization stores only the name, the count and the children, and readObject does not call
 * calcBBox.
 */
package com.privelor.android.engine.gl;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.M4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.microedition.khronos.opengles.GL10;

public class GLMultiMesh extends GLMesh {

	static final long serialVersionUID = 1;

	public int num_meshes = 0;

	public GLMesh[] meshes = null;

	public GLMultiMesh(int capacity) {
		super(0);
		this.num_meshes = 0;
		meshes = new GLMesh[capacity];
	}

	public void addMesh(GLMesh mesh) {
		// Meshes with no faces are dropped here, so num_meshes can be less than the number of
		// addMesh calls.
		if (mesh.getNumFaces() == 0)
			return;
		if (num_meshes == meshes.length) {
			// When full, the array grows by two slots, so a capacity of 0 still works: the first
			// add creates a two-slot array.
			GLMesh[] new_meshes = new GLMesh[meshes.length + 2];
			for (int i = 0; i < num_meshes; i++)
				new_meshes[i] = meshes[i];
			meshes = new_meshes;
		}
		meshes[num_meshes++] = mesh;
	}

	@Override
	public void finish() {
		for (int i = 0; i < num_meshes; i++) {
			meshes[i].finish();
		}
		calcBBox();
	}

	@Override
	public void calcBBox() {
		center_mass.x = center_mass.y = center_mass.z = 0;
		// The bounds start at the integer extremes so the first child's min and max replace them.
		bounds_min.x = bounds_min.y = bounds_min.z = Integer.MAX_VALUE;
		bounds_max.x = bounds_max.y = bounds_max.z = Integer.MIN_VALUE;
		for (int i = 0; i < num_meshes; i++) {
			GLMesh mesh = meshes[i];
			// center_mass becomes the plain average of the child centers, not weighted by size:
			// centers at x 2 and x 4 give x 3.
			center_mass.add(mesh.center, center_mass);
			bounds_min.minimum(mesh.bounds_min, bounds_min);
			bounds_max.maximum(mesh.bounds_max, bounds_max);
		}
		center_mass.scale(FP.floatToFP(1f / num_meshes), center_mass);

		bounds_max.delta(bounds_min, size);
		// center is the midpoint of the merged box and can differ from center_mass: a box from x 0
		// to x 10 gives center x 5.
		bounds_min.add(bounds_max, center);
		center.scale(FP.floatToFP(0.5f), center);
	}

	@Override
	public void transform(M4 matrix) {
		for (int i = 0; i < num_meshes; i++) {
			// The children hold the geometry, so each one is transformed before the combined
			// bounds are recomputed.
			meshes[i].transform(matrix);
		}
		calcBBox();
	}

	@Override
	public void setTexture(GLTexture tex) {
		for (int i = 0; i < num_meshes; i++)
			meshes[i].setTexture(tex);
	}

	@Override
	public void setTexture(GLTexture tex, int num) {
		for (int i = 0; i < num_meshes; i++)
			meshes[i].setTexture(tex, num);
	}

	@Override
	public void draw(GL10 gl) {
		for (int i = 0; i < num_meshes; i++)
			meshes[i].draw(gl);
	}

	@Override
	public void initGL(GL10 gl) {
		for (int i = 0; i < num_meshes; i++)
			meshes[i].initGL(gl);
	}

	@Override
	public void cleanupGL(GL10 gl) {
		for (int i = 0; i < num_meshes; i++)
			meshes[i].cleanupGL(gl);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// A version number is written ahead of the fields, and readObject rejects any stream whose
		// value differs.
		out.writeLong(serialVersionUID);
		out.writeUnshared(name);
		out.writeInt(num_meshes);
		for (int i = 0; i < num_meshes; i++)
			out.writeUnshared(meshes[i]);
	}

	@SuppressWarnings("all")
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		long id = in.readLong();
		if (id != serialVersionUID)
			throw new IOException("GLMultiMesh serial version mismatch");
		name = (String) in.readUnshared();
		num_meshes = in.readInt();
		// The array is sized exactly to the count, so the next addMesh after loading grows it by
		// two.
		meshes = new GLMesh[num_meshes];
		for (int i = 0; i < num_meshes; i++)
			meshes[i] = (GLMesh) in.readUnshared();
	}
}
