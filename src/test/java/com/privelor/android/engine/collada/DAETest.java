/*
 * Tests the COLLADA loader. An inline document is parsed into a DAE, and elements are looked up by
 * id. A geometry is turned into a GLMesh, and the test checks that skin and animation references
 * point to the same source objects the id lookup returns. The mesh is then saved and loaded back,
 * and transforms are checked against the mesh's bounds and centre. Coordinates are fixed point, so
 * a document value of 1 reads back as 65536.
 */
package com.privelor.android.engine.collada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.M4;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLAnimMesh;
import com.privelor.android.engine.gl.GLMesh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric only because GLMesh.load calls SystemClock.
@RunWith(RobolectricTestRunner.class)
public class DAETest {

	// One quad at y 1..2 (away from the origin), skinned to one bone, with one animation.
	static final String DOC = "<COLLADA>"
			+ "<library_geometries><geometry id='box' name='Box'><mesh>"
			+ "<source id='box-pos'><float_array id='box-pos-a' count='12'>1 1 1  2 1 1  2 2 1  1 2 1</float_array>"
			+ "<technique_common><accessor count='4' stride='3'/></technique_common></source>"
			+ "<source id='box-nrm'><float_array id='box-nrm-a' count='3'>0 0 1</float_array>"
			+ "<technique_common><accessor count='1' stride='3'/></technique_common></source>"
			+ "<vertices id='box-vtx'><input semantic='POSITION' source='#box-pos'/></vertices>"
			+ "<polygons count='1'><input semantic='VERTEX' source='#box-vtx' offset='0'/>"
			+ "<input semantic='NORMAL' source='#box-nrm' offset='1'/><p>0 0 1 0 2 0 3 0</p></polygons>"
			+ "</mesh></geometry></library_geometries>"
			+ "<library_controllers><controller id='skin'><skin source='#box'>"
			+ "<source id='skin-joints'><Name_array id='skin-joints-a' count='1'>Bone</Name_array></source>"
			+ "<source id='skin-ibm'><float_array id='skin-ibm-a' count='16'>1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1</float_array>"
			+ "<technique_common><accessor count='1' stride='16'/></technique_common></source>"
			+ "<source id='skin-w'><float_array id='skin-w-a' count='1'>1</float_array></source>"
			+ "<joints><input semantic='JOINT' source='#skin-joints'/><input semantic='INV_BIND_MATRIX' source='#skin-ibm'/></joints>"
			+ "<vertex_weights count='4'><input semantic='WEIGHT' source='#skin-w' offset='1'/></vertex_weights>"
			+ "</skin></controller></library_controllers>"
			+ "<library_animations><animation id='anim'>"
			+ "<source id='anim-in'><float_array id='anim-in-a' count='2'>0 1</float_array></source>"
			+ "<source id='anim-out'><float_array id='anim-out-a' count='2'>0 90</float_array></source>"
			+ "<sampler id='anim-s'><input semantic='INPUT' source='#anim-in'/><input semantic='OUTPUT' source='#anim-out'/></sampler>"
			+ "<channel source='#anim-s' target='Bone/rotateZ.ANGLE'/>"
			+ "</animation></library_animations></COLLADA>";

	/**
	 * Encodes the text as UTF-8 and hands the stream to DAE.load, which throws DAE.Error for input
	 * that is not COLLADA or not well-formed XML.
	 */
	static DAE parse(String doc) throws Exception {
		return DAE.load(new ByteArrayInputStream(doc.getBytes("UTF-8")));
	}

	/**
	 * Parses DOC anew on every call, so a test that transforms the mesh works on a mesh from its
	 * own parse.
	 */
	static GLMesh boxMesh() throws Exception {
		return ((Geometry) parse(DOC).getById("box")).asMesh();
	}

	/**
	 * Builds both sides as one string so that a failure shows all three components together.
	 * Values are fixed point, so 65536 means 1.0.
	 */
	public static void assertVec(int x, int y, int z, Vec3 v) {
		assertEquals("(" + x + "," + y + "," + z + ")", "(" + v.x + "," + v.y + "," + v.z + ")");
	}

	@Test
	public void parsesMeshAndResolvesSkinAndAnimationById() throws Exception {
		DAE dae = parse(DOC);
		// The '#' form, as written in source attributes, finds the same element as the bare "box"
		// used in boxMesh.
		GLMesh mesh = ((Geometry) dae.getById("#box")).asMesh();
		assertEquals("box", mesh.name);
		assertEquals(2, mesh.getNumFaces()); // the quad split in two
		assertEquals(4, mesh.getNumVertices());
		// Two triangles take 3 indices each, while the 4 vertices are shared between them.
		assertEquals(6, mesh.getNumIndices());
		assertEquals(4, mesh.renderMode & 4); // normals from the polygons' input
		// The positions span x 1..2, y 1..2 and z 1, so min is (1,1,1) and max is (2,2,1), each
		// scaled by 65536.
		assertVec(65536, 65536, 65536, mesh.bounds_min);
		assertVec(2 * 65536, 2 * 65536, 65536, mesh.bounds_max);

		Controller skin = (Controller) dae.getById("skin");
		// The three sources are joints, inverse bind matrices and weights.
		assertEquals(3, skin.getSources().size());
		// The joints inputs resolve their '#' references to the very objects registered under
		// those ids, not to copies.
		assertSame(dae.getById("skin-joints"), skin.getJoints().joints);
		assertSame(dae.getById("skin-ibm"), skin.getJoints().ibm);
		assertArrayEquals(new String[] { "Bone" }, skin.getJoints().joints.getNameArray().get());
		// The stride of 16 is taken from the accessor, one 4x4 matrix per joint.
		assertEquals(16, skin.getJoints().ibm.getStride());

		Animation anim = (Animation) dae.getById("anim");
		assertSame(dae.getById("anim-in"), anim.getSampler().input);
		assertSame(dae.getById("anim-out"), anim.getSampler().output);
		assertSame(anim.getSampler(), anim.getChannel().sampler);
		// The target 'Bone/rotateZ.ANGLE' is split into the part before '/', the sid path between
		// '/' and '.', and the field after '.'.
		assertEquals("Bone", anim.getChannel().target_id);
		assertEquals("ANGLE", anim.getChannel().target_field);
		assertArrayEquals(new String[] { "rotateZ" }, anim.getChannel().target_sid);
		assertArrayEquals(new float[] { 0, 90 }, anim.getSampler().output.getFloatArray().get(), 0f);

		// One input has a root other than COLLADA, and the other is an unclosed COLLADA element.
		// fail(bad) is reached only if parse returns without throwing.
		for (String bad : new String[] { "<mesh/>", "<COLLADA>" }) {
			try {
				parse(bad);
				fail(bad);
			} catch (DAE.Error e) {
				// not COLLADA, or not XML
			}
		}
	}

	@Test
	public void nestedAnimationsAndSharedOffsetsParse() throws Exception {
		// a parent animation with its own sampler and channel, and a child with others
		DAE dae = parse("<COLLADA><library_animations><animation id='walk'>"
				+ "<source id='w-in'/><sampler id='w-s'><input semantic='INPUT' source='#w-in'/></sampler>"
				+ "<channel source='#w-s' target='Body/loc.X'/>"
				+ "<animation id='leg'><source id='l-in'/><sampler id='l-s'><input semantic='INPUT' source='#l-in'/></sampler>"
				+ "<channel source='#l-s' target='Leg/rot.ANGLE'/></animation>"
				+ "</animation></library_animations></COLLADA>");
		// The parent counts only its own source. Its sampler and channel stay its own, even though
		// the child animation declares others inside it.
		Animation walk = (Animation) dae.getById("walk");
		assertEquals(1, walk.getSources().size());
		assertSame(dae.getById("w-s"), walk.getSampler());
		assertEquals("Body", walk.getChannel().target_id);
		assertEquals("Leg", ((Animation) dae.getById("leg")).getChannel().target_id);

		// vertex and normal share offset 0, so each vertex takes one index
		GLMesh mesh = ((Geometry) parse("<COLLADA><library_geometries><geometry id='tri'><mesh>"
				+ "<source id='t-pos'><float_array count='9'>0 0 0  1 0 0  0 1 0</float_array>"
				+ "<technique_common><accessor count='3' stride='3'/></technique_common></source>"
				+ "<source id='t-nrm'><float_array count='9'>0 0 1  0 0 1  0 0 1</float_array>"
				+ "<technique_common><accessor count='3' stride='3'/></technique_common></source>"
				+ "<vertices id='t-vtx'><input semantic='POSITION' source='#t-pos'/></vertices>"
				+ "<triangles count='1'><input semantic='VERTEX' source='#t-vtx' offset='0'/>"
				+ "<input semantic='NORMAL' source='#t-nrm' offset='0'/><p>0 1 2</p></triangles>"
				+ "</mesh></geometry></library_geometries></COLLADA>").getById("tri")).asMesh();
		// With both inputs at offset 0, "0 1 2" gives one triangle whose indices serve position
		// and normal alike.
		assertEquals(1, mesh.getNumFaces());
		assertEquals(3, mesh.getNumVertices());
	}

	@Test
	public void meshSavesAndLoadsBack() throws Exception {
		GLMesh mesh = boxMesh();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mesh.save(out);
		// GLMesh.load reads back whatever save wrote, and the assertions below compare the buffers
		// with equals.
		GLMesh back = GLMesh.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("box", back.name);
		assertEquals(mesh.renderMode, back.renderMode);
		assertEquals(2, back.getNumFaces());
		assertEquals(4, back.getNumVertices());
		assertEquals(6, back.getNumIndices());
		assertEquals(mesh.getVertexBuffer(), back.getVertexBuffer());
		assertEquals(mesh.getNormalBuffer(), back.getNormalBuffer());
		assertEquals(mesh.getIndexBuffer(), back.getIndexBuffer());
		// DOC has no colour input, so no colour buffer is written or read.
		assertEquals(null, back.getColorBuffer());
		assertEquals(mesh.center.toString(), back.center.toString());
		assertVec(65536, 65536, 65536, back.bounds_min);
		assertVec(2 * 65536, 2 * 65536, 65536, back.bounds_max);

		// an animated mesh keeps looping after a reload
		GLAnimMesh anim = new GLAnimMesh(1);
		// A one-frame animated mesh built around the box. GLMesh.load must return the GLAnimMesh
		// subtype, or the cast below fails.
		anim.addMesh(mesh);
		anim.repeat = true;
		out.reset();
		anim.save(out);
		assertTrue(((GLAnimMesh) GLMesh.load(new ByteArrayInputStream(out.toByteArray()))).repeat);
	}

	@Test
	public void transformLoadsTranslateThenScale() throws Exception {
		// as PrepModels.fix_cow_mesh: lowest point to y 0, then twelvefold
		GLMesh mesh = boxMesh();
		// The translation is -bounds_min.y, which is -65536, so the lowest y becomes 0 and min
		// becomes (1,0,1).
		mesh.transform(M4.xform.translate(new Vec3(0, -mesh.bounds_min.y, 0)));
		assertVec(65536, 0, 65536, mesh.bounds_min);
		// Scaling (1,0,1)..(2,1,1) twelvefold gives min (12,0,12) and max (24,12,12).
		mesh.transform(M4.xform.scale(FP.floatToFP(12f)));
		assertVec(12 * 65536, 0, 12 * 65536, mesh.bounds_min);
		assertVec(24 * 65536, 12 * 65536, 12 * 65536, mesh.bounds_max);
		// The centre is the midpoint of the bounds: ((12+24)/2, (0+12)/2, 12) = (18,6,12).
		assertVec(18 * 65536, 6 * 65536, 12 * 65536, mesh.center);
	}
}
