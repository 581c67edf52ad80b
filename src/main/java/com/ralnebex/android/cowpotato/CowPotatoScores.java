package com.ralnebex.android.cowpotato;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnebex.android.dev.common.DBHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the top ten scores of one named table, or first inserts a score when KEY_COMMAND is
 * COMMAND_ADD.
 */
public class CowPotatoScores extends Activity {

	public static final String KEY_COMMAND = "command";
	public static final String KEY_DATE = "date";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_SCORE = "score";
	public static final String KEY_TABLENAME = "tablename";
	public static final String KEY_LOCALGLOBAL = "localglobal";
	public static final int COMMAND_ADD = 2;
	static final int COMMAND_VIEW = 1;
	
	public static final int LOCALSCORE = 3;
	public static final int GLOBALSCORE = 4;
	
	private int command;
	private String date;
	private String username;
	private int score;
	private String tablename;
	private int localglobal;
	
	DBHelper myDBHelper;
	private int newScore = 0;       // Score that app wants to add.
	private int newPlace = 0;       // Where newScore appears.
	private String titleText = "Local High Scores";
	private Resources resources;
	private DateFormat systemDateFormat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	  	Intent intent = getIntent();
	      
		/* Supplied Parameters and their TYPE */
	   	tablename = intent.getStringExtra(KEY_TABLENAME); // String

		/* Optional Parameters and their TYPE */
	   	command = intent.getIntExtra(KEY_COMMAND, COMMAND_VIEW); // Int


        // Open db and add scores
        myDBHelper = new DBHelper(this);
		myDBHelper.open();
			
		// Any other command sets no content view and leaves the helper open until the lifecycle
		// methods below close it.
		switch (command){
			case COMMAND_VIEW:
				showscoretable(tablename);
				break;
			case COMMAND_ADD:
				date = intent.getStringExtra(KEY_DATE); // String
				username = intent.getStringExtra(KEY_USERNAME); // String
				score = intent.getIntExtra(KEY_SCORE, 0); // int
				// This defaults to GLOBALSCORE (4). Unless the caller passes LOCALSCORE (3), the
				// activity finishes right after the insert and no table is shown.
				localglobal = intent.getIntExtra(KEY_LOCALGLOBAL, GLOBALSCORE); // int
				
				insertlocalscore(tablename, date, username, score, localglobal);
				break;
			default:
				break;
		}
	}
	
	public void insertlocalscore(String Tablename, String Date, String UserName, int Score, int LocalGlobal)
	{
		// A score is stored only when it makes the top ten. Either way, LOCALSCORE shows the board
		// and any other value finishes.
		newScore = Score; // highlighted at its rank on the board
		if (DBHelper.topTenScore(Tablename, Score) == true) {
			myDBHelper.insertScore(Tablename, Date, UserName, Score);
			// Show our scores immediately if scoreboard.
			if (LocalGlobal == LOCALSCORE)
				showscoretable(Tablename);
			else
				finish();
		}
		else {
			// Not good enough but let's show the scores anyway if scoreboard.
			if (LocalGlobal == LOCALSCORE)
				showscoretable(Tablename);
			else
				finish();
		}		
	}
	
	public void showscoretable(String Tablename)
	{
		Cursor myCursor = DBHelper.fetchScores(Tablename);

        // Choose a layout for the score board.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.solrotix_layout);
        resources = getResources();
        systemDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        
        // Close button finishes the activity when tapped.
        View b = findViewById(R.id.subwindow_close);
        b.setOnClickListener( new View.OnClickListener() {
           public void onClick(View v) {
               finish();
              }
        });
        
        // Any table name other than these three keeps the default title, "Local High Scores".
        if (Tablename.equals("cowPotEasy".toString()))
        	titleText = this.getString(R.string.strLocalHighScores) + " - " + this.getString(R.string.strEasy);
        
        if (Tablename.equals("cowPotMedium".toString()))
        	titleText = this.getString(R.string.strLocalHighScores) + " - " + this.getString(R.string.strMedium);
        
        if (Tablename.equals("cowPotHard".toString()))
        	titleText = this.getString(R.string.strLocalHighScores) + " - " + this.getString(R.string.strHard);        
	        
        // Set title text, if method was called with a string to set.
        if (titleText != null) {
         TextView title = (TextView) findViewById(R.id.title);
          title.setText(titleText);
        }
        
        updateTable(myCursor);
        if (myCursor != null)
        	myCursor.close();
        
        // The database is closed once the table is built. The lifecycle methods close it again
        // inside try blocks that ignore the failure.
        myDBHelper.close();	
	}

    /**
    * Update the TableLayout Scoreboard. If the cursor is null, displays an error message.
    * @param myCursor Cursor with user scores, if cursor is <em>null</em>, method displays error message.
    */
      private void updateTable(Cursor myCursor) {
   	   
         TableLayout table = (TableLayout) findViewById(R.id.scoreboard);
         if (table != null) {
         table.removeAllViews();
         
         if (myCursor == null) {
        	 // Cursor is null, show read error.
               TableRow tr = new TableRow(this);
               TextView text = new TextView(this);
               text.setText(resources.getString(R.string.scoreboard_error));
               text.setPadding(15, 3, 15, 3);
               text.setGravity(Gravity.CENTER);
               tr.addView(text, new TableRow.LayoutParams(1));
               table.addView(tr, new TableLayout.LayoutParams());
            }
            else {
                 // Read scoreboard results from cursor and display.
              newPlace = 0; // Find position for user score added this session.
              // At most ten ranks are shown. Positions past the cursor's row count add no score
              // row.
              for (int j = 0; j < DBHelper.COUNT_SHOWN_ON_SCREEN; j++) {
                int entry = newPlace > 0 ? j - 1 : j; // rows after the player's show one entry back
                int score = 0;
                String username = this.getString(R.string.strEmpty);
                String emailaddress = "";
                String comments = "";
        		String date = "";
        		
                myCursor.moveToFirst();
                if (entry < myCursor.getCount()) {
	                 try {
	                	 myCursor.moveToPosition(entry);
	                	 score = myCursor.getInt(myCursor.getColumnIndex("score"));
	                	 username = myCursor.getString(myCursor.getColumnIndex("username"));
	                     date = myCursor.getString(myCursor.getColumnIndex("scoredate"));
	                     Log.d("CTP", date);
	                 } catch (Exception e) {
	                    // Handle invalid Cursor position or column syntax.
	                    appendRow(table,j,resources.getString(R.string.score_error),"","","",false);
	                    continue;
	                }
                }
                if (newPlace == 0 && newScore >= score) {
                	newPlace = ++j;
                	appendRow(table, j - 1, resources. getString(R.string.you), systemDateFormat.format(new Date()).toString(), "", "", newScore, true);
                }
                if (entry < myCursor.getCount())
                	appendRow(table, j, username, date, emailaddress, comments, score, false);
             }
           }
        }
        }
      // End of updateTable.
         
      private void appendRow(TableLayout table, int recordNum, String username, String date, String emailaddress, String comments, boolean isSelected) {
         appendRow(table, recordNum, username, date, emailaddress, comments, 0, isSelected);

      }
      
      
      private void appendRow(TableLayout table, int recordNum, String username, String date, String emailaddress, String comments, int score, boolean isSelected) { // Append a new row to the table.
         this.setProgressBarVisibility(false);
         TableRow tr = new TableRow(this);      // TableRow is one row in the table.
         if (isSelected) {
            tr.setBackgroundColor(Color.argb(0x99, 0xff, 0, 0)); // 60% opaque red.
            tr.setTag(getString(R.string.strEmptyTopScores));

         }
         else if (recordNum % 2 == 1)
               tr.setBackgroundColor(Color.argb(0x33, 0x99, 0x99, 0x99)); // 20% opaque gray.
              // First number column in row.
         TextView number = new TextView(this);
         // The rank is shown one-based, with a leading space for ranks 1–9 so that they line up
         // with "10.": 0 gives " 1. " and 9 gives "10. ". Rows from index 10 on get no number.
         if (recordNum < DBHelper.COUNT_SHOWN_ON_SCREEN) {
            String prefix = (recordNum < 9) ? " " : "";
            number.setText(prefix + (recordNum + 1) + ". ");
         }
         number.setTextSize((int)(number.getTextSize() * 1.2));
         number.setPadding(5, 3, 0, 3);
         tr.addView(number, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

             // Second column containing user name, date, location and comments if any.
          TextView labels = new TextView(this);
          setNameDateLocationComments(labels, username, date, emailaddress, comments);
          tr.addView(labels, new TableRow.LayoutParams());
             // Last number column in row.
          TextView scoreText = new TextView(this);
          // Scores of 0 or less show blank, which is how the error rows built with score 0 appear.
          scoreText.setText((score > 0) ? "" + score : "");
          scoreText.setTypeface(scoreText.getTypeface(), Typeface.BOLD);
          scoreText.setPadding(0, 3, 15, 3);
          scoreText.setGravity(Gravity.RIGHT | Gravity.TOP);
          tr.addView(scoreText, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
             // Add the row to the table.
          table.addView(tr, new TableLayout.LayoutParams());
          if (isSelected) {
             tr.setFocusableInTouchMode(true);
             tr.requestFocus();
          }
      }
      private void setNameDateLocationComments(TextView labels, String username, String date, String emailaddress, String comments) {
            // Set label for username and date per row.
         int dateIndex = username.length() + 3;
         int dateLocationLength = date.length();
         StringBuffer nameDateLocationComments = new StringBuffer(username);
    	 nameDateLocationComments.append("   ");
         nameDateLocationComments.append(date);
         if (emailaddress != null && emailaddress.length() > 0) {
            nameDateLocationComments.append(" - ");
            nameDateLocationComments.append(emailaddress);
            // The extra 3 covers " - ", so the grey span reaches the end of the email.
            dateLocationLength += emailaddress.length() + 3;
         }
         // comments must not be null. Every caller passes an empty string.
         if (comments.length() > 0) {
            nameDateLocationComments.append("\n");
            nameDateLocationComments.append(comments);
         }
         labels.setText(nameDateLocationComments.toString(), TextView.BufferType.SPANNABLE);
         // This cast holds only because the text was set with BufferType.SPANNABLE.
         Spannable str = (Spannable) labels.getText();
         str.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         // Grey covers the date and email but not the comments. For "Ann" with date "1/2/10" the
         // span is 6–12.
         str.setSpan(new ForegroundColorSpan(0xff888888), dateIndex, dateIndex + dateLocationLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         labels.setPadding(0, 3, 0, 3);
         labels.setGravity(Gravity.LEFT | Gravity.TOP);
      } // End of setNameDateLocationComments.
      
      
   // Clean up when app is finished
      @Override
      public void onStop() {
    	   // If we've got a db connection, CLOSE please!!!
    	   try {
    	            myDBHelper.close();
    	   }
    	   catch (Exception e) {
    	            // An exception on this close probably means the db is already
    	            // closed, so we'll just silently ignore. At least we tried...
    	   }
    	   super.onStop();
    	}
    	
    	// Clean up when app is finished
        @Override
    	public void onPause() {
    	    super.onPause();
    	    // If we've got a db connection, CLOSE please!!!
    	    try {
    	            myDBHelper.close();
    	    }
    	    catch (Exception e) {
    	            // An exception on this close probably means the db is already
    	            // closed, so we'll just silently ignore. At least we tried...
    	    }
    	    myDBHelper = null;
    	}
        
        // Clean up when app is finished
        @Override
    	public void onDestroy() {
    	    // If we've got a db connection, CLOSE please!!!
    	    try {
    	            myDBHelper.close();
    	    }
    	    catch (Exception e) {
    	            // An exception on this close probably means the db is already
    	            // closed, so we'll just silently ignore. At least we tried...
    	    }
    	    myDBHelper = null;
    	    super.onDestroy();
    	}
	
}
