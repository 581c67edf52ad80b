/*
 * Parses the whitespace-separated numbers of a float_array element into an array sized by its
 * count attribute.
 */
package com.privelor.android.engine.collada;

import org.w3c.dom.Element;

class FloatArray extends DAEObject {
	private float values[];

	FloatArray(DAE dae, Element elem) {
		super(dae, elem);
		int size = Integer.parseInt(getAttribute("count"));
		values = new float[size];
		parse(elem.getFirstChild().getNodeValue(), values);
	}

	public float[] get() { return values; }

	public static int parse(String input, float out[]) {
		char ch[] = new char[input.length()];
		input.getChars(0, input.length(), ch, 0);
		return parse(ch, 0, ch.length, out);
	}

	/**
	 * Each run of non-space characters becomes one Float.parseFloat call, and the offset++ skips
	 * the space ending a token; " 1 2.5\n3" fills out with 1, 2.5, 3 and returns 3. Extra tokens
	 * overrun out and throw.
	 */
	public static int parse(char ch[], int offset, int len, float out[]) {
		int output_count = 0;
		int end = offset + len;
		while (offset < end) {
			if (!Character.isWhitespace(ch[offset])) {
				int i = offset + 1;
				while (i < end && !Character.isWhitespace(ch[i]))
					i++;
				String s = new String(ch, offset, i - offset);
				out[output_count++] = Float.parseFloat(s);
				offset = i;
			}
			offset++;
		}
		return output_count;
	}
}
