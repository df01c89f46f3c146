/*
 * Lets the user browse storage folders, listing subfolders first and then track files by
 * extension. The folder shown is kept in dir and persisted under "source_folder". onCreate
 * restores the saved folder, falling back to external storage. The up button and taps on folder
 * rows change dir and call LoadFolder, which saves the folder, updates the title and up button,
 * and rebuilds the list adapter. m_files and the adapter's names share the same order.
 */
package com.taldenor.TrackBrowser;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SelectFolderActivity extends ListActivity {

	private File dir;
	private boolean showHidden = false;
	ArrayList<File> m_files;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// "#" is the default meaning no folder has been saved yet.
		String strFolder =  sp.getString("source_folder", "#");
		if(strFolder.contentEquals("#")){
			dir = Environment.getExternalStorageDirectory();
		}else{
			dir = new File(strFolder);
			// A saved path that no longer exists or is not a directory falls back to external
			// storage.
			if(!dir.isDirectory())
				dir = Environment.getExternalStorageDirectory();
		}
		showHidden = false;
		setContentView(R.layout.activity_select_folder);

		m_files =LoadFolder();

		ImageButton btnUp = (ImageButton)findViewById(R.id.buttonUp);
		btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Go up one dir
				dir = dir.getParentFile();
				// Refresh
				m_files = LoadFolder();
			}
		});

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row text is resolved against the current folder; only directories navigate,
				// and tapping a file row does nothing here.
				File clicked = new File(dir, (String) parent.getItemAtPosition(position));
				if(clicked.isDirectory()){
					dir = clicked;
					// Refresh
					m_files = LoadFolder();		
				}
			}
		});
	}
	/**
	 * Hidden entries are dropped unless showHidden is set. Directories are kept whatever their
	 * name. Files are kept only with a listed extension in all-lower or all-upper case, so
	 * "trip.Gpx" is excluded.
	 */
	public ArrayList<File> filter(File[] file_list, boolean showHidden){
		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();

		for(File file : file_list){
			if (showHidden || !file.isHidden()){
				if(file.isDirectory())
					folders.add(file);
				else {
					if((file.getName().endsWith(".gpx")) ||(file.getName().endsWith(".GPX"))
							||(file.getName().endsWith(".igc")) ||(file.getName().endsWith(".IGC"))
							||(file.getName().endsWith(".kml")) ||(file.getName().endsWith(".KML"))
							||(file.getName().endsWith(".kmz")) ||(file.getName().endsWith(".KMZ"))
							||(file.getName().endsWith(".nmea")) ||(file.getName().endsWith(".NMEA"))
							||(file.getName().endsWith(".gps")) ||(file.getName().endsWith(".GPS")))
					{
						// The kept file becomes a new File made from its name prefixed by two
						// spaces, so its listed name starts with those spaces and it no longer
						// carries the folder path.
						File tmpFile = new File("  " + file.getName());
						files.add(tmpFile);
					}
				}
			}
		}
		// Folders and files are sorted separately and then joined, so every folder precedes every
		// file.
		Collections.sort(folders);
		Collections.sort(files);
		folders.addAll(files);
		return folders;
	}

	/**
	 * Returns each entry's final name component in list order, so a row's index matches its File
	 * in m_files.
	 */
	public String[] names(ArrayList<File> files){
		String[] names = new String[files.size()];
		int i = 0;
		for(File file : files){
			names[i] = file.getName();
			i += 1;
		}
		return names;
	}
	private ArrayList<File> LoadFolder(){

		// Save source folder
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("source_folder",dir.getAbsolutePath());
		// commit writes synchronously, so the folder is saved before the listing is built.
		editor.commit();

		ImageButton btnUp = (ImageButton)findViewById(R.id.buttonUp);

		setTitle(dir.getAbsolutePath());
		// At the filesystem root getParentFile is null, so the up button is disabled.
		btnUp.setEnabled(dir.getParentFile() != null);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		ArrayList<File> files;
		// An unreadable folder shows a toast and an empty list, yet the title and saved preference
		// already point to it.
		if ( !dir.canRead() ) {
			Context context = getApplicationContext();
			String msg = getResources().getString(R.string.read_folder_failed);
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();				
			files = new ArrayList<File>();
		}else{
			files = filter(dir.listFiles(), showHidden);
		}

		String[] names = names(files);
		// Rows show the names of files; typing filters them, so a click looks up its row's name.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

		return files;
	}
}
