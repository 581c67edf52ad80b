package com.privelor.android.engine.gl;

import android.content.Context;
import android.os.SystemClock;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.M4;
import com.privelor.android.engine.fp.Vec2;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A simple 3D triangle mesh in OpenGL, with optional per-vertex normals,
 * colors and texture coordinates. All data is in fixed point format.
 */
public class GLMesh implements Serializable {

	public static GLMesh last_drawn_mesh;
	public static GLTexture last_drawn_tex;
	public static int last_drawn_tex_num;

	/** if true, new instances use VBOs by default */
	public static boolean useVBODefault = false;

	/** Serialization version ID - increment if file format changes */
	static final long serialVersionUID = 2;

	// ******** BEGIN SERIALIZED SECTION DO NOT MODIFY ********
	// If any of these fields is changed, then the current file version ID
	// MUST be changed!!!

	/** name for this mesh */
	public String name = "";

	/** unique mesh ID */
	public transient int mid = 0;
	public transient boolean useVBO;

	/** number of faces (triangles) */
	int num_faces;

	/** number of vertices */
	int num_vertices;

	/** number of indexes */
	int num_indices;

	/** true if all build-time norm/vert/texcoords are added */
	boolean finished = false;

	/** vertex positions (x,y,z per vertex) */
	IntBuffer vertexBuffer = null;

	IntBuffer normalBuffer = null;
	IntBuffer colorBuffer = null;
	IntBuffer texBuffer = null;

	/** vertex indices (to triangulate faces) */
	ShortBuffer indexBuffer = null;

	// ******** END SERIALIZED SECTION ********

	// VBO buffer IDs
	transient public int vertVBOId = 0;
	transient public int indexVBOId = 0;
	transient public int normVBOId = 0;
	transient public int texVBOId = 0;
	transient public int colorVBOId = 0;
	/**
	 * A single scratch array shared by all meshes for glGenBuffers and glDeleteBuffers, so these
	 * calls must all come from the one GL thread.
	 */
	private static int[] vbo = new int[1];

	/* mesh bounding box */
	public Vec3 bounds_min = new Vec3();
	public Vec3 bounds_max = new Vec3();

	/** center of bounding box */
	public Vec3 center = new Vec3();

	/** center of mass */
	public Vec3 center_mass = new Vec3();

	/** size in each dimension */
	public Vec3 size = new Vec3();

	/* rendering attributes */
	public int renderMode = GameRenderer.SMOOTH;

	/** Texture for this mesh (NULL for no texture) */
	transient public GLTexture texture = null;
	transient public int texture_num = 0;

	private static int next_mid;

	/**
	 * create an empty mesh
	 */
	public GLMesh() {
		// IDs count up for the life of the process and are not saved, so a loaded mesh keeps mid
		// 0.
		mid = next_mid++;
		useVBO = useVBODefault;
	}

	/**
	 * create new mesh with max face count
	 * 
	 * @param num_faces
	 */
	public GLMesh(int num_faces) {
		// Reserves three unshared vertices per triangle. For example, 10 faces give 30 vertices, a
		// 90-int vertex buffer and a 30-short index buffer.
		init(num_faces * 3, num_faces);
	}

	/**
	 * create new mesh with max intex (vertices) and face count. Note that it is
	 * not possible to add more vertices or faces after construction; the total
	 * amount of these must be known beforehand.
	 * 
	 * @param num_verts
	 * @param num_faces
	 */
	public GLMesh(int num_verts, int num_faces) {
		init(num_verts, num_faces);
	}

	/**
	 * Buffer sizes are fixed here, and adding more vertices or indices than reserved throws
	 * BufferOverflowException. Normal, color and texture buffers are created only on first use.
	 */
	private void init(int num_verts, int num_faces) {
		mid = next_mid++;
		useVBO = useVBODefault;
		num_vertices = num_verts;
		this.num_faces = num_faces;
		num_indices = 0;
		vertexBuffer = allocateIntBuffer(num_vertices * 3);
		indexBuffer = allocateShortBuffer(num_faces * 3);
	}

	/**
	 * guarantee allocation of normal buffer. If normals are supplied, they MUST
	 * be supplied for each vertex
	 */
	void allocateNormalBuffer() {
		// Normals are written at the normal buffer's own position, not at the vertex index. If the
		// first vertices had no normal, later normals land on the wrong vertices.
		if (normalBuffer == null) {
			normalBuffer = allocateIntBuffer(num_vertices * 3);
		}
	}

	/**
	 * guarantee allocation of color buffer. If colors are supplied, they MUST
	 * be supplied for each vertex
	 */
	void allocateColorBuffer() {
		if (colorBuffer == null) {
			colorBuffer = allocateIntBuffer(num_vertices * 4);
		}
	}

	/**
	 * guarantee allocation of texture buffer. If textures are supplied, they
	 * MUST be supplied for each vertex
	 */
	void allocateTexBuffer() {
		if (texBuffer == null) {
			texBuffer = allocateIntBuffer(num_vertices * 2);
		}
	}

	/**
	 * API wrapper for allocating a direct buffer containing a given number
	 * (sz) of INTs.
	 * 
	 * @param sz
	 * @return direct int buffer
	 */
	static IntBuffer allocateIntBuffer(int sz) {
		// sz counts ints at four bytes each, so 90 ints take 360 bytes.
		ByteBuffer bb = allocateBuffer(sz * 4);
		return bb.asIntBuffer();
	}

	/**
	 * API wrapper for allocating a direct buffer containing a given number (sz)
	 * of SHORTs.
	 * 
	 * @param sz
	 * @return direct short buffer
	 */
	static ShortBuffer allocateShortBuffer(int sz) {
		ByteBuffer bb = allocateBuffer(sz * 2);
		return bb.asShortBuffer();
	}

	/**
	 * API wrapper for allocating a direct buffer containing a given number (sz)
	 * of BYTEs.
	 * 
	 * @param sz
	 * @return direct byte buffer with native byte order
	 */
	static ByteBuffer allocateBuffer(int sz) {
		// OpenGL reads these bytes in place, so they must sit in a direct buffer in the platform's
		// byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(sz);
		bb.order(ByteOrder.nativeOrder());
		return bb;
	}

	/**
	 * add a vertex to this mesh. This method may only be called during
	 * construction.
	 * 
	 * @param vert
	 */
	public void addVertex(Vec3 vert) {
		addVertex(vert, (Vec3) null, (Vec2) null);
	}

	/**
	 * add a vertex and normal to this mesh. This method may only be called
	 * during construction. All vertices must include normals if they are to be
	 * included.
	 * 
	 * @param vert
	 * @param norm
	 */
	public void addVertex(Vec3 vert, Vec3 norm) {
		addVertex(vert, norm, (Vec2) null);
	}

	/**
	 * add a normal/vertex/color to this mesh. This method may only be called
	 * during construction. All vertices must include colors if they are to be
	 * included.
	 * 
	 * @param vert
	 * @param norm
	 * @param color
	 */
	public void addVertex(Vec3 vert, Vec3 norm, GLColor color) {
		vert.put(vertexBuffer);
		if (norm != null) {
			allocateNormalBuffer();
			norm.put(normalBuffer);
		}
		if (color != null) {
			allocateColorBuffer();
			color.put(colorBuffer);
		}
	}

	/**
	 * add a vertex and texture coords to this mesh. This method may only be
	 * called during construction. All vertices must include texcoords if they
	 * are to be included.
	 * 
	 * @param vert
	 * @param norm
	 * @param tex
	 */
	public void addVertex(Vec3 vert, Vec3 norm, Vec2 tex) {
		vert.put(vertexBuffer);
		if (norm != null) {
			allocateNormalBuffer();
			norm.put(normalBuffer);
		}
		if (tex != null) {
			allocateTexBuffer();
			tex.put(texBuffer);
		}
	}

	/**
	 * add a vertex/color to this mesh. This method may only be called during
	 * construction. All vertices must include colors if they are to be
	 * included.
	 * 
	 * @param vert
	 * @param color
	 */
	public void addVertex(Vec3 vert, GLColor color) {
		addVertex(vert, null, color);
	}

	/**
	 * add indices of a new triangular face to this mesh. This method may only
	 * be called during construction.
	 * 
	 * @param i0
	 * @param i1
	 * @param i2
	 */
	public void addFace(int i0, int i1, int i2) {
		// The cast keeps the low 16 bits, which GL_UNSIGNED_SHORT reads back as unsigned, so
		// indices from 0 to 65535 can be drawn.
		indexBuffer.put((short) i0);
		indexBuffer.put((short) i1);
		indexBuffer.put((short) i2);
		num_indices += 3;
	}

	/**
	 * add indices of a new quad to this mesh. It will be converted to two
	 * triangles and added. This method may only be called during construction.
	 */
	public void addFace(int i0, int i1, int i2, int i3) {
		// Both triangles share the diagonal i1-i3 and keep the quad's winding order. Each quad
		// uses two of the face slots reserved at construction.
		addFace(i0, i1, i3);
		addFace(i1, i2, i3);
	}

	/**
	 * Finish this mesh; all vertices must be added before calling this routine.
	 */
	public void finish() {
		// Runs at most once per mesh. finished is saved with the mesh, so a mesh loaded after
		// being finished skips this block.
		if (!finished) {
			finished = true;
			// A normal buffer holding fewer values than the vertex buffer means normals were given
			// for only some vertices. This compare relies on each put advancing its buffer's
			// position.
			if (normalBuffer != null
					&& normalBuffer.position() < vertexBuffer.position()) {
				// normals not specified, calculate them
				calcNormals();
			}
			renderMode = GameRenderer.SMOOTH;
			if (normalBuffer != null && normalBuffer.position() > 0) {
				renderMode |= GameRenderer.NORMALS;
			}
			if (colorBuffer != null && colorBuffer.position() > 0) {
				renderMode |= GameRenderer.COLORS;
			}
			if (texBuffer != null && texBuffer.position() > 0) {
				renderMode |= GameRenderer.TEXTURES;
			}
			if (useVBO) {
				renderMode |= GameRenderer.VBOS;
			}
			// Rewinding matters because the gl*Pointer calls read from each buffer's current
			// position, and glBufferData in initVBO uploads from it too.
			vertexBuffer.position(0);
			indexBuffer.position(0);
			if (normalBuffer != null) {
				normalBuffer.position(0);
			}
			if (colorBuffer != null) {
				colorBuffer.position(0);
			}
			if (texBuffer != null) {
				texBuffer.position(0);
			}
			calcBBox();
		}
	}

	/**
	 * reset the normal buffer and set up per-face normal storage; the normals
	 * themselves are not computed
	 */
	public void calcNormals() {
		normalBuffer.position(0);
		Vec3[] face_normals = new Vec3[num_faces];
		for (int f = 0; f < num_faces; f++) {
			face_normals[f] = new Vec3();
		}
	}

	/**
	 * Update the bounding box (after any vertices have been moved).
	 */
	public void calcBBox() {
		center_mass.x = 0;
		center_mass.y = 0;
		center_mass.z = 0;
		bounds_min.x = Integer.MAX_VALUE;
		bounds_min.y = Integer.MAX_VALUE;
		bounds_min.z = Integer.MAX_VALUE;
		bounds_max.x = Integer.MIN_VALUE;
		bounds_max.y = Integer.MIN_VALUE;
		bounds_max.z = Integer.MIN_VALUE;
		Vec3 v = new Vec3();
		int p;
		// Runs over every reserved vertex slot. Slots never filled hold zero, because direct
		// buffers start zeroed, so they still count toward the box and the center of mass.
		for (int i = 0; i < num_vertices; i++) {
			p = i * 3;
			v.x = vertexBuffer.get(p++);
			v.y = vertexBuffer.get(p++);
			v.z = vertexBuffer.get(p++);
			center_mass.add(v, center_mass);
			bounds_min.minimum(v, bounds_min);
			bounds_max.maximum(v, bounds_max);
		}
		// The average is taken by multiplying with the fixed-point reciprocal of the vertex count,
		// so its precision drops as the count grows.
		center_mass.scale(FP.floatToFP(1.0f / num_vertices), center_mass);
		bounds_max.delta(bounds_min, size);
		// Center is (min + max) / 2 per axis. For example, min x -2.0 and max x 4.0 give center x
		// 1.0.
		bounds_min.add(bounds_max, center);
		center.scale(FP.floatToFP(0.5f), center);
		Log.d("CHE", "GLMesh.calcBBox(): " + name + "[" + mid + "]" + " min="
				+ bounds_min + " max=" + bounds_max + " ctr=" + center
				+ " size=" + size);
		Log.d("CHE", "GLMesh '" + name + "' verts=" + num_vertices + " index="
				+ num_indices);
	}

	/**
	 * Transform all vertices in this mesh.
	 * 
	 * @param matrix
	 */
	public void transform(M4 matrix) {
		// Uses absolute get and put, so buffer positions stay unchanged. Copies already uploaded
		// to VBOs are not updated until initVBO runs again.
		Vec3 v = new Vec3();
		for (int i = 0; i < num_vertices; i++) {
			int p = i * 3;
			v.x = vertexBuffer.get(p);
			v.y = vertexBuffer.get(p + 1);
			v.z = vertexBuffer.get(p + 2);
			matrix.multiply(v, v);
			vertexBuffer.put(p, v.x);
			vertexBuffer.put(p + 1, v.y);
			vertexBuffer.put(p + 2, v.z);
		}
		calcBBox();
	}

	/**
	 * translate all vertices in this mesh
	 * 
	 * @param delta
	 */
	public void translate(Vec3 delta) {
		M4 matrix = new M4();
		matrix.translate(delta);
		transform(matrix);
	}

	/**
	 * translate all vertices in this mesh so that the center is at 0,0,0
	 */
	public void toOrigin() {
		Vec3 delta = new Vec3(center);
		// -65536 is -1.0 in the 16.16 fixed-point format of GL_FIXED, so this negates the center.
		delta.scale(-65536, delta);
		translate(delta);
	}

	/**
	 * set the texture for this mesh
	 * 
	 * @param tex
	 * @param num
	 */
	public void setTexture(GLTexture tex, int num) {
		texture = tex;
		texture_num = num;
	}

	/**
	 * set this mesh's texture to texture #0
	 * 
	 * @param tex
	 */
	public void setTexture(GLTexture tex) {
		texture = tex;
		texture_num = 0;
	}

	/**
	 * @return the texture
	 */
	public GLTexture getTexture() {
		return texture;
	}

	public void initGL(GL10 gl) {
		// VBOs need the GL11 interface. On a plain GL10 context nothing is uploaded, and draw
		// keeps using client-side buffers.
		if (useVBO && gl instanceof GL11) {
			initVBO((GL11) gl);
		}
	}

	public void cleanupGL(GL10 gl) {
		if (useVBO && gl instanceof GL11) {
			freeVBO((GL11) gl);
		}
	}

	/**
	 * draw this mesh using the given OpenGLES context
	 * 
	 * @param gl
	 */
	public void draw(GL10 gl) {
		GameRenderer.theRenderer.setRenderMode(gl, renderMode);
		if (texture != null) {
			texture.bind(texture_num);
		}
		// The path is chosen by whether buffers were uploaded, not by useVBO. A mesh marked for
		// VBOs draws from the client-side buffers until initVBO has run, and again after freeVBO.
		if (vertVBOId == 0) {
			// glDrawElements
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
			if (normalBuffer != null) {
				gl.glNormalPointer(GL10.GL_FIXED, 0, normalBuffer);
			}
			if (colorBuffer != null) {
				gl.glColorPointer(4, GL10.GL_FIXED, 0, colorBuffer);
			}
			if (texBuffer != null) {
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
			}
			// Only num_indices entries are drawn, so unused face slots at the end of the index
			// buffer are ignored.
			gl.glDrawElements(GL10.GL_TRIANGLES, num_indices,
					GL10.GL_UNSIGNED_SHORT, indexBuffer);
		} else {
			// VBO version
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertVBOId);
			gl11.glVertexPointer(3, GL10.GL_FIXED, 0, 0);
			if (normalBuffer != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normVBOId);
				gl11.glNormalPointer(GL10.GL_FIXED, 0, 0);
			}
			if (colorBuffer != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorVBOId);
				gl11.glColorPointer(4, GL10.GL_FIXED, 0, 0);
			}
			if (texBuffer != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVBOId);
				gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
			}
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOId);
			gl11.glDrawElements(GL10.GL_TRIANGLES, num_indices,
					GL10.GL_UNSIGNED_SHORT, 0);
		}
	}

	public boolean usingVBO() {
		// True only after initVBO has uploaded data for a mesh with useVBO set.
		return useVBO && vertVBOId != 0;
	}

	// upload mesh data to VBOs (sizes are in bytes)
	public void initVBO(GL11 gl) {
		// Earlier buffers are freed first so a repeated call does not leave the old IDs allocated.
		// This must follow finish(), since glBufferData copies from each buffer's current
		// position.
		if (useVBO) {
			int vert_size;
			freeVBO(gl);
			gl.glGenBuffers(1, vbo, 0);
			vertVBOId = vbo[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertVBOId);
			// Sizes are in bytes: ints take 4 and shorts 2, so 30 vertices upload 360 bytes of
			// positions.
			vert_size = 4 * vertexBuffer.capacity();
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, vert_size, vertexBuffer,
					GL11.GL_STATIC_DRAW);
			if (normalBuffer != null) {
				gl.glGenBuffers(1, vbo, 0);
				normVBOId = vbo[0];
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normVBOId);
				int norm_size = 4 * normalBuffer.capacity();
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, norm_size, normalBuffer,
						GL11.GL_STATIC_DRAW);
			}
			if (texBuffer != null) {
				gl.glGenBuffers(1, vbo, 0);
				texVBOId = vbo[0];
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVBOId);
				int tex_size = 4 * texBuffer.capacity();
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, tex_size, texBuffer,
						GL11.GL_STATIC_DRAW);
			}
			if (colorBuffer != null) {
				gl.glGenBuffers(1, vbo, 0);
				colorVBOId = vbo[0];
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorVBOId);
				int color_size = 4 * colorBuffer.capacity();
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, color_size, colorBuffer,
						GL11.GL_STATIC_DRAW);
			}
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0); // unbind the buffer

			// index buffer
			gl.glGenBuffers(1, vbo, 0);
			indexVBOId = vbo[0];
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOId);
			int index_size = 2 * indexBuffer.capacity();
			gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, index_size,
					indexBuffer, GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0); // unbind the
																// buffer

			renderMode |= GameRenderer.VBOS;
		}
	}

	// forget VBO data
	public void forgetVBO() {
		// Drops the IDs without calling OpenGL. draw then falls back to client-side buffers, and
		// any GPU buffers still held are not released by this call.
		vertVBOId = 0;
		normVBOId = 0;
		texVBOId = 0;
		colorVBOId = 0;
		indexVBOId = 0;
	}

	// free VBO data from graphics card
	public void freeVBO(GL11 gl) {
		// An ID of 0 means no buffer was generated for that attribute, so only nonzero IDs are
		// deleted.
		if (vertVBOId != 0) {
			vbo[0] = vertVBOId;
			gl.glDeleteBuffers(1, vbo, 0);
		}
		if (normVBOId != 0) {
			vbo[0] = normVBOId;
			gl.glDeleteBuffers(1, vbo, 0);
		}
		if (texVBOId != 0) {
			vbo[0] = texVBOId;
			gl.glDeleteBuffers(1, vbo, 0);
		}
		if (colorVBOId != 0) {
			vbo[0] = colorVBOId;
			gl.glDeleteBuffers(1, vbo, 0);
		}
		if (indexVBOId != 0) {
			vbo[0] = indexVBOId;
			gl.glDeleteBuffers(1, vbo, 0);
		}
		forgetVBO();
	}

	/**
	 * @return number of vertices
	 */
	public int getNumVertices() {
		return num_vertices;
	}

	/**
	 * @return number of faces
	 */
	public int getNumFaces() {
		return num_faces;
	}

	/**
	 * @return number of triangle indexes
	 */
	public int getNumIndices() {
		return num_indices;
	}

	/**
	 * @return vertex buffer
	 */
	public IntBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	/**
	 * @return normal buffer
	 */
	public IntBuffer getNormalBuffer() {
		return normalBuffer;
	}

	/**
	 * @return per-vertex color buffer
	 */
	public IntBuffer getColorBuffer() {
		return colorBuffer;
	}

	/**
	 * @return texture coord buffer
	 */
	public IntBuffer getTexBuffer() {
		return texBuffer;
	}

	/**
	 * @return index buffer
	 */
	public ShortBuffer getIndexBuffer() {
		return indexBuffer;
	}

	/**
	 * write debugging information about this mesh to the application log
	 */
	public void dump() {
		Log.d("CHE", "GLMesh.dump() " + name + "[" + mid + "]" + " verts="
				+ vertexBuffer.capacity() / 3 + " norms="
				+ ((normalBuffer == null) ? "--" : normalBuffer.capacity() / 3)
				+ " colors="
				+ ((colorBuffer == null) ? "--" : colorBuffer.capacity() / 4));
		Vec3 v = new Vec3();
		Log.d("CHE", "-- verts:");
		// Iterates the full capacity, including slots that were never filled.
		for (int i = 0; i < vertexBuffer.capacity(); i += 3) {
			v.x = vertexBuffer.get(i);
			v.y = vertexBuffer.get(i + 1);
			v.z = vertexBuffer.get(i + 2);
			Log.d("CHE", "--   " + (i / 3) + "=" + v);
		}
		Log.d("CHE", "-- norms:");
		if (normalBuffer != null) {
			for (int i = 0; i < normalBuffer.capacity(); i += 3) {
				v.x = normalBuffer.get(i);
				v.y = normalBuffer.get(i + 1);
				v.z = normalBuffer.get(i + 2);
				Log.d("CHE", "--   " + (i / 3) + "=" + v);
			}
		}
		Log.d("CHE", "-- colors:");
		if (colorBuffer != null) {
			for (int i = 0; i < colorBuffer.capacity(); i += 4) {
				v.x = colorBuffer.get(i);
				v.y = colorBuffer.get(i + 1);
				v.z = colorBuffer.get(i + 2);
				Log.d("CHE", "--   " + (i / 4) + "=" + v);
			}
		}
		Log.d("CHE", "-- texcoords:");
		if (texBuffer != null) {
			for (int i = 0; i < texBuffer.capacity(); i += 2) {
				v.x = texBuffer.get(i);
				v.y = texBuffer.get(i + 1);
				v.z = 0;
				Log.d("CHE", "--   " + (i / 2) + "=" + v);
			}
		}
		Log.d("CHE", "-- faces:");
		for (int i = 0; i < indexBuffer.capacity(); i += 3) {
			int i0 = indexBuffer.get(i);
			int i1 = indexBuffer.get(i + 1);
			int i2 = indexBuffer.get(i + 2);
			Log.d("CHE", "--  " + (i / 3) + "=<" + i0 + "," + i1 + "," + i2
					+ ">");
		}
	}

	/**
	 * write debugging information about specified faces of this mesh to the
	 * application log
	 */
	public void dumpFaces(int f0, int f1) {
		Log.d("CHE", "GLMesh.dumpFaces() " + name + " [" + f0 + "," + f1 + "]");
		Vec3 v0 = new Vec3();
		Vec3 v1 = new Vec3();
		Vec3 v2 = new Vec3();
		// f0 and f1 are both inclusive face numbers. Each index is multiplied by 3 to get its
		// offset in the vertex buffer.
		for (int f = f0; f <= f1; f++) {
			int fbase = f * 3;
			int i0 = indexBuffer.get(fbase) * 3;
			v0.x = vertexBuffer.get(i0);
			v0.y = vertexBuffer.get(i0 + 1);
			v0.z = vertexBuffer.get(i0 + 2);
			int i1 = indexBuffer.get(fbase + 1) * 3;
			v1.x = vertexBuffer.get(i1);
			v1.y = vertexBuffer.get(i1 + 1);
			v1.z = vertexBuffer.get(i1 + 2);
			int i2 = indexBuffer.get(fbase + 2) * 3;
			v2.x = vertexBuffer.get(i2);
			v2.y = vertexBuffer.get(i2 + 1);
			v2.z = vertexBuffer.get(i2 + 2);
			Log.d("CHE", "--   " + f + "(" + fbase + ") = [" + i0 + "," + i1
					+ "," + i2 + "] = " + v0 + " " + v1 + " " + v2);
		}
	}

	public void save(File file) throws Exception {
		OutputStream fos = new FileOutputStream(file);
		try {
			save(fos);
		} finally {
			fos.close();
		}
	}

	public void save(OutputStream out) throws Exception {
		ObjectOutputStream obj_out;
		obj_out = new ObjectOutputStream(out);
		obj_out.writeObject(this);
	}

	public static GLMesh load(File file) throws Exception {
		GLMesh mesh;
		InputStream fis = new FileInputStream(file);
		try {
			mesh = load(fis);
		} finally {
			fis.close();
		}
		return mesh;
	}

	public static GLMesh load(String asset, Context context) throws Exception {
		GLMesh mesh;
		InputStream stream = context.getAssets().open(asset);
		try {
			mesh = load(stream);
		} finally {
			stream.close();
		}
		return mesh;
	}

	public static GLMesh load(InputStream in) throws Exception {
		GLMesh mesh;
		SystemClock.uptimeMillis();
		ObjectInputStream obj_in;
		obj_in = new ObjectInputStream(in);
		mesh = (GLMesh) obj_in.readObject();
		SystemClock.uptimeMillis();
		return mesh;
	}

	public static ObjectInputStream openForLoad(String asset, Context context)
			throws Exception {
		InputStream in = context.getAssets().open(asset);
		ObjectInputStream obj_in = new ObjectInputStream(in);
		return obj_in;
	}

	public static ObjectOutputStream openForSave(File outfile) throws Exception {
		FileOutputStream out = new FileOutputStream(outfile);
		ObjectOutputStream obj_out = new ObjectOutputStream(out);
		return obj_out;
	}

	/**
	 * The stream layout is defined entirely by this method and readObject, which must write and
	 * read the same fields in the same order. Each buffer is stored as its capacity followed by
	 * its raw bytes, or as -1 when the buffer is absent.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		Log.d("CHE", "GLMesh.writeObject [%s] v=%d f=%d i=%d", name,
				num_vertices, num_faces, num_indices);
		out.writeLong(serialVersionUID);
		out.writeUnshared(name);
		out.writeInt(renderMode);
		out.writeBoolean(finished);
		out.writeInt(num_faces);
		out.writeInt(num_vertices);
		out.writeInt(num_indices);
		out.writeInt((vertexBuffer == null) ? -1 : vertexBuffer.capacity());
		if (vertexBuffer != null) {
			writeIntBuffer(out, vertexBuffer);
		}
		out.writeInt((normalBuffer == null) ? -1 : normalBuffer.capacity());
		if (normalBuffer != null) {
			writeIntBuffer(out, normalBuffer);
		}
		out.writeInt((colorBuffer == null) ? -1 : colorBuffer.capacity());
		if (colorBuffer != null) {
			writeIntBuffer(out, colorBuffer);
		}
		out.writeInt((texBuffer == null) ? -1 : texBuffer.capacity());
		if (texBuffer != null) {
			writeIntBuffer(out, texBuffer);
		}
		out.writeInt((indexBuffer == null) ? -1 : indexBuffer.capacity());
		if (indexBuffer != null) {
			writeShortBuffer(out, indexBuffer);
		}
		out.writeUnshared(bounds_min);
		out.writeUnshared(bounds_max);
		out.writeUnshared(center);
		out.writeUnshared(center_mass);
		out.writeUnshared(size);
		Log.d("CHE", "GLMesh.writeObject done");
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		int count;
		// The first long of the custom layout is this ID, so data written under another ID is
		// rejected here rather than misread.
		if (in.readLong() != serialVersionUID) {
			throw new IOException("GLMesh serial version mismatch");
		}
		name = (String) in.readObject();
		renderMode = in.readInt();
		finished = in.readBoolean();
		num_faces = in.readInt();
		num_vertices = in.readInt();
		num_indices = in.readInt();
		count = in.readInt();
		if (count >= 0) {
			vertexBuffer = readIntBuffer(in, count);
		}
		count = in.readInt();
		if (count >= 0) {
			normalBuffer = readIntBuffer(in, count);
		}
		count = in.readInt();
		if (count >= 0) {
			colorBuffer = readIntBuffer(in, count);
		}
		count = in.readInt();
		if (count >= 0) {
			texBuffer = readIntBuffer(in, count);
		}
		count = in.readInt();
		if (count >= 0) {
			indexBuffer = readShortBuffer(in, count);
		}
		bounds_min = (Vec3) in.readUnshared();
		bounds_max = (Vec3) in.readUnshared();
		center = (Vec3) in.readUnshared();
		center_mass = (Vec3) in.readUnshared();
		size = (Vec3) in.readUnshared();
		// Deserialization never runs this class's constructor or field initializers, so every
		// transient field comes back as 0, false or null. useVBO is restored here, while mid,
		// texture and the VBO IDs stay 0 until set again.
		useVBO = useVBODefault;
	}

	/**
	 * Writes the whole capacity, not only the filled part, in native byte order, so a file reads
	 * back correctly only on a device with the same byte order. It rewinds buf as a side effect,
	 * so saving before finish() would lose the build positions.
	 */
	private static void writeIntBuffer(ObjectOutputStream out, IntBuffer buf)
			throws IOException {
		byte[] bytes = new byte[buf.capacity() * 4];
		ByteBuffer bbuf = ByteBuffer.wrap(bytes);
		bbuf.order(ByteOrder.nativeOrder());
		buf.position(0);
		for (int i = 0; i < buf.capacity(); i++) {
			bbuf.putInt(buf.get(i));
		}
		out.write(bytes);
	}

	private static void writeShortBuffer(ObjectOutputStream out,
			ShortBuffer buf) throws IOException {
		byte[] bytes = new byte[buf.capacity() * 2];
		ByteBuffer bbuf = ByteBuffer.wrap(bytes);
		bbuf.order(ByteOrder.nativeOrder());
		buf.position(0);
		for (int i = 0; i < buf.capacity(); i++) {
			bbuf.putShort(buf.get(i));
		}
		out.write(bytes);
	}

	/**
	 * count comes from the stream. The returned buffer is direct, native-order and positioned at
	 * 0, the same as a buffer from allocateIntBuffer.
	 */
	private static IntBuffer readIntBuffer(ObjectInputStream in, int count)
			throws IOException {
		byte[] bytes = new byte[count * 4];
		in.readFully(bytes);
		ByteBuffer bbuf = allocateBuffer(bytes.length);
		bbuf.put(bytes);
		bbuf.position(0);
		IntBuffer buf = bbuf.asIntBuffer();
		assert buf.isDirect();
		assert buf.capacity() == count;
		return buf;
	}

	private static ShortBuffer readShortBuffer(ObjectInputStream in, int count)
			throws IOException {
		byte[] bytes = new byte[count * 2];
		in.readFully(bytes);
		ByteBuffer bbuf = allocateBuffer(bytes.length);
		bbuf.put(bytes);
		bbuf.position(0);
		ShortBuffer buf = bbuf.asShortBuffer();
		assert buf.isDirect();
		assert buf.capacity() == count;
		return buf;
	}
}
