package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import org.w3c.dom.Element;

/*
  <sampler id="cube_001-?-focal_length-sampler" pre_behavior="CONSTANT" 
  post_behavior="CONSTANT">
  
  <input semantic="INPUT" source="#cube_001-?-focal_length-input"/>
  <input semantic="OUTPUT" source="#cube_001-?-focal_length-output"/>
  <input semantic="IN_TANGENT" source="#cube_001-?-focal_length-intangent"/>
  <input semantic="OUT_TANGENT" source="#cube_001-?-focal_length-outangent"/>
  <input semantic="INTERPOLATION" 
  source="#cube_001-?-focal_length-interpolation"/>
  
  <sampler id="cube_001-?-timeoffset" pre_behavior="CONSTANT" 
  post_behavior="CONSTANT">
  
  <input semantic="INPUT" source="#cube_001-?-input"/>
  <input semantic="OUTPUT" source="#cube_001-?-output"/>
  <input semantic="IN_TANGENT" source="#cube_001-?-intangent"/>
  <input semantic="OUT_TANGENT" source="#cube_001-?-outangent"/>
  <input semantic="INTERPOLATION" source="#cube_001-?-interpolation"/>
  
*/

class Sampler extends DAEObject
{
  Source input, output;
  private Animation anim;
    
  public Sampler(DAE dae, Element elem, Animation anim)
  {
    super(dae, elem);
    Log.d("DAE", "Sampler() id=%s +++", id);
    
    this.anim = anim;
    
    for (Element inp : DAE.getElems(elem, "input")) {
      Source source = (Source)dae.getById(inp.getAttribute("source"));
      String semantic = inp.getAttribute("semantic");
      if (semantic.equals("INPUT")) {
        input = source;
      }
      else if (semantic.equals("OUTPUT")) {
        output = source;
      }
      else {
        Log.w("DAE", "Don't understand <input semantic=\"" + semantic + "\">");
      }
    }
    
    Log.d("DAE", "Sampler() id=%s ---", id);
  }
}
