/*
 * Collects the POSITION, NORMAL and COLOR sources named by a <vertices> element's inputs, and logs
 * and ignores any other semantic. The has methods let callers choose these per-vertex sources over
 * ones given on a primitive element.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import org.w3c.dom.Element;

// Represents one of <vertices> elements
class Vertices extends DAEObject
{
  private Source position, normal, color;

  public Vertices(DAE dae, Element elem)
  {
    super(dae, elem);

    for (Element inp : DAE.getElems(elem, "input")) {
      // Every input source is cast to Source, so a reference to another object type throws
      // ClassCastException.
      Source source = (Source)dae.getById(inp.getAttribute("source"));
      String semantic = inp.getAttribute("semantic");
      if (semantic.equals("POSITION")) {
        position = source;
      }
      else if (semantic.equals("NORMAL")) {
        normal = source;
      }
      // COLOR can also show up in <polygons> and <triangles>
      else if (semantic.equals("COLOR")) {
        color = source;
      }
      else {
        Log.w("DAE", "Don't understand <input semantic=\"" + semantic + "\">");
      }
    }
  }


  /**
   * Each getter returns null when its input was absent.
   */
  public Source getPositions() { return(position); }
  public boolean hasNormals() { return normal!=null; }
  public Source getNormals() { return(normal); }
  public boolean hasColors() { return color!=null; }
  public Source getColors() { return(color); }
}
