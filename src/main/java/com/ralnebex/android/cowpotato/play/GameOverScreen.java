/*
 * Paints the game-over page onto a given canvas from a GameState. The canvas is dimmed, a
 * translucent logo is centred, a title and tap-or-back instructions are centred near the bottom,
 * and nine stat lines run down the left. Paints and the logo are built once in the constructor,
 * and onDraw can then be called every frame. All text comes from CowPotatoPlay.theContext, so it
 * must be set both when the class loads and while drawing.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralnebex.android.cowpotato.CowPotatoPlay;
import com.ralnebex.android.cowpotato.R;

public final class GameOverScreen {

	/**
	 * Resolved once, when the class is first initialised, so CowPotatoPlay.theContext must already
	 * be non-null at that point.
	 */
	static final String msg = CowPotatoPlay.theContext.getString(R.string.strGameOver);

	public Paint big_text_paint, small_text_paint, logo_paint; 
	public Paint stats_text_paint;
	public Bitmap cowlogo;

	
	public GameOverScreen(Context context) {
		big_text_paint = new Paint();
		big_text_paint.setTextSize(20);
		big_text_paint.setColor(0xFFFFFFFF);

		small_text_paint = new Paint();
		small_text_paint.setTextSize(14);
		small_text_paint.setColor(0xFFFFFFFF);
		
		stats_text_paint = new Paint();
		stats_text_paint.setTextSize(16);
		stats_text_paint.setColor(0xFFFFFFFF);

		logo_paint = new Paint();
		// An alpha of 0x96 is 150 of 255, which draws the logo at about 59% opacity.
		logo_paint.setAlpha(0x96);
		logo_paint.setAntiAlias(true);
		
		cowlogo = BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.cowlogo);
	}
	
	/**
	 * Display the game over screen, based on data in the GameState instance.
	 * 
	 * @param c
	 * @param game
	 */
	public void onDraw(Canvas c, GameState game) {
		// Create the game over messages:
		String msg_fired = CowPotatoPlay.theContext.getString(R.string.strSHOTS_FIRED) + String.valueOf(game.shots_fired);
		// Each line is a localised label followed directly by the value, with no separator added
		// here.
		String msg_hits = CowPotatoPlay.theContext.getString(R.string.strHITS) + String.valueOf(game.hits);
		String msg_misses = CowPotatoPlay.theContext.getString(R.string.strMISSES) + String.valueOf(game.misses);
		String msg_near_cows_hit = CowPotatoPlay.theContext.getString(R.string.strNEARCOW) + String.valueOf(game.near_cows_hit);
		String msg_mid_cows_hit = CowPotatoPlay.theContext.getString(R.string.strMIDCOW) + String.valueOf(game.mid_cows_hit);
		String msg_far_cows_hit = CowPotatoPlay.theContext.getString(R.string.strFARCOW) + String.valueOf(game.far_cows_hit);
		String msg_ammo_bonus = CowPotatoPlay.theContext.getString(R.string.strAMMO_BONUS) + String.valueOf(game.ammo_bonus);
		String msg_ammo_bonuses = CowPotatoPlay.theContext.getString(R.string.strAMMO_BONUSES) + String.valueOf(game.ammo_bonuses);
		// elapsed is divided by 1000 so it can be shown with the seconds label.
		String msg_elapsed = CowPotatoPlay.theContext.getString(R.string.strELAPSED) + String.valueOf((game.elapsed)/1000) + " " + CowPotatoPlay.theContext.getString(R.string.strSeconds);
		
		// Create instructions message:
		String instructions = CowPotatoPlay.theContext.getString(R.string.strTapScreenOrBack);
		
		// Dim the screen:
		c.drawARGB(0x50, 0x00, 0x00, 0x00);
		
		// Draw the cow logo:
		c.drawBitmap(cowlogo, 
				(c.getWidth() - cowlogo.getWidth()) / 2, 
				(c.getHeight() - cowlogo.getHeight()) / 2,
				logo_paint);

		
		// Draw the message:
		int w = (int)big_text_paint.measureText(msg);
		// Centred horizontally as (canvas width - text width) / 2, so a 100 px title on a 480 px
		// canvas starts at x = 190. Its baseline sits 25 px above the bottom edge.
		c.drawText(msg, (c.getWidth() - w) / 2, c.getHeight() - 25, big_text_paint);
		
		// Draw the instructions:
		w = (int)small_text_paint.measureText(instructions);
		// The baseline is 10 px above the bottom, just under the title.
		c.drawText(instructions, (c.getWidth() - w) / 2, c.getHeight() - 10, small_text_paint);

		
		// Draw the stats - might want to refactor this later for better translations
		int x = 15;
		// With y = 25 and s = 16, the first stat row sits at 57 and the ninth at 185.
		int y = 25;
		// The row pitch matches the 16 px stats text size.
		int s = 16;
		
		// Rows begin at 2*s below y, which leaves the top band clear of stats.
		c.drawText(msg_fired, x, y + 2*s, stats_text_paint);
		c.drawText(msg_hits, x, y + 3*s, stats_text_paint);
		c.drawText(msg_misses, x, y + 4*s, stats_text_paint);
		c.drawText(msg_near_cows_hit, x, y + 5*s, stats_text_paint);
		c.drawText(msg_mid_cows_hit, x, y + 6*s, stats_text_paint);
		c.drawText(msg_far_cows_hit, x, y + 7*s, stats_text_paint);
		c.drawText(msg_ammo_bonus, x, y + 8*s, stats_text_paint);
		c.drawText(msg_ammo_bonuses, x, y + 9*s, stats_text_paint);
		c.drawText(msg_elapsed, x, y + 10*s, stats_text_paint);

	}
	
}
