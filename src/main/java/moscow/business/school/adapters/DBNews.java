/*
 * Opens the local SQLite database "mbs_db" at schema version 2, which holds the ids of news that
 * have been read and of videos that have been liked.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBNews extends SQLiteOpenHelper{
	
	private static final int DB_VERSION = 2; 
	
	public DBNews (Context context) {  
        super (context, "mbs_db", null, DB_VERSION);  
    }
	public void onCreate(SQLiteDatabase db) {  	
        db.execSQL("create table mbs_news_read (nid integer primary key);");
        db.execSQL("create table mbs_videos_liked (videoid text primary key);");
	}
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade from 1 to 2 adds only the liked-videos table and expects the news table to
		// exist already; any other pair of versions changes nothing.
		if ( oldVersion == 1 && newVersion == 2) {
			db.execSQL("create table mbs_videos_liked (videoid text primary key);");
		}
	}
}
