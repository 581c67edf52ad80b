/*
 * Keeps per-difficulty top-ten high score tables in a local SQLite database. A DBHelper instance
 * opens the database through the nested SQLiteOpenHelper, which creates three tables with the same
 * columns. open() stores the writable handle in a static field shared by the static fetchScores
 * and topTenScore and by insertScore, so open() must run before any of them. Scores are always
 * read highest first, so topTenScore can scan the whole list and insertScore finds the lowest row
 * at the end.
 */
package com.ralnebex.android.dev.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper { 

  public static final String KEY_ROWID = "_id";
  public static final String ROW_USERNAME = "username";
  public static final String ROW_SCOREDATE = "scoredate";
  public static final String ROW_SCORE = "score";

  /**
   * Cap on the rows kept per table: insertScore trims a table to it, and topTenScore compares
   * scores only when a table holds exactly this many.
   */
  public static final int COUNT_SHOWN_ON_SCREEN = 10;
  
  private static final String TAG = "NotesDbAdapter";
  private DatabaseHelper mDbHelper;
  /**
   * Static, so every DBHelper and every static query method use the handle from the most recent
   * open().
   */
  private static SQLiteDatabase mDb;

  private static final String MY_DATABASE_NAME = "cowPotato";
  public static final String MY_DATABASE_EASY_TABLE = "cowPotEasy";
  public static final String MY_DATABASE_MEDIUM_TABLE = "cowPotMedium";
  public static final String MY_DATABASE_HARD_TABLE = "cowPotHard";
  /**
   * Raising this number makes onUpgrade drop all three tables on databases created with a lower
   * version.
   */
  private static final int DATABASE_VERSION = 2;
  
  private final Context mCtx;
  
  /**
   * Database creation sql statement
   */
  private static final String DATABASE_CREATE_EASY =
          "create table IF NOT EXISTS " + MY_DATABASE_EASY_TABLE + " (_id integer primary key autoincrement, "
          + "username text,"
          + "score INTEGER,"
          + "scoredate date);";

  private static final String DATABASE_CREATE_MEDIUM =
          "create table IF NOT EXISTS " + MY_DATABASE_MEDIUM_TABLE + " (_id integer primary key autoincrement, "
          + "username text,"
          + "score INTEGER,"
          + "scoredate date);";
  
  private static final String DATABASE_CREATE_HARD =
          "create table IF NOT EXISTS " + MY_DATABASE_HARD_TABLE + " (_id integer primary key autoincrement, "
          + "username text,"
          + "score INTEGER,"
          + "scoredate date);";

  /**
   * Creates the three tables on first open and rebuilds them from scratch on a version change.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

      DatabaseHelper(Context context) {
          super(context, MY_DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
    	  db.execSQL(DATABASE_CREATE_EASY);
          db.execSQL(DATABASE_CREATE_MEDIUM);
          db.execSQL(DATABASE_CREATE_HARD);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                  + newVersion + ", which will destroy all old data");
          db.execSQL("DROP TABLE IF EXISTS "+MY_DATABASE_EASY_TABLE);
          db.execSQL("DROP TABLE IF EXISTS "+MY_DATABASE_MEDIUM_TABLE);
          db.execSQL("DROP TABLE IF EXISTS "+MY_DATABASE_HARD_TABLE);
          // Recreates the tables just dropped so the schema matches DATABASE_VERSION again, with
          // all stored scores gone.
          onCreate(db);

      }
  }    
  
  public DBHelper(Context ctx) { 
      this.mCtx = ctx;
  }
  
  public DBHelper open() throws SQLException {
      mDbHelper = new DatabaseHelper(mCtx);
      mDb = mDbHelper.getWritableDatabase();
      return this;
  }
  
  public void close() {
      mDbHelper.close();
      mDb.close();
  }
  
  //Fetch All the high scores
  public static Cursor fetchScores(String tableName) { 	  
      // Ordering by score descending puts the best score first and the lowest last; rows with
      // equal scores have no defined order among themselves.
      return mDb.query(tableName, new String[] {KEY_ROWID,
  			  ROW_USERNAME, ROW_SCORE, ROW_SCOREDATE
              }, null, null, null, null, ROW_SCORE+" DESC");
  }

  
  public static Boolean topTenScore(String tableName, int score){
	  
	  Cursor myCursor = fetchScores(tableName);
	  Boolean beatsStoredScore=false;
	  
	  
	  // Only a table with exactly COUNT_SHOWN_ON_SCREEN rows is compared, and any other count
	  // returns true. With stored scores 100 down to 10, a score of 10 returns true because it
	  // equals the lowest, and 9 returns false.
	  if(myCursor.getCount()==COUNT_SHOWN_ON_SCREEN){
		  	for( int i =0; i<myCursor.getCount();i++){    
		    	  myCursor.moveToPosition(i);
		    	  if(score>=myCursor.getInt(myCursor.getColumnIndex("score"))){
		    		  beatsStoredScore = true;
		    	  }
		      }
		  	myCursor.close();
		  	if(beatsStoredScore)
		  		return true;
		  	else
		  		return false;
	  }else {
		  myCursor.close();
		  return true;
	  }
  }
  
  
  // Insert a new high score
  public long insertScore(String tableName,String date, String UserName, int Score) {
	  // When the table is full, delete the lowest score before inserting
	  Cursor myCursor = fetchScores(tableName);
	  
	  // The last row of the descending cursor holds the lowest score. It is deleted only when the
	  // table already has ten or more rows, which keeps the table at ten after the insert, and the
	  // deletion does not depend on Score.
	  if (myCursor.getCount()>0){
		  myCursor.moveToLast();
		  String mKeyRowID = myCursor.getString(myCursor.getColumnIndex("_id"));
		  if(myCursor.getCount()>=COUNT_SHOWN_ON_SCREEN)
			  mDb.delete(tableName, "_id="+mKeyRowID, null);
	  }
	  myCursor.close();
	  	  
	  ContentValues insertValues = new ContentValues();	  
      insertValues.put(ROW_SCOREDATE, date);
      insertValues.put(ROW_USERNAME, UserName);
      insertValues.put(ROW_SCORE, Score);
	  
      // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
      return mDb.insert(tableName, null, insertValues);
  }
}
