/*
 * Splits a channel's target path into an element id, the sid steps below it and an optional dotted
 * field, and resolves the sampler it names by id.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import java.util.Arrays;

import org.w3c.dom.Element;

class Channel extends DAEObject {
	String target;
	String target_id;
	String[] target_sid;
	String target_field;
	Sampler sampler;
	private Animation anim;

	public Channel(DAE dae, Element elem, Animation anim) {
		super(dae, elem);
		Log.d("DAE", "Channel() +++");
		this.anim = anim;
		sampler = (Sampler) dae.getById(elem.getAttribute("source"));
		target = elem.getAttribute("target");
		Log.d("DAE", "  channel target=%s", target);
		// For "a/b/c.X", t is [a, b, c.X] and f is [c, X], so target_id is a, target_sid is [b, c]
		// and target_field is X; with no dot, target_field stays null.
		String t[] = target.trim().split("/");
		String f[] = t[t.length - 1].split("\\.");
		target_id = t[0];
		int num_sid = t.length - 1;
		if (f.length > 1)
			target_field = f[f.length - 1];
		target_sid = new String[num_sid];
		for (int i = 0; i < target_sid.length; i++) {
			if (i < t.length - 2)
				target_sid[i] = t[i + 1];
			else
				target_sid[i] = f[0]; // the last sid, without its field
		}
		Log.d("DAE", "Channel() --- %s %s %s", target_id, Arrays.toString(target_sid), target_field);
	}
}
