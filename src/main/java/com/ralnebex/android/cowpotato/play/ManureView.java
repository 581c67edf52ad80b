/*
 * fill starts a smear: it aims the first blob at the cow's bearing relative to the camera, marks
 * all 36 cells filled, paints blobs onto an offscreen bitmap in timed steps through FillNext, and
 * takes focus from the CowView. While wiping is true, touch moves erase strokes from that bitmap
 * and clear the cells they cross, until fadeOut hands focus back. onSizeChanged must run before
 * fill, since it creates the bitmap, its canvas and fill_next.
 */
package com.ralnebex.android.cowpotato.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.game.GameLogic;
import com.ralnebex.android.cowpotato.CowPotatoPlay;
import com.ralnebex.android.cowpotato.R;

/**
 * Full-screen smear over a 6x6 grid of cells. Wiping clears cells, and once fewer than min_filled
 * remain filled, the view fades out and queues POOP_WIPED on the CowView.
 */
public final class ManureView extends View {
	
	/**
	 * 6 by 6 gives 36 cells, so the wipe ends once 33 are cleared and num_filled drops to 3.
	 */
	private static int COLS = 6,
					   ROWS = 6,
					   min_filled = 4;
	
	private int col_width,
				row_height,
				half_width,
				half_height;
	
	public int mid_x,
			   mid_y,
			   last_wipe_col,
			   last_wipe_row;
			   
	public float last_wipe_x,
				 last_wipe_y;
	
	/**
	 * Indexed [column][row]; a cell stays true until a wipe stroke's cell range covers it.
	 */
	public boolean[][] filled = new boolean[COLS][ROWS];
	
	public Bitmap bitmap,
				  poop[];
	
	public Paint bitmap_paint,
				 wipe_paint,
				 text_paint;
	
	public Canvas bitmap_canvas;
	
	public int num_filled = 0;
							
	public FillNext fill_next;

	public float offset_x = 0;
			
	public boolean done_filling = false,
				   show_help = true,
				   wiping = false;
	
	public String help_msg;
				  
	public int help_width;
	
	public CowPotatoPlay play;
	
	public CowView view;
	 	
	public ManureView(final CowPotatoPlay play, final CowView view) {
				
		super(play);
		
		this.play = play;
		this.view = view;
		
		setVisibility(View.INVISIBLE);
		
		for (int c = 0; c < COLS; c++) {
			for (int r = 0; r < ROWS; r++) {
				filled[c][r] = false;
			}
		}
		
		num_filled = 0;
		
		bitmap_paint = new Paint();
		bitmap_paint.setAlpha(255);
		bitmap_paint.setAntiAlias(true);
		
		wipe_paint = new Paint();
		wipe_paint.setARGB(0, 0, 0, 0);
		wipe_paint.setStyle(Paint.Style.STROKE);
		wipe_paint.setStrokeCap(Paint.Cap.ROUND);
						
		wipe_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		text_paint = new Paint();
		text_paint.setColor(Color.WHITE);
		text_paint.setTextSize(16.0f);
		
		help_msg = play.getString(R.string.strWipeHelp);
		
		help_width = (int)text_paint.measureText(help_msg) / 2;
		
		poop = new Bitmap[2];
		poop[0] = BitmapFactory.decodeResource(play.getResources(), R.drawable.poop1);
		poop[1] = BitmapFactory.decodeResource(play.getResources(), R.drawable.poop2);
		
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
	
		if (bitmap != null) {
			
			// During a wipe the old bitmap, cell sizes and centre are kept, so a resize does not
			// discard the smear or the grid that matches it.
			if (wiping) return;
			
			bitmap.recycle();
			
		}
		
		// ARGB_4444 keeps an alpha channel, which the CLEAR wipe strokes need in order to leave
		// transparent holes.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		bitmap_canvas = new Canvas(bitmap);
		
		col_width = w / COLS;
		row_height = h / ROWS;
		half_width = col_width >> 1;
		half_height = row_height >> 1;
		
		mid_x = w >> 1;
		mid_y = h >> 1;
		
		wipe_paint.setStrokeWidth(col_width);
				
		// Created only after mid_x and mid_y are set, because the FillNext constructor copies them
		// into its blob positions.
		fill_next = new FillNext();
				
	}
	
	@Override
	public void onDraw(final Canvas c) {
						
		if (wiping) {
								
			c.drawBitmap(bitmap, 0.0f, 0.0f, bitmap_paint);
			
			// The help text shows only after all blobs are painted and before the first touch; no
			// method here sets show_help back to true.
			if (show_help && done_filling) c.drawText(help_msg, mid_x - help_width, 60.0f, text_paint);
		
		}
		
	}
	
	public void fill(final WalkingCow cow, final Camera cam) {
		
		Sphere3 cowSphere3 = new Sphere3(cow.position);
		
		// 411774 is a full turn (2 * pi) in fixed point
		int dphi = cowSphere3.phi + 411774 - cam.spinCurr.phi;
		
		// Adding a full turn keeps dphi positive, and one subtraction wraps it back; cow phi
		// 100000 and camera phi 300000 give 211774, left as is.
		if (dphi > 411774) dphi -= 411774;
			
		// Scales the sine of the relative angle by the half width, so offset_x lies between -mid_x
		// and mid_x; a quarter turn gives sine 1 and puts the first blob at x = 0.
		offset_x = mid_x * -1 * FP.toFloat(FP.Sin(dphi));
				
		wiping = true;				
		done_filling = false;
		
		setVisibility(View.VISIBLE);
						
		num_filled = 0;
		
		// Set whole quilt to be filled
		for (int c = 0; c < COLS; c++) {
			for (int r = 0; r < ROWS; r++) {
				filled[c][r] = true;
				++num_filled;
			}
		}
		
		fill(bitmap_canvas);
		
		// Focus moves to this view here and goes back to the CowView only in fadeOut.
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();		
		
	}
		
	public void fill(final Canvas c) {
		        
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						
		fill_next.c = c;
		fill_next.count = 0;
		
		fill_more();
		
	}
	
	class FillNext implements Runnable {
				
		public Canvas c;
		
		public int count = 0;
				
		/**
		 * Top-left targets for the six blobs around the centre; in fill_more, entry 0's x is
		 * replaced by the cow-aimed offset.
		 */
		public int[][] pos = new int[6][2];
		
		public FillNext() {
			
			pos[0][0] = mid_x;
			pos[0][1] = mid_y;
			pos[1][0] = mid_x - 100;
			pos[1][1] = mid_y - 100;
			pos[2][0] = mid_x + 120;
			pos[2][1] = mid_y - 120;
			pos[3][0] = mid_x - 150;
			pos[3][1] = mid_y + 150;
			pos[4][0] = mid_x + 180;
			pos[4][1] = mid_y + 150;
			pos[5][0] = mid_x;
			pos[5][1] = mid_y;
			
		}
		
		@Override
		public void run() {
			
			fill_more();
			
		}
		
	}
	
	public void fill_more() {
		
		Canvas c = fill_next.c;
		
		c.save();
		
		int p = fill_next.count;
		
		if (p < 6) {
						
			// Later blobs are drawn larger: p = 0 gives scale 1, and p = 2 gives a scale from 2 up
			// to 4.
			float scale = 1.0f + p * (0.5f + GameLogic.random.nextFloat());
			
			c.scale(scale, scale);
			c.translate(-50.0f, -50.0f);
			
			int x;
			
			if (p == 0) {
				
				x = (int)(mid_x + offset_x / scale);
				
			} else {
				
				x = (int)(fill_next.pos[p][0] / scale);
				
			}
			
			// Dividing by scale cancels the canvas scale, so after the -50 translate the blob's
			// corner lands at pos minus 50 times scale in pixels; p = 1 at scale 2 lands 200
			// pixels left of mid_x.
			int y = (int)(fill_next.pos[p][1] / scale);
			
			fill_next.c.drawBitmap(poop[fill_next.count % 2], x, y, bitmap_paint);
		
			c.restore();
			
			++fill_next.count;
			
			if (fill_next.count < 6) {
			
				// The next blob is drawn 250 ms later; after the sixth, done_filling lets onDraw
				// show the help text.
				postDelayed(fill_next, 250);
				
			} else {
				
				done_filling = true;
				
				invalidate();
								
			}
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
			
		// Returning false when no wipe is running lets the touch pass on to other views.
		if (!wiping) return false;
		
		show_help = false;
		
		boolean eat_event = false;
		
		switch (ev.getAction()) {
		
			// A touch down only records the stroke's start point and cell; nothing is erased until
			// the finger moves.
			case MotionEvent.ACTION_DOWN:
				
				last_wipe_x = ev.getX();
				last_wipe_y = ev.getY();
				
				last_wipe_col = (int)(last_wipe_x / col_width);
				last_wipe_row = (int)(last_wipe_y / row_height);
				
				eat_event = true;
				
				break;
		
			case MotionEvent.ACTION_MOVE:
				
				onWipe(ev);
				
				eat_event = true;
				
				break;
				
			case MotionEvent.ACTION_UP:
				
				break;
			
		}
				
		try {
				
			Thread.sleep(20);
				
		} catch (InterruptedException e) {
		}
		
		return eat_event;
		
	}
	
	public void onWipe(final MotionEvent ev) {
				
		float x = ev.getX();
		float y = ev.getY();
		
		bitmap_canvas.drawLine(last_wipe_x, last_wipe_y, x, y, wipe_paint);
		
		invalidate();
		
		int col = (int)(x / col_width);
		int row = (int)(y / row_height);
		
		int dr = 0,
			dc = 0,
			c, r,
			num_rows = Math.abs(row - last_wipe_row) + 1,
			num_cols = Math.abs(col - last_wipe_col) + 1;
				
		if (row > last_wipe_row) {
		
			dr = 1;
			
		} else {
		
			dr = -1;
			
		}
		
		if (col > last_wipe_col) {
		
			dc = 1;
			
		} else {
		
			dc = -1;
			
		}
				
		// Clears every filled cell in the rectangle between the previous and current cells, both
		// included: from (1,1) to (3,2), three columns and two rows give six cells. An unchanged
		// row or column steps by -1 but counts 1, so only that one line is visited, and cells
		// outside the grid are skipped.
		for (r = last_wipe_row; num_rows > 0; --num_rows) {
			
			if (r >= 0 && r < ROWS) {
				
				c = last_wipe_col;
				
				for (int cols_left = num_cols; cols_left > 0; --cols_left) {
					
					if (c >= 0 && c < COLS) {					
						if (filled[c][r]) {
							
							filled[c][r] = false;
							--num_filled;
							
							if (num_filled < min_filled) {
								
								fadeOut();
								
								// Returns without updating the last wipe position, since wiping is
								// now false and later moves are ignored.
								return;
								
							}
							
						}
					}
					
					c += dc;
								
				}
				
			}
			
			r += dr;
			
		}
			
		last_wipe_x = x;
		last_wipe_y = y;
		last_wipe_col = col;
		last_wipe_row = row;	
				
	}
	
	public void fadeOut() {
		
		AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(750);
		
		startAnimation(fade);
				
		// POOP_WIPED is queued 500 ms later, while the 750 ms fade is still running.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				view.queueGameEvent(CowLogic.POOP_WIPED);
				
			}
		}, 500);
		
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		
		// Once wiping is false, onDraw stops drawing the bitmap and dispatchTouchEvent passes
		// touches on.
		wiping = false;
						
	}
		
}
