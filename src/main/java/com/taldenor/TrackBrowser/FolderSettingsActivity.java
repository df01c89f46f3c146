/*
 * Edits the scan-source preferences that FileSelectionActivity reads: "source_folder", where "#"
 * selects the all-storage radio button, and "include_sub_folders". Each change clears the shared
 * Cache and deletes the stored tracks through the cache's database handle, so the file list
 * rescans from the folder when it resumes. UpdateControls redraws the controls from the stored
 * preferences after each change and in onResume.
 */
package com.taldenor.TrackBrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class FolderSettingsActivity extends Activity 
{
	private static final String TAG = "FolderSettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_settings);
		
		// Final so the anonymous listeners below can read the controls.
		final RadioButton radioAll = (RadioButton)findViewById(R.id.radioAll);
		final RadioButton radioSpecific = (RadioButton)findViewById(R.id.radioSpecificFolder);
		final CheckBox chkSub = (CheckBox)findViewById(R.id.chkSubFolders);
		final Button btnSelect = (Button)findViewById(R.id.buttonSelectFolder);
		
		radioAll.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				   	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FolderSettingsActivity.this);
				    SharedPreferences.Editor editor = sp.edit();    	
				    
				    // Both radio listeners run the same logic and decide by radioAll's state,
				    // whichever button was clicked.
				    if (radioAll.isChecked())
				    {
				    	editor.putString("source_folder", "#");
				    }
				    else
				    {
				    	// When switching to a specific folder while the value is still "#", the
				    	// external storage root is stored as a real path; a folder already chosen
				    	// is kept.
				    	String strFolder = sp.getString("source_folder", "#");
				    	if (strFolder.contentEquals("#"))
				    	{
				    		// Need to fix-up the entry
				    		String strValue = Environment.getExternalStorageDirectory().getAbsolutePath();
				    		editor.putString("source_folder", strValue);
				    	}
				    }
				    editor.commit();
				    
		        	// With the cache empty, FileSelectionActivity.onResume starts a new scan, and
		        	// the empty database makes that scan read the folder instead of the old track
		        	// list.
		        	Cache.GetInstance().Clear();	        	
		        	Cache.GetInstance().GetDb().DeleteTracks();
					UpdateControls();
				}
			}
		);

		radioSpecific.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				   	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FolderSettingsActivity.this);
				    SharedPreferences.Editor editor = sp.edit();    	
				    
				    if (radioAll.isChecked())
				    {
				    	editor.putString("source_folder", "#");
				    }
				    else
				    {
				    	String strFolder = sp.getString("source_folder", "#");
				    	if (strFolder.contentEquals("#"))
				    	{
				    		// Need to fix-up the entry
				    		String strValue = Environment.getExternalStorageDirectory().getAbsolutePath();
				    		editor.putString("source_folder", strValue);
				    	}
				    }
				    editor.commit();
				    
		        	Cache.GetInstance().Clear();	        	
		        	Cache.GetInstance().GetDb().DeleteTracks();
		        	UpdateControls();
				}
			}
		);

		chkSub.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FolderSettingsActivity.this);
				    SharedPreferences.Editor editor = sp.edit();    	
					// Only written from here, so the stored value follows the checkbox exactly.
					editor.putBoolean("include_sub_folders", chkSub.isChecked() );
					editor.commit();
					
		        	Cache.GetInstance().Clear();	        	
		        	Cache.GetInstance().GetDb().DeleteTracks();
		        	UpdateControls();
				}
			}
		);
		
		btnSelect.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The cache and the database are cleared right after the picker starts, before
					// any folder is chosen.
					Intent myIntent = new Intent(FolderSettingsActivity.this, SelectFolderActivity.class);
					startActivity(myIntent);
					
		        	Cache.GetInstance().Clear();	        	
		        	Cache.GetInstance().GetDb().DeleteTracks();
				}
			}
		);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on resume shows a folder picked in SelectFolderActivity when the user
		// returns.
		UpdateControls();
	}
	
	private void UpdateControls()
	{
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    String strFolder = sp.getString("source_folder", "#");
	    boolean bSubs = sp.getBoolean("include_sub_folders", true);
	    
	    RadioButton radioAll = (RadioButton)findViewById(R.id.radioAll);
	    RadioButton radioSpecific = (RadioButton)findViewById(R.id.radioSpecificFolder);
		CheckBox chkSub = (CheckBox)findViewById(R.id.chkSubFolders);
		final Button btnSelect = (Button)findViewById(R.id.buttonSelectFolder);
	    
		// "#" disables the subfolder checkbox and the folder button, which then shows the external
		// storage root as its text.
		if (strFolder.contentEquals("#"))
		{
			radioAll.setChecked(true);
			chkSub.setEnabled(false);
			btnSelect.setEnabled(false);
			btnSelect.setText( Environment.getExternalStorageDirectory().getAbsolutePath() );
		}
		else
		{
			radioSpecific.setChecked(true);
			chkSub.setEnabled(true);		
			btnSelect.setEnabled(true);
			btnSelect.setText(strFolder);
			// The subfolder state is restored only in specific-folder mode.
			chkSub.setChecked(bSubs);
		}
	}
}
