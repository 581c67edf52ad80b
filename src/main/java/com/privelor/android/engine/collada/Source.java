/*
 * Holds a <source> element's accessor count and stride, and builds its float or name array when
 * asked.
 */
package com.privelor.android.engine.collada;

import org.w3c.dom.Element;

// <source>
class Source extends DAEObject
{
  private FloatArray float_array;
  private NameArray name_array;
  /**
   * Defaults to 1 when the accessor omits stride; with several accessors, the last one read wins.
   */
  private int stride = 1;
  private int count = 0;

  public Source(DAE dae, Element elem)
  {
    super(dae, elem);

    // <technique_common>
    for (Element tc_elem : DAE.getElems(elem, "technique_common")) {
      for (Element acc_elem : DAE.getElems(tc_elem, "accessor")) {
        count =Integer.parseInt(acc_elem.getAttribute("count"));
        String s = acc_elem.getAttribute("stride");
        if (s!=null && !s.equals("")) {
          stride = Integer.parseInt(s);
        }
      }
    }
  }


  public FloatArray getFloatArray()
  {
    // Each call parses a new FloatArray from the last <float_array> child; without one, it returns
    // the earlier result, which is null at first.
    for (Element fa_elem : DAE.getElems(element, "float_array")) {
      float_array = new FloatArray(dae, fa_elem);
    }
    return(float_array);
  }


  public NameArray getNameArray()
  {
    for (Element na_elem : DAE.getElems(element, "Name_array")) {
      name_array = new NameArray(dae, na_elem);
    }
    return(name_array);
  }


  public int getCount() { return(count); }
  public int getStride() { return(stride); }
}
