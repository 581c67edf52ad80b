/*
 * A transparent view laid over the game that paints the heads-up display from the shared
 * GameState. It shows a seven-digit score, the ammo count with its icon, and the countdown, all in
 * bitmap digits. While play is live it also draws the two fire buttons, and once the game is over
 * it draws the game-over screen. The constructor links itself into the CowView, whose width and
 * fire-region fields give every position, so those must be set before drawing. Nothing but the
 * clear is drawn until game is assigned.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.privelor.android.engine.game.GameRenderer;
import com.ralnebex.android.cowpotato.R;

final public class CowOverlay extends View {

	// The view that we're associated with:
	public CowView view = null;
	/**
	 * Read on every onDraw; while it stays null the draw stops after the transparent clear.
	 */
	public GameState game = null;
	
	private Context context;
	
	// Drawing state variables:
	private Paint score_paint, framerate_paint, steer_paint;
	public boolean dirty = true;
	private Bitmap ammo_icon;
	private Bitmap fireicon_up, fireicon_dn;
	
	/**
	 * Indexed by digit value, so the bitmap for the character '7' is score_digits[7].
	 */
	private Bitmap[] score_digits = new Bitmap[10];
	/**
	 * The widths are cached so drawScoreText can advance its x position by each digit's own width.
	 */
	private int[] score_widths = new int[10];

	private GameOverScreen game_over;	
	
	// Debugging:
	public String debug_msg;
	
	
	public CowOverlay(Context context, CowView view) {
		super(context);
		this.context = context;
		this.view = view;
		// Back-link so the CowView and its game logic can reach this overlay.
		view.overlay = this;
		
		score_paint = new Paint();
		score_paint.setTextSize(30);
		score_paint.setColor(Color.BLACK);
		
		framerate_paint = new Paint();
		framerate_paint.setTextSize(20);
		framerate_paint.setColor(Color.BLACK);
		
		steer_paint = new Paint();
		steer_paint.setTextSize(20);
		steer_paint.setColor(Color.YELLOW);
		steer_paint.setStyle(Paint.Style.STROKE);
		steer_paint.setStrokeWidth(2);
		
		fireicon_up = BitmapFactory.decodeResource(context.getResources(), 
            R.drawable.fireicon_up);
		fireicon_dn = BitmapFactory.decodeResource(context.getResources(), 
	            R.drawable.fireicon_dn);
		
		ammo_icon = BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.scoretater);
		
		score_digits[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d0);
		score_digits[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d1);
		score_digits[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d2);
		score_digits[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d3);
		score_digits[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d4);
		score_digits[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d5);
		score_digits[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d6);
		score_digits[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d7);
		score_digits[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d8);
		score_digits[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.d9);
		
		// Every slot 0 to 9 must hold a decoded bitmap here, or getWidth and the later digit draws
		// fail.
		for(int i = 0; i < 10; i++)
			score_widths[i] = score_digits[i].getWidth();

	}
	
	/**
	 * Invalidates the associated CowView rather than this overlay.
	 */
	public void dirty() {
		dirty = true;
		view.invalidate();
	}
	
	public void debug(String msg) {
		debug_msg = msg;
		dirty = true;
		view.invalidate();
	}
	
	public void onSizeChanged(int width, int height) {
		dirty = true;
	}
	
	@Override
	public void onDraw(Canvas c) {
		c.drawARGB(0, 0, 0, 0);

		if(game != null) {
			String msg;
			
			// Score:
			msg = String.format("%07d", game.score);
			drawScoreText(c, msg, 6, 2);
			
			// Ammo:
			msg = "" + game.ammo;
			// The count starts 40 px from the right edge, and the icon sits 50 px further left at
			// width - 90.
			drawScoreText(c, msg, view.width - 40, 2);
			c.drawBitmap(ammo_icon, 
						view.width - 90, 2, 
						score_paint);
			
			// Countdown:
			msg = "" + game.countdown_secs;
			// Starts 10 px left of centre, so longer numbers grow to the right.
			drawScoreText(c, msg, view.width/2-10, 2);

			// The buttons are hidden once the game is over or the pooped state is set.
			if(!game.over && !game.pooped) {
				// Fire region:
				// The left fire button: Touch near here to fire.
				Bitmap fireicon = null;
				// Both buttons share one icon, so a press on either shows both as pressed.
				if(game.fire_button_down)
					fireicon = fireicon_dn;
				else
					fireicon = fireicon_up;

				// Drawn at the top-left corner of each 40x40 region from CowView.setupFireRegion,
				// which sit in the two bottom corners.
				c.drawBitmap(fireicon, view.fire_l_min_x, view.fire_l_min_y, score_paint);

				// The right fire button: Touch near here to fire.
				c.drawBitmap(fireicon, view.fire_r_min_x, view.fire_r_min_y, score_paint);
			}
			
			if(game.over) {
				// Created on the first game-over frame and reused on every later one.
				if(game_over == null)
					game_over = new GameOverScreen(context);
				
				game_over.onDraw(c, game);				
			}
		}
	}

	// Draw score text with custom font.
	final private void drawScoreText(Canvas c, String msg, int x, int y) {
		// Only ASCII digits are drawn and other bytes take no space. For "12", d1 is drawn at x
		// and d2 at x plus the width of d1.
		byte[] s = msg.getBytes();
		int x_off = x;
		for(byte _b: s) {
			int b = (int)_b;
			if(b >= (int)'0' && b <= (int)'9') {
				b -= (int)'0';
				c.drawBitmap(score_digits[b], x_off, y, score_paint);
				x_off += score_widths[b];
			}
		}
	}

	@SuppressWarnings("unused")
	private void drawFramerate(Canvas c) {
		String msg = String.format("%dfps", (int)GameRenderer.theRenderer.getFrameRate());
		c.drawText(msg, view.width/2 + 50, view.height-1, framerate_paint);
	}
	
	@SuppressWarnings("unused")
	private void drawDebug(Canvas c) {
		float x = view.width/2 - 200;
		float y = view.height - 20;
		
		if(debug_msg != null)
			c.drawText(debug_msg, x, y, framerate_paint);
	}

	@SuppressWarnings("unused")
	private void drawSensor(Canvas c) {
		// Draw the accelerometer:
		float PTR_LEN = 18;
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.translate(50, 40);
		c.rotate(180-view.avg_roll);
		c.drawLine(0, 0, 0, PTR_LEN, steer_paint);
		c.drawLine(-2, PTR_LEN-1, 2, PTR_LEN-1, steer_paint);
		c.restore();
		
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.translate(50, 80);
		c.rotate(-45+view.avg_pitch);
		c.drawLine(0, 0, 0, PTR_LEN, steer_paint);
		c.drawLine(-2, PTR_LEN-1, 2, PTR_LEN-1, steer_paint);
		c.restore();		
	}
	
}
