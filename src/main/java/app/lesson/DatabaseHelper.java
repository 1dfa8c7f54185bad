/*
 * Keeps a bundled SQLite database, shipped as an asset, copied into the app's database path, and
 * copies it again when DATABASE_VERSION changes, while user data lives in a separate user.sqlite
 * that is attached on every open. The constructor opens the database once so that SQLiteOpenHelper
 * calls onCreate or onUpgrade, which only set copyNeeded and upgradeNeeded. After closing that
 * test handle, the constructor overwrites the file from the asset and stamps its user_version.
 * close counts down the opens recorded in onOpen and closes the helper only when the count reaches
 * zero.
 */
package app.lesson;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 19;
    /**
     * The asset is copied byte for byte into a file named DATABASE_NAME; its own name does not
     * matter to SQLite.
     */
    private static final String DATABASE_ASSET_NAME = "data.jpg";
	private static final String DATABASE_NAME = "data.sqlite";
    
    public static DatabaseHelper instance;
    
    public static File databaseFile;
    
    public Context context; 

	public boolean copyNeeded = false;
	public boolean upgradeNeeded = false;

	public int openCount = 0;
    
    /**
     * Built from the application context, so the shared instance does not keep the caller's
     * Activity.
     */
    public static final DatabaseHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DatabaseHelper(
            		context.getApplicationContext());
        }
        return instance;
    }
    
    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

		SQLiteDatabase dbTest = null;
        try
        {
			//WARNING: onCreate, onOpen etc could be called within here!
        	dbTest = getReadableDatabase();
			// This open only serves to trigger onCreate or onUpgrade; the handle is closed before
			// the copy below overwrites the file.
			if(dbTest != null) dbTest.close();

    		DatabaseHelper.databaseFile = context.getDatabasePath(
        		DATABASE_NAME);
    		
	    	// On a fresh install only copyNeeded is set; after a version change onUpgrade sets
	    	// both flags.
	    	if (copyNeeded)
	    	{
	    		copyDatabaseFromAssets();
	    	}
	    	if (upgradeNeeded)
	    	{
	    		refreshDatabase();
	    	}
    	}
    	catch(SQLiteException e)
    	{
       		//ignore
    	}
    	finally
    	{
			if(dbTest != null && dbTest.isOpen())
			{
				dbTest.close();
			}
    	}
    }

    public final void copyDatabaseFromAssets()
    {		
    	InputStream input = null;
		OutputStream output = null;
    	
		try
    	{
			AssetManager amgr = context.getResources().getAssets();
	        input = amgr.open(DATABASE_ASSET_NAME);
	        
	        output = new FileOutputStream(
            	DatabaseHelper.databaseFile);

	        byte[] buffer = new byte[1024];
	        
	        int length;
	        // Copies in 1 KB chunks until read returns -1 at the end of the asset.
	        while ((length = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, length);
			}
	    }
		catch(IOException e)
    	{
    		e.printStackTrace();
    		// A failed copy leaves no file behind, so the next open copies the asset again.
    		DatabaseHelper.databaseFile.delete();
    		return;
    	}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				//ignore
				}
			}
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
				//ignore
				}
			}
		}
		
		// Stamps the copied file with DATABASE_VERSION so the next open sees no upgrade.
		setUserVersion();
		
		// Reached only after a successful copy; a failed copy returns early and leaves the flag
		// true.
		copyNeeded = false;
    }
    
    @Override
    public synchronized void close()
    {
    	// Example: two onOpen calls make openCount 2; the first close drops it to 1 and keeps the
    	// connection, and the second reaches 0 and closes it.
    	--openCount;
    	if(openCount == 0) super.close();
    }

	public final void refreshDatabase()
	{
        copyDatabaseFromAssets();
	}

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	// Runs on a newly created empty file; no tables are built because the constructor replaces
    	// the file with the asset.
    	copyNeeded = true;
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        ++openCount;

		File userdb = context.getDatabasePath("user.sqlite");
		String alias = "user";
		// SQLite attachments last only for one connection, so the user database is attached again
		// on each open, under the schema name "user".
		db.execSQL("ATTACH DATABASE '" + userdb.getAbsolutePath() + "' AS " + alias + ";");

		// IF NOT EXISTS keeps existing bookmarks, and because they live in user.sqlite, copying
		// the asset again does not touch them.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+alias+".tblBookmark ( "
				+"wordText TEXT PRIMARY KEY, "
				+"bookmarkTimeStamp INTEGER "
				+"); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+alias+".tblFileName ( "
				+"No INTEGER PRIMARY KEY, "
				+"Book TEXT,  "
				+"Path TEXT,  "
				+"FileName TEXT "
				+"); ");

		if(!db.isReadOnly())
		{
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion)
    {
    	//the database version changed: copy the bundled database again
    	copyNeeded = true;
    	upgradeNeeded = true;
    }

	public final void setUserVersion()
	{
		SQLiteDatabase mydb = null;
		try
		{
			// Opens the file directly rather than through the helper, so onOpen and openCount are
			// not involved.
			mydb = SQLiteDatabase.openDatabase(
				DatabaseHelper.databaseFile.getAbsolutePath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		
			String sql = "PRAGMA user_version = " 
				+ DatabaseHelper.DATABASE_VERSION;
			mydb.execSQL(sql);
		}
		catch(SQLiteException e)
    	{
    		//do nothing
    	}
		finally
		{
			if(mydb != null && mydb.isOpen())
			{
				mydb.close();
			}
		}
	}
}
