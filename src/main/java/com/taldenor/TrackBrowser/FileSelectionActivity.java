/*
 * Shows a filterable list of track files that two background tasks fill, sharing the singleton
 * Cache, the DatabaseHelper and a progress dialog with the activity. ScanFilesTask takes the track
 * list from the database, or scans the configured folder and stores the result when the database
 * is empty or a forced refresh has emptied it. When it finishes, it fills the cache and the list
 * adapter and then starts a PeekFilesTask. PeekFilesTask rescans the folder and compares paths
 * with the database only to reveal the refresh button. Lifecycle callbacks and menu actions cancel
 * running tasks before starting new ones, and the toggles and context menu rebuild the adapter
 * from the cache.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileSelectionActivity extends ListActivity implements View.OnClickListener  
{
	private static final String TAG = "FileSelectionActivity";
	/**
	 * Same object that FolderSettingsActivity clears through Cache.GetInstance(). A non-empty
	 * cache at onCreate lets the list be filled without a scan.
	 */
	private Cache m_cache = Cache.GetInstance();
	/**
	 * Progress dialog of the current ScanFilesTask; onPostExecute and onPause dismiss it and set
	 * it to null, so null means no dialog is showing.
	 */
	private ProgressDialog m_dialog = null;
	/**
	 * Null means no scan is running. onResume relies on this, and onCancelled relies on it being
	 * null after a cancel from this activity.
	 */
	private ScanFilesTask m_task = null;
	private PeekFilesTask m_peekTask = null;
	/**
	 * Created in onCreate and handed to the cache; both tasks read it from their worker threads.
	 */
	private DatabaseHelper m_db = null;
	
	/**
	 * Looks for files on disk that are absent from the database and returns them, only to decide
	 * whether to show the refresh button; it changes neither the database nor the cache.
	 */
	public class PeekFilesTask extends AsyncTask<Integer, Integer, List<ParserFile> > implements ParserCallbackInterface
	{
		PeekFilesTask()
		{
		}
				
		@Override
	    protected void onPostExecute(List<ParserFile> newFiles) 
		{
			// Only called when the task was not cancelled
			if (newFiles != null)
			{
	    		// The files found are not kept; pressing the refresh button runs a forced rescan
	    		// that finds them again.
	    		if (newFiles.size() > 0)
	    		{
					// New files found: offer a refresh
					Button button = (Button)findViewById(R.id.buttonRefresh);
					button.setVisibility(View.VISIBLE);
	    		}
			}
		}

		@Override
		protected List<ParserFile> doInBackground( Integer ... dontcare ) 
		{
			// Each stage (scan, database read, compare) checks cancellation first, so a cancel
			// between stages skips the rest and leaves these lists null.
			List<ParserFile> fileSystemFiles = null;
			List<ParserFile> dbFiles = null;
			List<ParserFile> newFiles = new ArrayList<ParserFile>();
			
			if (isCancelled() == false)
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FileSelectionActivity.this);
				String strFolder = sp.getString("source_folder", "#");
				boolean bSubs = sp.getBoolean("include_sub_folders", true);
				
				TrackScanner scanner = new TrackScanner();
				fileSystemFiles = scanner.ScanForParserFiles(strFolder,  bSubs, this);
			}
			
			if (isCancelled() == false)
			{
				dbFiles = m_db.GetAllTracks();
			}
			
			if ( (isCancelled() == false) && (fileSystemFiles != null) && (dbFiles != null))
			{
				// Every disk file is compared with every database entry; for example, 3 files on
				// disk and 2 matching paths in the database yield 1 new file.
				for (Iterator<ParserFile> iterator = fileSystemFiles.iterator(); iterator.hasNext() && (isCancelled() == false);) 
				{
					boolean bAlreadyAvailable = false;
					ParserFile fsFile = iterator.next();
					// The inner loop stops at the first matching path through bAlreadyAvailable.
					for (Iterator<ParserFile> dbIterator = dbFiles.iterator(); dbIterator.hasNext() && (isCancelled() == false) && (bAlreadyAvailable == false);) 
					{
						ParserFile dbFile = dbIterator.next();
						// Paths must match character for character, so the same file stored under
						// a differently written path counts as new.
						if (dbFile.GetCompletePath().contentEquals(fsFile.GetCompletePath()))
						{
							bAlreadyAvailable = true;
						}
					}
					if (bAlreadyAvailable == false)
					{
						newFiles.add(fsFile);
					}
				}
			}
			
			if (isCancelled() == true)
			{
				// Note: PostExec will not be called anymore
				newFiles = null;
			}
			return newFiles;
		}

		/**
		 * Passed to TrackScanner as "this" so the scan can poll it and stop early.
		 */
		@Override
		public boolean CheckCancel() 
		{
			return isCancelled();
		}
	}
	
	/**
	 * Loads the full track list, from the database or from a folder scan, behind a non-cancelable
	 * progress dialog with its own cancel button, and then publishes it to the cache and the
	 * adapter.
	 */
	public class ScanFilesTask extends AsyncTask<Integer, Integer, List<ParserFile> > implements ParserCallbackInterface 
	{
		/**
		 * Volatile because the dialog button sets it on the UI thread while doInBackground and
		 * CheckCancel read it on the worker thread.
		 */
		private volatile boolean m_bCancelledByUser = false;
		/**
		 * When true, doInBackground empties the database first, which forces a folder scan.
		 */
		private boolean m_bForcedRefresh = false;
		
		ScanFilesTask(boolean bForcedRefresh)
		{
			m_bForcedRefresh = bForcedRefresh;
		}
		
		@Override
	    protected void onPreExecute() 
		{
			m_dialog = new ProgressDialog(FileSelectionActivity.this);
			m_dialog.setMessage(getString(R.string.search_busy));
			// Not cancelable, so Back cannot dismiss it; only the neutral button interrupts the
			// scan.
			m_dialog.setCancelable(false);
			
			m_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel_action),
			  new DialogInterface.OnClickListener() 
			  {
			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {                       
			    	// The dialog is replaced by a second non-cancelable one that stays until
			    	// onPostExecute dismisses m_dialog. The task itself is not cancel()ed, so
			    	// onPostExecute still runs.
			    	m_dialog.dismiss();
			    	m_dialog = new ProgressDialog(FileSelectionActivity.this);
			    	m_dialog.setMessage(getString(R.string.cancel_action));
			    	m_dialog.setCancelable(false);
			    	m_dialog.show();
			    	// The scanner sees this through CheckCancel, and doInBackground then returns
			    	// an empty list rather than null, so the normal onPostExecute path runs.
			    	m_bCancelledByUser = true;
			    }
			  });

			m_dialog.show();
			
			@SuppressWarnings("unchecked")
			ArrayAdapter<ParserFile> adapter = (ArrayAdapter<ParserFile>) getListView().getAdapter();
			// Cache and adapter are emptied before the scan so the result replaces the old list
			// instead of appending to it.
			m_cache.Clear();
			adapter.clear();
		}
		
		/**
		 * cancel(true) skips onPostExecute, so forward here to dismiss the progress dialog. The
		 * result is null after cancel(), so the list stays empty. A task that another has replaced
		 * leaves alone the dialog, which is the new task's.
		 */
		@Override
	    protected void onCancelled(List<ParserFile> newFiles)
		{
			if (m_task == null)
				onPostExecute(newFiles);
		}
		
		@Override
	    protected void onPostExecute(List<ParserFile> newFiles) 
		{
			// May already be null if onPause dismissed the dialog.
			if (m_dialog != null)
			{
				m_dialog.dismiss();
				m_dialog = null;
			}
			@SuppressWarnings("unchecked")
			ArrayAdapter<ParserFile> adapter = (ArrayAdapter<ParserFile>) getListView().getAdapter();
			// NULL in case thread was cancelled
			if (newFiles != null)
			{
	    		// An empty result, which includes a user cancel, adds the bundled sample entry and
	    		// shows the no-files hint.
	    		if (newFiles.size() == 0)
	    		{
	    			m_cache.AddEntry( new ParserFile("/Assets", "TrackBrowserSample.gpx", ParserFile.FileType.FILE_TYPE_GPX));
	    			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FileSelectionActivity.this);
		    		dlgAlert.setTitle(getResources().getString(R.string.caption_no_files));
		    		dlgAlert.setMessage(getResources().getString(R.string.hint_no_files));
		    		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		    		{
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    			    dialog.dismiss();
		    			}
		    		});
		    		dlgAlert.create().show();	    			
	    		}
	    		else
	    		{
	    			for (Iterator<ParserFile> iterator = newFiles.iterator(); iterator.hasNext();) 
					{
						ParserFile file = iterator.next();
						m_cache.AddEntry(file);
					}		    			
	    		}
	    		
				// The adapter is filled from the cache rather than from newFiles, so it shows
				// exactly what the cache reports, including the sample entry.
				List<ParserFile> copy = m_cache.GetAllFiles();
				for (Iterator<ParserFile> iterator = copy.iterator(); iterator.hasNext();) 
				{
					ParserFile file = iterator.next();
					adapter.add(file);
				}
				adapter.notifyDataSetChanged();
				
				// A peek runs only after a scan that was neither cancelled nor stopped by the
				// user.
				if ( !isCancelled() && !m_bCancelledByUser )
				{
					m_peekTask = new PeekFilesTask();
					m_peekTask.execute();
				}
			}
		}

		@Override
		protected List<ParserFile> doInBackground( Integer ... dontcare ) 
		{
			List<ParserFile> files;
			if (m_bForcedRefresh)
			{
				// With the table emptied, the count check below always takes the scanning branch.
				m_db.DeleteTracks();
			}
			// Any stored track makes the database the complete list, and the folder is not
			// scanned.
			if (m_db.GetTrackCount() > 0)
			{
				// Tracks were previously loaded into the database => we consider this to be complete
				files = m_db.GetAllTracks();
			}
			else 
			{
				// No tracks yet in database => scan for all now
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FileSelectionActivity.this);
				String strFolder = sp.getString("source_folder", "#");
				boolean bSubs = sp.getBoolean("include_sub_folders", true);
				
				TrackScanner scanner = new TrackScanner();
				files = scanner.ScanForParserFiles(strFolder,  bSubs, this);
				// Partial results from a stopped scan are not stored, so the next run scans the
				// folder again.
				if ( !isCancelled() && !m_bCancelledByUser )
				{
					// Add everything to the database
					m_db.AddTracks(files);
				}
			}
			// Note: PostExec will not be called anymore when this function returns !
			if (isCancelled() == true)
				files = null;
			// Checked after isCancelled, so when both apply the empty list is returned.
			if (m_bCancelledByUser == true)
				files = new ArrayList<ParserFile>();
			return files;
		}

		@Override
		public boolean CheckCancel() 
		{
			// Covers both routes: cancel(true) from the activity and the dialog's cancel button.
			return isCancelled() || m_bCancelledByUser; 
		}
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selection);
        // Open the database
		m_db = new DatabaseHelper(this);
		// Gives the cache the database handle that FolderSettingsActivity later reaches through
		// Cache.GetInstance().GetDb().
		m_cache.SetDb(m_db);
        // Create a List Adapter
        ListView listView = getListView();
        // ArrayAdapter shows each ParserFile through its toString() in text1.
        ArrayAdapter<ParserFile> adapter = new ArrayAdapter<ParserFile>(this, android.R.layout.simple_list_item_1, android.R.id.text1 );
        listView.setAdapter(adapter);
        listView.setClickable(true);
        
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Set only when the key is absent, so a value the user chose is kept.
        if (!sp.contains("line_thickness"))
        {
	        SharedPreferences.Editor editor = sp.edit();
			// Derives a default from screen density: (dpi + 60) / 120, capped at 5 and raised to
			// at least 2. For example, 160 dpi gives 1 and then 2, 320 dpi gives 3, and 640 dpi
			// gives 5. It is stored as a string.
			int iScale = (getResources().getDisplayMetrics().densityDpi + 60)/120;
			iScale = Math.min(5, iScale);
			editor.putString("line_thickness", Integer.toString(Math.max(2, iScale)));
			editor.commit();
        }        
        
        // Set event handlers for buttons
        ToggleButton buttonGPX = (ToggleButton)findViewById(R.id.buttonGPX);
        ToggleButton buttonKML = (ToggleButton)findViewById(R.id.buttonKML);
        ToggleButton buttonNMEA = (ToggleButton)findViewById(R.id.buttonNMEA);
        ToggleButton buttonIGC = (ToggleButton)findViewById(R.id.buttonIGC);
        Button buttonRefresh = (Button)findViewById(R.id.buttonRefresh);
        buttonGPX.setOnClickListener( this );
        buttonKML.setOnClickListener( this );
        buttonNMEA.setOnClickListener( this );
        buttonIGC.setOnClickListener( this );
        buttonRefresh.setOnClickListener( this );

    	// Update button states
        buttonGPX.setChecked( sp.getBoolean("filtypeGPX", true) );
        buttonKML.setChecked( sp.getBoolean("filtypeKML", true) );
        buttonNMEA.setChecked( sp.getBoolean("filtypeNMEA", true) );
        buttonIGC.setChecked( sp.getBoolean("filtypeIGC", true) );
        // Reset the file type filter
        m_cache.ClearFilter();
        // Apply filter settings
        if (buttonGPX.isChecked())
        	m_cache.FilterAddGPX();
        if (buttonKML.isChecked())
        	m_cache.FilterAddKML();
        if (buttonNMEA.isChecked())
        	m_cache.FilterAddNMEA();
        if (buttonIGC.isChecked())
        	m_cache.FilterAddIGC();
        // Perform initial file scan if the cache is empty        
        if (m_cache.GetNrOfItems() == 0)
        {
    		m_task = new ScanFilesTask(false);
			m_task.execute();        	
        }
        else
        {
        	// Copy all files over to the ListView
        	List<ParserFile> copy = m_cache.GetAllFiles();
        	
        	for (Iterator<ParserFile> iterator = copy.iterator(); iterator.hasNext();) 
        	{
        		ParserFile file = iterator.next();
        		adapter.add(file);
        	}
            m_peekTask = new PeekFilesTask();
			m_peekTask.execute();        	
        }
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_file_selection, menu);
        return true;
    }
    
    @Override
    public void onPause()
    {
    	// Dismissing and nulling the dialog here means a later onPostExecute or onCancelled of the
    	// cancelled task finds no dialog to dismiss.
    	if (m_dialog != null)
    	{
    		m_dialog.dismiss();
    		m_dialog = null;
    	}
    	if (m_task != null)
    	{
    		m_task.cancel(true);
    		// Nulling the task before its onCancelled runs makes that callback forward to
    		// onPostExecute. With a null result, that only dismisses a remaining dialog.
    		m_task = null;
    	}
       	if (m_peekTask != null)
    	{
    		m_peekTask.cancel(true);
    		m_peekTask = null;
    	}
    	super.onPause();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	// onCreate has already started a task by this point, so this branch mainly restarts a scan
    	// after onPause cancelled one or after FolderSettingsActivity cleared the cache.
    	if ( (m_task == null) && (m_cache.GetNrOfItems() == 0) )
    	{
    		m_task = new ScanFilesTask(false);
    		m_task.execute();
    	}
    	else if ( (m_task == null) && (m_peekTask == null) )
    	{
            m_peekTask = new PeekFilesTask();
			m_peekTask.execute();        	
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	ParserFile file = (ParserFile) l.getItemAtPosition(position);
    	// Only included files can be opened
    	if (file.IsIncluded())
    	{
    		Intent myIntent = new Intent(this, ViewCombinedActivity.class);
    		// Pass parameters
    		Bundle bundle = new Bundle();
    		// The complete path is passed under the key "FILE".
    		bundle.putString("FILE",  file.GetCompletePath());
    		myIntent.putExtras(bundle);
    		startActivity(myIntent);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
		    case R.id.item_folder:
		    	// Stop the file search
		    	if (m_task != null)
		    	{
		    		m_task.cancel(true);
		    		m_task = null;
		    	}
		       	if (m_peekTask != null)
		    	{
		    		m_peekTask.cancel(true);
		    		m_peekTask = null;
		    	}
		    	// Open the folder settings
	    		Intent myIntent = new Intent(this, FolderSettingsActivity.class);
	    		startActivity(myIntent);
		    	return(true);

		    case R.id.item_settings:
		    	// Start settings activity
		    	startActivity(new Intent(this, SettingsActivity.class));
		    	// The break reaches the final return false.
		    	break;
		    			    	
		    case R.id.item_refresh:
				// Clear items in file list
				@SuppressWarnings("unchecked")
				ArrayAdapter<ParserFile> adapter = (ArrayAdapter<ParserFile>) getListView().getAdapter();
				adapter.clear();
				adapter.notifyDataSetChanged();
				// Stop running tasks and rescan, clearing the database
            	if (m_task != null)
    	    	{
    	    		m_task.cancel(true);
    	    		m_task = null;
        		}
            	if (m_peekTask != null)
    	    	{
    	    		m_peekTask.cancel(true);
    	    		m_peekTask = null;
        		}
    			// A forced refresh deletes the stored tracks, so the folder is always scanned
    			// again.
    			m_task = new ScanFilesTask(true);
    			m_task.execute();
            	return true;

            case R.id.item_help:
		        try
		        {
		        	Uri uri = Uri.parse("http://www.apphelp.example/trackbrowser_help.html");
		        	startActivity(new Intent(Intent.ACTION_VIEW, uri));
		        }
		        catch(Exception e) 
		        {  
		        	Log.e( TAG, e.getMessage() );
		        }
	        	return true;
		    	
            case R.id.item_exit:
            	finish();
            	return true;       
        } 
        // Menu ids not handled above return false.
        return false;
    }

   	@Override
	public void onClick(View v) 
	{
		// The refresh button triggers the same forced rescan as the refresh menu item; any other
		// click comes from one of the four type toggles.
		if (v.getId() == R.id.buttonRefresh)
		{
			// Clear items in file list
			@SuppressWarnings("unchecked")
			ArrayAdapter<ParserFile> adapter = (ArrayAdapter<ParserFile>) getListView().getAdapter();
			adapter.clear();
			adapter.notifyDataSetChanged();
			// Stop running tasks and rescan, clearing the database
        	if (m_task != null)
	    	{
	    		m_task.cancel(true);
	    		m_task = null;
    		}
        	if (m_peekTask != null)
	    	{
	    		m_peekTask.cancel(true);
	    		m_peekTask = null;
    		}
			m_task = new ScanFilesTask(true);
			m_task.execute();
			// Hide refresh button
			Button button = (Button)findViewById(R.id.buttonRefresh);
			// Stays hidden until a later PeekFilesTask finds unknown files again.
			button.setVisibility(View.GONE);
		}
		else
		{
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = sp.edit();    	
	        ToggleButton buttonGPX = (ToggleButton)findViewById(R.id.buttonGPX);
	        ToggleButton buttonKML = (ToggleButton)findViewById(R.id.buttonKML);
	        ToggleButton buttonNMEA = (ToggleButton)findViewById(R.id.buttonNMEA);
	        ToggleButton buttonIGC = (ToggleButton)findViewById(R.id.buttonIGC);
	        // All four states are saved, not just the clicked one, so onCreate can restore them.
	        editor.putBoolean("filtypeGPX", buttonGPX.isChecked() );
	        editor.putBoolean("filtypeKML", buttonKML.isChecked() );
	        editor.putBoolean("filtypeNMEA", buttonNMEA.isChecked() );
	        editor.putBoolean("filtypeIGC", buttonIGC.isChecked() );
	        editor.commit();
	        // The filter is rebuilt from all toggles, and then the adapter is refilled from the
	        // cache to reflect it.
	        m_cache.ClearFilter();
	        if (buttonGPX.isChecked())
	        	m_cache.FilterAddGPX();
	        if (buttonKML.isChecked())
	        	m_cache.FilterAddKML();
	        if (buttonNMEA.isChecked())
	        	m_cache.FilterAddNMEA();
	        if (buttonIGC.isChecked())
	        	m_cache.FilterAddIGC();
	        // Update the list of selected items
			@SuppressWarnings("unchecked")
			ArrayAdapter<ParserFile> adapter = (ArrayAdapter<ParserFile>) getListView().getAdapter();
			adapter.clear();
	        List<ParserFile> copy = m_cache.GetAllFiles();
	        
			for (Iterator<ParserFile> iterator = copy.iterator(); iterator.hasNext();) 
			{
				ParserFile file = iterator.next();
				adapter.add(file);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position from the menu info indexes the list view the menu was registered for.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ParserFile file = (ParserFile) getListView().getItemAtPosition(info.position);
    	menu.setHeaderTitle(R.string.track);
    	// Included files offer open and exclude; excluded files offer only include.
    	if (file.IsIncluded())
    	{
            menu.add(0, R.id.open, 1, R.string.open);
            menu.add(0, R.id.exclude, 2, R.string.item_exclude);
    	}
    	else
    	{
            menu.add(0, R.id.include, 1, R.string.item_include);
    	}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ParserFile file = (ParserFile) getListView().getItemAtPosition(info.position);
        switch(item.getItemId())
        {
            case R.id.open:
            	// Rechecked because the inclusion state may have changed since the menu was built.
            	if (file.IsIncluded())
            	{
            		Intent myIntent = new Intent(this, ViewCombinedActivity.class);
            		// Pass parameters
            		Bundle bundle = new Bundle();
            		bundle.putString("FILE",  file.GetCompletePath());
            		myIntent.putExtras(bundle);
            		startActivity(myIntent);
            	}
                break;
                
            case R.id.exclude:
            	// After the cache changes, the adapter is rebuilt from it so the list shows the
            	// new state.
            	m_cache.Exclude(file);
            	// Rebuild the list from the cache
    			@SuppressWarnings("unchecked")
    			ArrayAdapter<ParserFile> adapter = (ArrayAdapter<ParserFile>) getListView().getAdapter();
    			adapter.clear();
    	        List<ParserFile> copy = m_cache.GetAllFiles();
    	        
    			for (Iterator<ParserFile> iterator = copy.iterator(); iterator.hasNext();) 
    			{
    				ParserFile filex = iterator.next();
    				adapter.add(filex);
    			}
    			adapter.notifyDataSetChanged();
                break;  
            case R.id.include:
            	m_cache.Include(file);
            	// Rebuild the list from the cache
            	@SuppressWarnings("unchecked")
    			ArrayAdapter<ParserFile> adapter2 = (ArrayAdapter<ParserFile>) getListView().getAdapter();
    			adapter2.clear();
    	        List<ParserFile> copy2 = m_cache.GetAllFiles();
    	        
    			for (Iterator<ParserFile> iterator = copy2.iterator(); iterator.hasNext();) 
    			{
    				ParserFile filex = iterator.next();
    				adapter2.add(filex);
    			}
    			adapter2.notifyDataSetChanged();
                break;  
        }
	    // Returns true for every item, including ids not handled by the switch.
	    return true;
	}
}
