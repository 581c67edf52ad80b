/*
 * Records the owning controller, that controller's joints and the Source named by the WEIGHT
 * input; any other input semantic is only logged.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import org.w3c.dom.Element;

class VertexWeights extends DAEObject
{
  private Source weights;
  private Joints joints;
  private Controller control;
    
  public VertexWeights(DAE dae, Element elem, Controller control)
  {
    super(dae, elem);
    
    this.control = control;
    joints = control.getJoints();
    
    // With several WEIGHT inputs, the last one wins.
    for (Element inp : DAE.getElems(elem, "input")) {
      DAEObject obj = dae.getById(inp.getAttribute("source"));
      String semantic = inp.getAttribute("semantic");
      if (semantic.equals("WEIGHT")) {
        weights = (Source)obj;
      }
      else {
        Log.w("DAE", "Don't understand <input semantic=\"" + semantic + "\">");
      }
    }
  }
}
