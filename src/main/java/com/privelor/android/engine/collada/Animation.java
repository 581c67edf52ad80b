/*
 * Builds a tree of animations from nested animation elements; each node keeps the sources, sampler
 * and channel found among its direct children, plus a link back to its parent.
 */
package com.privelor.android.engine.collada;

import com.privelor.android.engine.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Animation extends DAEObject {
	private ArrayList<Animation> child_anims;
	private Animation parent_anim;
	private ArrayList<Source> sources;
	private Sampler sampler;
	private Channel channel;

	Animation(DAE dae, Element elem, Animation parent) {
		super(dae, elem);
		child_anims = new ArrayList<Animation>();
		sources = new ArrayList<Source>();
		Log.d("DAE", "Animation() id=%s +++", getId());
		parent_anim = parent;
		// Only direct children are taken here; nested animations collect their own.
		for (Element e : DAE.getChildElems(elem, "animation"))
			child_anims.add(new Animation(dae, e, this));
		for (Element e : DAE.getChildElems(elem, "source"))
			sources.add(new Source(dae, e));
		// The sampler is built before the channel because the Channel constructor resolves its
		// sampler by id; if there are several sampler or channel children, the last one wins.
		for (Element e : DAE.getChildElems(elem, "sampler"))
			sampler = new Sampler(dae, e, this);
		for (Element e : DAE.getChildElems(elem, "channel"))
			channel = new Channel(dae, e, this);
		Log.d("DAE", "Animation() id=%s ---", getId());
	}
	public ArrayList<Source> getSources() { return sources; }
	public Sampler getSampler() { return sampler; }
	public Channel getChannel() { return channel; }
}
