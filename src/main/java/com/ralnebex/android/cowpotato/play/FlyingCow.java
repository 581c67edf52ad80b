/*
 * A Cow subtype that adds nothing and only passes its context up.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;

public class FlyingCow extends Cow {

	public FlyingCow(Context context) {
		super(context);
	}

}
