/*
 * Draws a loading screen: a black background, the cow logo partly transparent near the centre, and
 * a localised loading message centred near the bottom edge. The constructor fills static fields,
 * so each new instance replaces the message, paints and logo that all instances share.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.ralnebex.android.cowpotato.R;

public final class LoadScreen extends View {
	
	public static String load_msg = "Loading ...";
	
	public static Paint text_paint = null,
				 logo_paint = null;
					
	private int load_width;
	
	public static Bitmap cowlogo;
	
	public LoadScreen(final Context context) {
						
		super(context);
		
		load_msg = context.getString(R.string.strLoading);
				
		text_paint = new Paint();
		text_paint.setTextSize(50.0f);
		text_paint.setColor(Color.WHITE);
		
		// Measured once here so onDraw can centre the text without measuring on each frame; the
		// width only matches the message set just above.
		load_width = (int)text_paint.measureText(load_msg);
		
		logo_paint = new Paint();
		logo_paint.setAlpha(150);
		logo_paint.setAntiAlias(true);
		
		cowlogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.cowlogo);
				
	}
	
	@Override
	public void onDraw(final Canvas c) {
		
		c.drawRGB(0, 0, 0);
		
		c.drawBitmap(cowlogo, getWidth() / 2 - 143, getHeight() / 2 - 160, logo_paint);
		
		c.drawText(load_msg, (getWidth() - load_width) / 2, getHeight() - 20, text_paint);
		
	}
	
}
