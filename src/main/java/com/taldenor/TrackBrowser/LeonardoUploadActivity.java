/*
 * Shows an upload form for one track file, fills its fields from shared preferences on resume and
 * writes them back on pause. The upload button runs UploadTask, which posts the file and the form
 * values as a URL-encoded HTTP form. The task copies the widgets in its constructor on the UI
 * thread and shows a progress dialog. It posts off the UI thread, then shows the returned HTML in
 * a WebView and saves it with a timestamp under keys built from the file path, so each file keeps
 * its own last result. The activity and the task share m_task and m_dialog; onPause cancels the
 * task and dismisses the dialog, and onSaveInstanceState cancels the task.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LeonardoUploadActivity extends Activity implements OnClickListener {

	/**
	 * Path of the file to upload. On re-creation it comes from the saved bundle, otherwise from
	 * the launching intent's FILE extra. It is also the suffix of the stored result and date keys,
	 * so results are kept per path.
	 */
	private String m_strCompletePath = null;
	private ProgressDialog m_dialog = null;
	/**
	 * Running upload, or null. onClick sets it; onPostExecute, onPause and onSaveInstanceState
	 * clear it.
	 */
	private UploadTask m_task = null;
	
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
 
		setContentView( R.layout.activity_leonardo_upload );

		// Retrieve the filename
		if( savedInstanceState != null )
			m_strCompletePath = savedInstanceState.getString( "FILE" );
		else
			m_strCompletePath = this.getIntent().getExtras().getString( "FILE" );
		
		TextView textFilename = ( TextView )findViewById(  R.id.textFilename );
		textFilename.setText( m_strCompletePath );
		
		// Initialize the drop-down boxes.
	    Spinner spinner = ( Spinner )findViewById( R.id.spinner_class );
	    // Each spinner is filled from a string-array resource. UploadTask later sends only the
	    // text before the first colon of the selected item, while onPause and onResume store the
	    // selected position rather than the text.
	    ArrayAdapter< CharSequence > adapter = ArrayAdapter.createFromResource( this, R.array.leonardo_class_array, android.R.layout.simple_spinner_item );
	    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
	    spinner.setAdapter( adapter );

	    spinner = ( Spinner )findViewById( R.id.spinner_start_type );
	    adapter = ArrayAdapter.createFromResource( this, R.array.leonardo_start_type, android.R.layout.simple_spinner_item );
	    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
	    spinner.setAdapter( adapter );
	    
	    spinner = ( Spinner )findViewById( R.id.spinner_glider_brand );
	    adapter = ArrayAdapter.createFromResource( this, R.array.leonardo_brand, android.R.layout.simple_spinner_item );
	    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
	    spinner.setAdapter( adapter );
	    
	    spinner = ( Spinner )findViewById( R.id.spinner_glidercertcat );
	    adapter = ArrayAdapter.createFromResource( this, R.array.leonardo_glider_category, android.R.layout.simple_spinner_item );
	    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
	    spinner.setAdapter( adapter );
	    
	    // Bind the OnClickListener for the upload button.
	    Button buttonUpload = ( Button )findViewById( R.id.buttonUpload );
	    // The activity handles the click itself; onClick dispatches on the view id.
	    buttonUpload.setOnClickListener( this );

	    // Disable uploads if the example file is selected for practice.
	    
	    if( m_strCompletePath.contentEquals( "/Assets/IGCBrowserSample.igc" ) )
	    	buttonUpload.setEnabled( false );
	    
	    // Keep the soft keyboard hidden when the form opens.
	    this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		// A running upload is cancelled before saving. Only the file path goes into the bundle;
		// the form fields come back through preferences in onResume.
		if( m_task != null ) {
			m_task.cancel( true );
			m_task = null;
		}
		
		super.onSaveInstanceState( savedInstanceState );
	
        savedInstanceState.putString( "FILE", m_strCompletePath );
		
	}

	@Override
	public void onClick( View v ) {
		switch( v.getId() ) {
			case R.id.buttonUpload:
				// Create a task to perform the upload and start it.
				m_task = new UploadTask();
				m_task.execute();
				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the dialog is
		// dismissed here rather than by the task.
		if( m_task != null ) {
			m_task.cancel( true );
			m_task = null;
		}
	
		if( m_dialog != null ) {
			m_dialog.dismiss();
			m_dialog = null;
		}

        // Write the URL and very important credentials to sharedPreferences
        EditText editUrl = ( EditText )findViewById( R.id.editUrl );
        EditText editUserName = ( EditText )findViewById( R.id.editUserName );
        EditText editPassword = ( EditText )findViewById( R.id.editPassword );
        EditText editPilot = ( EditText )findViewById( R.id.editPilotName );
        EditText editLastName = ( EditText )findViewById( R.id.editLastName );
        EditText editComment = ( EditText )findViewById( R.id.editComments );
        EditText editBirthDate = ( EditText )findViewById( R.id.editBirthDate );
        EditText editGlider = ( EditText )findViewById( R.id.editGlider );

        Spinner spinnerClass = ( Spinner )findViewById( R.id.spinner_class );
        Spinner spinnerGliderBrand = ( Spinner )findViewById( R.id.spinner_glider_brand );
        Spinner spinnerGliderCertCat = ( Spinner )findViewById( R.id.spinner_glidercertcat );
        Spinner spinnerStartType = ( Spinner )findViewById( R.id.spinner_start_type );

        // Field text and spinner positions are stored under fixed keys that onResume reads back,
        // so the form survives leaving and returning to the screen.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = sp.edit();

        editor.putString( "LeonardoUrl", editUrl.getText().toString() );
        editor.putString( "LeonardoUserName", editUserName.getText().toString() );
        editor.putString( "LeonardoPassword", editPassword.getText().toString() );
        editor.putString( "LeonardoPilot", editPilot.getText().toString() );
        editor.putString( "LeonardoLastName", editLastName.getText().toString() );
        editor.putString( "LeonardoComment", editComment.getText().toString() );
        editor.putString( "LeonardoBirthDate", editBirthDate.getText().toString() );
        editor.putString( "LeonardoGlider", editGlider.getText().toString() );

        // Positions, not item text, are stored, so a saved position matches only while the array
        // resources keep their order.
        editor.putInt( "LeonardoClass", spinnerClass.getSelectedItemPosition() );
        editor.putInt( "LeonardoGliderBrand", spinnerGliderBrand.getSelectedItemPosition() );
        editor.putInt( "LeonardoGliderCertCat", spinnerGliderCertCat.getSelectedItemPosition() );
        editor.putInt( "LeonardoStartType", spinnerStartType.getSelectedItemPosition() );

        // commit() writes synchronously, so the values are stored before onPause returns.
        editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
 
		// Try to get the URL and credentials from sharedPreferences.
 
        EditText editUrl = ( EditText )findViewById( R.id.editUrl );
        EditText editUserName = ( EditText )findViewById( R.id.editUserName );
        EditText editPassword = ( EditText )findViewById( R.id.editPassword );
        EditText editPilot = ( EditText )findViewById( R.id.editPilotName );
        EditText editLastName = ( EditText )findViewById( R.id.editLastName );
        EditText editComment = ( EditText )findViewById( R.id.editComments );
        EditText editBirthDate = ( EditText )findViewById( R.id.editBirthDate );
        EditText editGlider = ( EditText )findViewById( R.id.editGlider );
        WebView webResult = ( WebView )findViewById( R.id.webResult );
        TextView textResult = ( TextView )findViewById( R.id.textUploadResult );

        Spinner spinnerClass = ( Spinner )findViewById( R.id.spinner_class );
        Spinner spinnerGliderBrand = ( Spinner )findViewById( R.id.spinner_glider_brand );
        Spinner spinnerGliderCertCat = ( Spinner )findViewById( R.id.spinner_glidercertcat );
        Spinner spinnerStartType = ( Spinner )findViewById( R.id.spinner_start_type );
 
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );

		editUrl.setText( sp.getString( "LeonardoUrl", "www.xc.dhv.de/xc/modules/leonardo/flight_submit.php" ) );
		editUserName.setText( sp.getString( "LeonardoUserName", "username" ) );
		editPassword.setText( sp.getString( "LeonardoPassword", "" ) );
		editPilot.setText( sp.getString( "LeonardoPilot", "" ) );
		editLastName.setText( sp.getString( "LeonardoLastName", "" ) );
		editComment.setText( sp.getString( "LeonardoComment", "Uploaded with Track Browser." ) );
		editBirthDate.setText( sp.getString( "LeonardoBirthDate","") );
		editGlider.setText( sp.getString( "LeonardoGlider", "" ) );

        // The last result and its time are read per file path, so a file that was never uploaded
        // shows the placeholder page and an empty date.
        String strResult = sp.getString( "LeonardoResult_" + m_strCompletePath, "<html><body>No result</body></html>" );
		webResult.loadDataWithBaseURL( "fake://fake.de", strResult, "text/html", "UTF-8", null );
		textResult.setText( getString( R.string.text_upload_result ) + 
				sp.getString( "LeonardoDate_" + m_strCompletePath, "" ) );

        // Each spinner falls back to its third item (position 2) when no choice was saved.
        spinnerClass.setSelection( sp.getInt( "LeonardoClass", 2 ) );
        spinnerGliderBrand.setSelection( sp.getInt( "LeonardoGliderBrand", 2 ) );
        spinnerGliderCertCat.setSelection( sp.getInt( "LeonardoGliderCertCat", 2 ) );
        spinnerStartType.setSelection( sp.getInt( "LeonardoStartType", 2 ) );

	}

    /**
     * Runs one upload. The constructor copies the form on the UI thread, doInBackground posts it,
     * and onPostExecute shows and stores the reply. execute() is called without arguments, and the
     * varargs are not read.
     */
    public class UploadTask extends AsyncTask< String, String, String > {
    	
	/**
	 * Copy of the form taken at construction; doInBackground reads only these fields and no views.
	 */
	private String 
		m_strUri = null, 
		m_strUserName = null,
		m_strPassword = null,
		m_strClass = null,
		m_strGliderBrand = null,
		m_strGliderCertCat = null,
		m_strStartType = null,
		m_strFile = null,
		m_strName = null,
		m_strPilot = null, 
		m_strLastName = null, 
		m_strComment = null,
		m_strBirthdate = null,
		m_strGlider = null;

	public UploadTask() {
        EditText editUrl = ( EditText )findViewById( R.id.editUrl );
        EditText editUserName = ( EditText )findViewById( R.id.editUserName );
        EditText editPassword = ( EditText )findViewById( R.id.editPassword );
        EditText editPilot = ( EditText )findViewById( R.id.editPilotName );
        EditText editLastName = ( EditText )findViewById( R.id.editLastName );
        EditText editComment = ( EditText )findViewById( R.id.editComments );
        EditText editBirthDate = ( EditText )findViewById( R.id.editBirthDate );
        EditText editGlider = ( EditText )findViewById( R.id.editGlider );
        
        Spinner spinnerClass = ( Spinner )findViewById( R.id.spinner_class );
        Spinner spinnerGliderBrand = ( Spinner )findViewById( R.id.spinner_glider_brand );
        Spinner spinnerGliderCertCat = ( Spinner )findViewById( R.id.spinner_glidercertcat );
        Spinner spinnerStartType = ( Spinner )findViewById( R.id.spinner_start_type );
        
        m_strUri = "https://" + editUrl.getText().toString(); 
        m_strUserName = editUserName.getText().toString();
        m_strPassword = editPassword.getText().toString();
		m_strPilot = editPilot.getText().toString();
		m_strLastName = editLastName.getText().toString();
		m_strComment = editComment.getText().toString();
		
		// Comment to upload to Leonardo has a max of 80 characters.
		if( m_strComment.length() > 80 ) 
			m_strComment = m_strComment.substring( 0, 80 );

		m_strBirthdate = editBirthDate.getText().toString();
		m_strGlider = editGlider.getText().toString();

		// Only the text before the first colon of each selected item is sent. For example, an item
		// "3:Name" sends 3, and an item with no colon is sent whole.
		m_strClass = spinnerClass.getSelectedItem().toString().split( ":" )[ 0 ];
		m_strGliderBrand = spinnerGliderBrand.getSelectedItem().toString().split( ":" )[ 0 ];
		m_strGliderCertCat = spinnerGliderCertCat.getSelectedItem().toString().split( ":" )[ 0 ];
		m_strStartType = spinnerStartType.getSelectedItem().toString().split( ":" )[ 0 ];
        
        // The path is kept for reading the file in the background. m_strName is the base name with
        // its last extension removed; for example, /x/track.igc gives track.
        m_strFile = m_strCompletePath;
        File file = new File( m_strFile );
        m_strName = file.getName();
        
        int iLastPeriodPos = m_strName.lastIndexOf( '.' );
        
        // A period at index 0 (a name like .igc) is not treated as an extension, and no period
        // gives -1; both keep the name unchanged.
        if(  iLastPeriodPos > 0 ) 
        	m_strName = m_strName.substring(  0, iLastPeriodPos );
    }
        
    @Override
    protected void onPreExecute() {
        // The dialog is stored on the activity field so onPause can dismiss it. It is not
        // cancelable, so it stays up until the post finishes or the screen is paused.
        m_dialog = new ProgressDialog( LeonardoUploadActivity.this );
        m_dialog.setMessage( getString( R.string.upload_busy ) );
        m_dialog.setIndeterminate( true );
        m_dialog.setCancelable( false );
        m_dialog.show();
    }

    @Override
    protected void onPostExecute( String strResult) {
    	// Runs on the UI thread only for a task that was not cancelled. Clearing m_task marks the
    	// activity as having no upload running.
    	m_task = null;
		WebView webResult = ( WebView )findViewById( R.id.webResult );
		webResult.loadDataWithBaseURL( "fake://fake.de",  strResult, "text/html", "UTF-8", null );
		
		// Save the result.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( LeonardoUploadActivity.this );
		SharedPreferences.Editor editor = sp.edit();
		// Stores the reply and the current local date-time under keys suffixed with the file path;
		// onResume reads the same keys to show the last result for that file.
		editor.putString( "LeonardoResult_" + m_strCompletePath, strResult );
		editor.putString( "LeonardoDate_" + m_strCompletePath, 
				DateFormat.getDateTimeInstance().format( new Date() ) );
		editor.commit();
		
		TextView textResult = ( TextView )findViewById( R.id.textUploadResult );
		// The date is read back from the preferences just written, giving the same text that
		// onResume would show.
		textResult.setText( getString( R.string.text_upload_result ) + 
				sp.getString( "LeonardoDate_" + m_strCompletePath, "" ) );

        if( m_dialog != null ) {
            m_dialog.dismiss();
            m_dialog = null;
        }

		ScrollView scroll = ( ScrollView )findViewById( R.id.scrollview );
		scroll.fullScroll( View.FOCUS_DOWN );
    }

    @Override
    protected String doInBackground( String... uri ) {
       	// A new client is created for each upload. Its connection manager is shut down after the
       	// try block, so this happens on success and on every handled failure.
       	HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        String responseString = null;
        HttpPost httppost = new HttpPost( m_strUri );
        
        try {
        	
            // Sends the form as fields of a URL-encoded POST. The class code goes under two names
            // that differ only in case, and the whole track file is read into memory as one field.
            List< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >();
            nameValuePairs.add( new BasicNameValuePair( "user", m_strUserName ) );
            nameValuePairs.add( new BasicNameValuePair( "pass", m_strPassword ) );
            nameValuePairs.add( new BasicNameValuePair( "igcfn", m_strName ) );
            nameValuePairs.add( new BasicNameValuePair( "OLCvnolc", m_strPilot ) );
            nameValuePairs.add( new BasicNameValuePair( "na", m_strLastName ) );
            nameValuePairs.add( new BasicNameValuePair( "geb", m_strBirthdate ) );
            nameValuePairs.add( new BasicNameValuePair( "Klasse", m_strClass ) );
            nameValuePairs.add( new BasicNameValuePair( "klasse", m_strClass ) );
            nameValuePairs.add( new BasicNameValuePair( "glider", m_strGlider ) );
            nameValuePairs.add( new BasicNameValuePair( "comments", m_strComment ) );
            nameValuePairs.add( new BasicNameValuePair( "gliderCertCategory", m_strGliderCertCat ) );
            nameValuePairs.add( new BasicNameValuePair( "gliderBrandID", m_strGliderBrand ) );
            nameValuePairs.add( new BasicNameValuePair( "startType", m_strStartType ) );
            nameValuePairs.add( new BasicNameValuePair( "IGCigcIGC", ParserHelper.ReadFileAsString( m_strFile ) ) );

            httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

            //Execute and get the response.
            response = httpclient.execute( httppost );
            StatusLine statusLine = response.getStatusLine();
            
            // Only status 200 counts as success: the body is read in full and decoded with the
            // platform default charset. Any other status closes the content stream and throws an
            // IOException with the reason phrase, so it ends in the same FAILED page as a network
            // error.
            if( statusLine.getStatusCode() == HttpStatus.SC_OK ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo( out );
                responseString = out.toString();
                out.close();
            } else {
                //Closes the connection.
                response.getEntity().getContent().close();
                throw new IOException( statusLine.getReasonPhrase() );
            }
            
        } catch( ClientProtocolException e ) {
        	// Every failure becomes a small HTML page carrying the exception message, so the
        	// result stays non-null for the length check and for onPostExecute.
        	responseString = "<html><body>FAILED: " + e.getMessage() + "</body></html>";
        } catch( IOException e ) {
        	responseString = "<html><body>FAILED: " + e.getMessage() + "</body></html>";
        } catch( Exception e ) {
        	responseString = "<html><body>FAILED: " + e.getMessage() + "</body></html>";
        }
        httpclient.getConnectionManager().shutdown();

        // Limit message: a longer answer is kept shortened
        if( responseString.length() > 1024 )
        	responseString = responseString.substring( 0, 1024 );
        
        // A 3000-character reply is returned as its first 1024 characters, which can cut a tag or
        // leave the page unclosed when it is shown and stored.
        return responseString;
    }
	}

}
