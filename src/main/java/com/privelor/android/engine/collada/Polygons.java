/*
 * Turns a COLLADA <triangles> or <polygons> element into an indexed triangle mesh. The constructor
 * reads the <input> children to learn each attribute's offset within a corner's index tuple and
 * the tuple length (stride). It then parses the <p> lists into triangles. addFace gives every
 * distinct tuple a compact id, so corners that share all their indices share one mesh vertex.
 * faces holds those ids and unique_verts holds the tuples, which asMesh resolves against the
 * sources to fill a GLMesh with vertices first and faces second.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec2;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.util.Log;

import java.util.HashMap;

import org.w3c.dom.Element;

// Represents any of <triangles>, <polygons> and <polylist> elements
class Polygons extends DAEObject
{
  private Geometry geom;

  /**
   * Offset of each input within a corner's index tuple, or -1 until parseInputs sees that
   * semantic.
   */
  private int vertex_off=-1;
  private int normal_off=-1;
  private int color_off=-1;
  /**
   * Indexed by the set attribute of TEXCOORD or TEXTANGENT; only sets 0 and 1 fit.
   */
  private int tex_off[] = new int[2];
  private int textan_off[] = new int[2];
  /**
   * Indices per polygon corner: one more than the largest input offset, so inputs that share an
   * offset are counted once.
   */
  private int stride=0;
  private Vertices vertex=null;
  private Source normal_source=null;
  private Source color_source=null;
  private Source tex_source[] = new Source[2];
  private Source textan_source[] = new Source[2];
  /**
   * Maps a corner's joined index tuple, such as "5,7,", to its unique vertex id. Ids are given as
   * 0, 1, 2 and so on in order of first appearance, so the map's size is the unique vertex count.
   */
  private HashMap<String, Integer> unique_verts_map = new HashMap<String, Integer>();
  /**
   * Tuple of each unique vertex, stored at id*stride; faces holds three unique ids per face, and
   * both arrays have room for max_faces faces.
   */
  private int unique_verts[] = null;
  private int faces[]=null;
  private int num_faces=0, max_faces=0;

  public int getStride() { return(stride); }
  public int getNumFaces() { return(num_faces); }


  Polygons (DAE dae, Element elem, Geometry geom)
  {
    super(dae, elem);
    this.geom = geom;

    // Java zero-fills int arrays, so these are set to -1 to mean that no such input exists.
    tex_off[1] = tex_off[0] = -1;
    textan_off[1] = textan_off[0] = -1;
    tex_source[1] = tex_source[0] = null;
    textan_source[1] = textan_source[0] = null;

    // Runs first because stride, computed here, sizes every face and tuple buffer the parsers use.
    parseInputs();

    String tag = elem.getTagName();
    // For <polylist> nothing is parsed, so there are no faces and asMesh builds an empty mesh.
    if (tag.equals("triangles")) {
      parseTriangles(elem);
    }
    else if (tag.equals("polygons")) {
      parsePolygons(elem);
    }
    else if (tag.equals("polylist")) {
      // <polylist> is not loaded
    }
  }


  void parseInputs()
  {
    for (Element input_elem : DAE.getElems(element, "input")) {
      String semantic = input_elem.getAttribute("semantic");
      // The result is cast according to the semantic below, so a source of the wrong type throws
      // ClassCastException.
      DAEObject source = dae.getById(input_elem.getAttribute("source"));
      int offset = Integer.parseInt(input_elem.getAttribute("offset"));
      // Example: offsets 0, 0 and 1 give a stride of 2.
      stride = Math.max(stride, offset+1); // inputs may share an offset
      if (semantic.equals("VERTEX")) {
        vertex = (Vertices)source;
        vertex_off = offset;
      }
      else if (semantic.equals("NORMAL")) {
        normal_source = (Source)source;
        normal_off = offset;
      }
      else if (semantic.equals("COLOR")) {
        color_source = (Source)source;
        color_off = offset;
      }
      else if (semantic.equals("TEXCOORD")) {
        int set = 0;
        String set_s = input_elem.getAttribute("set");
        // getAttribute gives an empty string for a missing attribute, so set defaults to 0.
        if (set_s!=null && !set_s.equals("")) {
          set = Integer.parseInt(set_s);
        }
        // Sets outside 0..1 are logged and skipped, which keeps them out of the two-slot arrays.
        if (set < 0 || set >= tex_source.length) {
          Log.w("DAE", "Ignoring <input semantic=\"" + semantic + "\" set=\"" + set_s + "\">");
          continue;
        }
        tex_source[set] = (Source)source;
        tex_off[set] = offset;
      }
      else if (semantic.equals("TEXTANGENT")) {
        int set = 0;
        String set_s = input_elem.getAttribute("set");
        if (set_s!=null && !set_s.equals("")) {
          set = Integer.parseInt(set_s);
        }
        if (set < 0 || set >= textan_source.length) {
          Log.w("DAE", "Ignoring <input semantic=\"" + semantic + "\" set=\"" + set_s + "\">");
          continue;
        }
        textan_source[set] = (Source)source;
        textan_off[set] = offset;
      }
      else {
        Log.w("DAE", "Don't understand <input semantic=\"" + semantic + "\">");
      }
    }
  }


  void parseTriangles(Element tri_elem)
  {
    int count =Integer.parseInt(tri_elem.getAttribute("count"));
    int tri_len = stride*3;

    // Loop through all <p> elements
    for (Element prim : DAE.getElems(tri_elem, "p")) {
      String vals_s = prim.getFirstChild().getNodeValue().trim();
      String[] vals = vals_s.split("\\s+");
      int[] xi = new int[vals.length];

      for (int i=0; i<vals.length; i++) {
        xi[i] = Integer.parseInt(vals[i]);
      }

      // Only as many triangles as the <p> data holds
      int n = (tri_len > 0) ? Math.min(count, xi.length / tri_len) : 0;
      // Only the first <p> sizes the buffers; later <p> elements rely on addFace growing them.
      if (faces == null) {
        allocateFaces(n);
      }

      // f is reused for every triangle, which works because addFace copies what it keeps into
      // unique_verts.
      int[] f = new int[tri_len];
      for (int i=0; i<n; i++) {
          int p = tri_len*i;
          for (int j=0; j<f.length; j++) {
            f[j] = xi[p+j];
          }
          addFace(f);
      }
    }
  }


  // TODO: Support holes in polygons
  void parsePolygons(Element poly_elem)
  {
    int count =Integer.parseInt(poly_elem.getAttribute("count"));
    int num_prims = 0;
    for (Element prim : DAE.getElems(poly_elem, "p")) {
      num_prims++;
    }
    // Sized for one face per <p>; a quad adds a second face, which addFace absorbs by growing.
    allocateFaces(Math.min(count, num_prims));

    int[] xi = new int[stride*3];
    int[] x1 = new int[stride*3];
    int[] x2 = new int[stride*3];

    int v0 = 0*stride;
    int v1 = 1*stride;
    int v2 = 2*stride;
    int v3 = 3*stride;

    // Loop through all <p> elements
    for (Element prim : DAE.getElems(poly_elem, "p")) {
      String vals_s = prim.getFirstChild().getNodeValue().trim();
      String[] vals = vals_s.split("\\s+");
      // Corners in this <p>; a <p> with more than four corners is skipped.
      int num_verts = vals.length / stride;
      if (num_verts > 4) {
        // Dropping <p> with polygons of more than four verts
        continue;
      }
      // xi only grows, so after a longer <p> a triangle still reads its own first 3*stride values.
      if (xi.length < vals.length) {
        xi = new int[vals.length];
      }

      for (int i=0; i<vals.length; i++) {
        xi[i] = Integer.parseInt(vals[i]);
      }

      // Example: the quad A,B,C,D becomes triangles A,B,D and B,C,D, which share the edge B-D and
      // keep the winding.
      if (num_verts == 4) { // Break quad into two tris
        for (int i=0; i<stride; i++) {
          x1[v0+i] = xi[v0+i];
          x1[v1+i] = xi[v1+i];
          x1[v2+i] = xi[v3+i];
          x2[v0+i] = xi[v1+i];
          x2[v1+i] = xi[v2+i];
          x2[v2+i] = xi[v3+i];
        }
        addFace(x1);
        addFace(x2);
      }
      else { // Three verts -- one tri
        addFace(xi);
      }
    }
  }


  void allocateFaces(int count)
  {
    if (count < 0) {
      count = 0;
    }
    faces = new int[count*3];

    // Each face brings at most three new unique vertices, so faces.length*stride slots always hold
    // every unique tuple.
    unique_verts = new int[faces.length*stride];

    // Resets the face count but not unique_verts_map; both parsers call this before their first
    // addFace.
    num_faces = 0;
    max_faces = count;
  }


  void addFace(int[] idx)
  {
    // When full, capacity doubles (0 becomes 1) and the existing faces and tuples are copied, so
    // earlier ids stay valid.
    if (num_faces == max_faces) {
      int old_faces[] = faces;
      max_faces = (max_faces > 0) ? max_faces*2 : 1;

      faces = new int[max_faces*3];
      for (int i=0, n=old_faces.length; i<n; ++i) {
        faces[i] = old_faces[i];
      }

      int old_unique_verts[] = unique_verts;
      unique_verts = new int[faces.length*stride];
      for (int i=0, n=old_unique_verts.length; i<n; ++i) {
        unique_verts[i] = old_unique_verts[i];
      }
    }

    // Fills in mapping between face verts and unique verts
    int unique_idx[] = new int[3];

    for (int grp=0; grp<3; grp++) {
      int p0 = grp*stride;
      int p1 = p0 + stride;

      // The key joins the corner's indices with trailing commas, so stride 2 with indices 5 and 7
      // gives "5,7,". The commas keep 1,23 apart from 12,3.
      StringBuilder sb = new StringBuilder();
      for (int i=p0; i<p1; i++) {
        sb.append(idx[i]);
        sb.append(',');
      }
      String key = sb.toString();

      if (unique_verts_map.containsKey(key)) {
        unique_idx[grp] = unique_verts_map.get(key);
      }
      else {
        // A new tuple takes the current map size as its id, and its indices are copied to
        // unique_verts at id*stride.
        unique_idx[grp] = unique_verts_map.size();
        unique_verts_map.put(key, unique_idx[grp]);
        p0 = unique_idx[grp] * stride;
        p1 = grp * stride;
        for (int i=0; i<stride; i++) {
          unique_verts[p0+i] = idx[p1+i];
        }
      }
    }

    // The three unique ids are written before num_faces advances.
    int offset = num_faces*3;
    for (int i=0; i<3; i++) {
      faces[offset+i] = unique_idx[i];
    }

    num_faces++;
  }


  public GLMesh asMesh()
  {
    GLMesh mesh = new GLMesh(unique_verts_map.size(), num_faces);

    // Make up a name
    mesh.name = getId();
    if (mesh.name.equals("")) {
      mesh.name = getName();
    }
    if (mesh.name.equals("")) {
      mesh.name = geom.getId();
    }
    if (mesh.name.equals("")) {
      mesh.name = geom.getName();
    }

    Log.d("DAE", "Polygons.asMesh(): generating GLMesh " + name + " from " + num_faces + " faces using " + unique_verts_map.size() + " vertices");

    // Decide where vertex info is stored
    Vertices verts = geom.getVertices();
    Source position = verts.getPositions();

    Source normals=null, colors=null, texcoords=null;
    // A NORMAL on <vertices> wins over one on this element, and colors work the same way.
    if (verts.hasNormals()) {
      normals = verts.getNormals();
    }
    else {
      normals = normal_source;
    }

    if (verts.hasColors()) {
      colors = verts.getColors();
    }
    else {
      colors = color_source;
    }

    // Use texture set 0, falling back to set 1
    texcoords = (tex_source[0]==null) ? tex_source[1] : tex_source[0];
    int texcoord_off = (tex_source[0]==null) ? tex_off[1] : tex_off[0];

    boolean hasVertNormals = (verts.hasNormals()) ? true : false;
    boolean hasFaceNormals = (normal_source!=null) ? true : false;
    boolean hasVertColors = (verts.hasColors()) ? true : false;
    boolean hasFaceColors = (color_source!=null) ? true : false;
    boolean hasTexture = (texcoords!=null) ? true : false;
    Log.d("DAE", "Polyons.asMesh(): vertNorms=" + hasVertNormals + " faceNorms=" + hasFaceNormals + " vertClr=" + hasVertColors + " faceClr=" + hasFaceColors + " hasTex=" + hasTexture);

    // A stride turns an element index into a float offset; for example, index 4 with stride 3
    // starts at 12.
    int vert_stride = position.getStride();
    float[] vert_array = position.getFloatArray().get();

    int norm_stride = 0;
    float[] norm_array = null;
    if (normals != null) {
      norm_stride = normals.getStride();
      norm_array = normals.getFloatArray().get();
    }

    int color_stride = 0;
    float[] color_array = null;
    if (colors != null) {
      color_stride = colors.getStride();
      color_array = colors.getFloatArray().get();
    }

    int tex_stride = 0;
    float[] tex_array = null;
    if (texcoords != null) {
      tex_stride = texcoords.getStride();
      tex_array = texcoords.getFloatArray().get();
    }

    // Load vertices
    int ip;
    Vec3 vert = new Vec3();
    Vec3 norm = new Vec3();
    GLColor col = new GLColor();
    Vec2 tex = new Vec2();

    Log.d("DAE", "asMesh(): filling vertices");
    int num_verts = unique_verts_map.size();
    for (int v=0; v<num_verts; v++) {
      // Position index, read from the tuple's VERTEX slot.
      int vert_idx = unique_verts[stride*v + vertex_off];

      ip = vert_idx * vert_stride;
      vert.x = FP.floatToFP(vert_array[ip+0]);
      vert.y = FP.floatToFP(vert_array[ip+1]);
      vert.z = FP.floatToFP(vert_array[ip+2]);

      if (hasVertNormals) {
        // Per-vertex normals reuse the position index; normals on this element use their own slot
        // in the tuple.
        ip = vert_idx * norm_stride;
        norm.x = FP.floatToFP(norm_array[ip+0]);
        norm.y = FP.floatToFP(norm_array[ip+1]);
        norm.z = FP.floatToFP(norm_array[ip+2]);
      }
      // Otherwise normals come from the inputs of this element
      else if (hasFaceNormals) {
        ip = unique_verts[stride*v + normal_off] * norm_stride;
        norm.x = FP.floatToFP(norm_array[ip+0]);
        norm.y = FP.floatToFP(norm_array[ip+1]);
        norm.z = FP.floatToFP(norm_array[ip+2]);
      }
      else {
        // Use (0,0,0) if no normal present
        norm.x = norm.y = norm.z = 0;
      }

      if (hasVertColors) {
        ip = vert_idx * color_stride;
        col.red = FP.floatToFP(color_array[ip+0]);
        col.green = FP.floatToFP(color_array[ip+1]);
        col.blue = FP.floatToFP(color_array[ip+2]);
      }
      // Otherwise colors come from the inputs of this element
      else if (hasFaceColors) {
        ip = unique_verts[stride*v + color_off] * color_stride;
        col.red = FP.floatToFP(color_array[ip+0]);
        col.green = FP.floatToFP(color_array[ip+1]);
        col.blue = FP.floatToFP(color_array[ip+2]);
      }

      if (hasTexture) {
        ip = unique_verts[stride*v + texcoord_off] * tex_stride;
        tex.u = FP.floatToFP(tex_array[ip+0]);
        tex.v = FP.floatToFP(tex_array[ip+1]);
      }

      // If a texture is included, pass it in
      if (hasTexture) {
        mesh.addVertex(vert, norm, tex);
      }
      // Otherwise include color, if present
      else if (hasVertColors || hasFaceColors) {
        mesh.addVertex(vert, norm, col);
      }
      else {
        mesh.addVertex(vert, norm);
      }
    }

    Log.d("DAE", "asMesh(): filling faces");
    // Faces already hold unique ids, and these match the order in which the vertices were added.
    for (int f=0; f<num_faces; f++) {
      ip = f*3;
      mesh.addFace(faces[ip], faces[ip+1], faces[ip+2]);
    }

    Log.d("DAE", "asMesh(): finishing");
    // Runs only after all vertices and faces have been added.
    mesh.finish();

    Log.d("DAE", "asMesh(): done");
    return(mesh);
  }
}
