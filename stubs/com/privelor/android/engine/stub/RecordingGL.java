/*
 * Stand-in for the device's OpenGL ES 1.x driver (GL10 and GL11). There is no GPU here and
 * Robolectric draws no GL, so this draws nothing: it records the calls the engine makes, hands out
 * names for glGenTextures and glGenBuffers, and counts what a frame would have drawn.
 */
package com.privelor.android.engine.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class RecordingGL implements InvocationHandler {

	/** Every call by name, in order. */
	public final List<String> calls = new ArrayList<String>();
	/** Texture names bound by glBindTexture, in order. */
	public final List<Integer> boundTextures = new ArrayList<Integer>();
	public int drawCalls;
	public int triangles;
	private int nextName = 1;

	/** A GL11 (and so GL10) that reports to this recorder. */
	public GL11 gl() {
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class }, this);
	}

	public void reset() {
		calls.clear();
		boundTextures.clear();
		drawCalls = 0;
		triangles = 0;
	}

	public int count(String name) {
		int n = 0;
		for (String c : calls)
			if (c.equals(name))
				n++;
		return n;
	}

	/** Each call's name with how often it was made. */
	public Map<String, Integer> summary() {
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		for (String c : calls)
			m.put(c, m.containsKey(c) ? m.get(c) + 1 : 1);
		return m;
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("hashCode"))
			return System.identityHashCode(proxy);
		if (name.equals("equals"))
			return proxy == args[0];
		if (name.equals("toString"))
			return "RecordingGL";
		calls.add(name);
		if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
			int n = (Integer) args[0];
			if (args[1] instanceof IntBuffer) {
				IntBuffer ids = (IntBuffer) args[1];
				for (int i = 0; i < n; i++)
					ids.put(ids.position() + i, nextName++);
			} else {
				int[] ids = (int[]) args[1];
				int offset = (Integer) args[2];
				for (int i = 0; i < n; i++)
					ids[offset + i] = nextName++;
			}
		} else if (name.equals("glBindTexture")) {
			boundTextures.add((Integer) args[1]);
		} else if (name.equals("glDrawElements") || name.equals("glDrawArrays")) {
			int mode = (Integer) args[0];
			int count = (Integer) args[name.equals("glDrawArrays") ? 2 : 1];
			drawCalls++;
			if (mode == GL10.GL_TRIANGLES)
				triangles += count / 3;
			else if (mode == GL10.GL_TRIANGLE_STRIP || mode == GL10.GL_TRIANGLE_FAN)
				triangles += Math.max(0, count - 2);
		}
		Class<?> r = method.getReturnType();
		if (r == boolean.class)
			return false;
		if (r == int.class)
			return 0;
		if (r == float.class)
			return 0f;
		return null;
	}
}
