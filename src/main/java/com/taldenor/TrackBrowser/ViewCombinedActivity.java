/*
 * Shows one cached track file as a map with overlays, an altitude/distance chart, or a text
 * summary, depending on the "viewmode" preference. The file comes from the intent or the saved
 * state and is looked up in Cache. UpdateControls is the single refresh point. It runs on resume,
 * after navigation, after a relevant preference change and when a background ParseTask finishes.
 * When no parsed result is cached yet, it starts a ParseTask and shows only the loading view. A
 * ReplayTimer steps the charts forward, and the charts report new positions back through
 * TimeChanged and DistanceChanged so the replay overlay follows.
 */
package com.taldenor.TrackBrowser;

import GPXParser.GPXParser;

import IGCParser.IGCParser;

import KMLParser.KMLParser;

import NMEAParser.NMEAParser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;
import Parser.ParserInterface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class ViewCombinedActivity extends MapActivity
    implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, TimeChangedInterface {

    private final static String TAG = "ViewCombinedActivity";
    /**
     * Stored values of the "viewmode" preference; the toggle button cycles 1 → 2 → 3 → 1.
     */
    private static final int iCOMBINED_MODE = 1;
    private static final int iINFO_MODE = 2;
    private static final int iMAP_MODE = 3;
    /**
     * Static, so the count survives across instances of this activity in the same process; it
     * counts refreshes and user actions toward the next interstitial.
     */
    private static int m_iAdInterAct = 0;
    /**
     * Starts at 10 so the first interstitial comes sooner, and is raised to 15 after each ad
     * shown.
     */
    private static int m_iAdInterval = 10;

    private ParserFile m_currentFile = null;
    /**
     * At most one parse runs at a time; UpdateControls cancels it when the user moves to a
     * different file.
     */
    private ParseTask m_task = null;
    private TrackOverlay m_TrackOverlay = new TrackOverlay();
    private RouteOverlay m_RouteOverlay = new RouteOverlay();
    private InfoOverlay m_InfoOverlay = new InfoOverlay();
    private ReplayOverlay m_ReplayOverlay = new ReplayOverlay();
    private ReplayTimer m_ReplayTimer = null;
    /**
     * Replay step passed to the charts' Increase on each timer tick; set to 1, 5, 10 or 50 from
     * the context menu.
     */
    private int m_iSpeed = 1;
    private InterstitialAd m_ad = null;

    protected boolean isRouteDisplayed() {
        return false;
    }

    MyLocation myLocation = new MyLocation();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String strCompletePath;

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_combined);

            // A recreated activity takes the path saved by onSaveInstanceState under the same
            // "FILE" key; a fresh start reads the extra put there by the caller.
            if (null != savedInstanceState) {
                strCompletePath = savedInstanceState.getString("FILE");
            } else {
                Bundle extras = getIntent().getExtras();

                // get data via the key
                strCompletePath = extras.getString("FILE");
            }

            m_currentFile = Cache.GetInstance().GetFile(strCompletePath);
            // The activity only displays files already registered in Cache, so an unknown path
            // ends it at once.
            if (null == m_currentFile) {
                Log.e(TAG, strCompletePath + " is not in cache");
                finish();

                return;
            }
            LoadingView loadingView;
            loadingView = (LoadingView) findViewById(R.id.loading_view);

            loadingView.SetDpi(getResources().getDisplayMetrics().densityDpi);
            m_InfoOverlay.SetDpi(getResources().getDisplayMetrics().densityDpi);
            m_InfoOverlay.SetNoGps(this.getResources().getDrawable(R.drawable.no_gps));
            m_ReplayOverlay.SetDpi(getResources().getDisplayMetrics().densityDpi);
            m_TrackOverlay.SetDpi(getResources().getDisplayMetrics().densityDpi);

            // The four overlays are shared for the life of the activity; UpdateControls only swaps
            // their parser and settings rather than recreating them.
            MapView mapView = (MapView) findViewById(R.id.mapview);
            List<Overlay> mapOverlays = mapView.getOverlays();
            mapOverlays.add(m_RouteOverlay);
            mapOverlays.add(m_TrackOverlay);
            mapOverlays.add(m_InfoOverlay);
            mapOverlays.add(m_ReplayOverlay);
            mapView.setBuiltInZoomControls(true);

            setTitle(m_currentFile.GetName().toUpperCase());

            ImageButton buttonPrev = (ImageButton) findViewById(R.id.buttonPrevious);
            ImageButton buttonNext = (ImageButton) findViewById(R.id.buttonNext);
            Button buttonToggleView = (Button) findViewById(R.id.buttonToggleView);
            TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
            DistanceView distview = (DistanceView) findViewById(R.id.distanceView);
            timeview.SetTimeChangedCB(this);
            distview.SetTimeChangedCB(this);

            buttonPrev.setOnClickListener(this);
            buttonNext.setOnClickListener(this);
            buttonToggleView.setOnClickListener(this);
            registerForContextMenu(timeview);
            registerForContextMenu(distview);

            // The timer is only configured here; it starts when a play item is chosen in the chart
            // context menu.
            m_ReplayTimer = new ReplayTimer();
            m_ReplayTimer.setOnAlarmListener(m_ReplayTimer_OnAlarm);
            m_ReplayTimer.setPeriod(500);

            m_ReplayOverlay.SetTime(0);
            timeview.SetTime(0);
            distview.SetDistance(0);

            m_ad = new InterstitialAd(this);
            m_ad.setAdUnitId("YOUR_AD_UNIT_ID");
            AdRequest adRequest = new AdRequest.Builder().build();
            m_ad.loadAd(adRequest);

            UpdateControls();
        } catch (Exception e1) {
            Log.e(TAG, e1.getMessage());
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.action_failed) + " " + e1.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp;

        // Location updates, the preference listener and the replay all stop while paused; onResume
        // restarts the first two through UpdateControls and re-registration, while replay stays
        // stopped until chosen again.
        myLocation.NoMoreLocations();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        m_ReplayTimer.stop();
        TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
        DistanceView distview = (DistanceView) findViewById(R.id.distanceView);
        // Keep-screen-on is only wanted during replay, which has just been stopped.
        timeview.setKeepScreenOn(false);
        distview.setKeepScreenOn(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preference changes made while paused fired no callback, so the full refresh here picks
        // them up before listening resumes.
        UpdateControls();
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_combined, menu);
        return true;
    }
    /**
     * A null location means no fix, which the info overlay is told so it can mark the position as
     * invalid.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            m_TrackOverlay.SetMyLocation(location);
            m_InfoOverlay.SetInvalidLocation(location == null);
            MyMapView mapView = (MyMapView) findViewById(R.id.mapview);
            mapView.invalidate();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.item_help:
                try {
                    Uri uri = Uri.parse("http://www.help-site.example/trackbrowser_help.html");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e1) {
                    Log.e(TAG, e1.getMessage());
                }
                return true;
            case R.id.item_leonardo:

                // Upload is offered only for IGC files; other types get a short notice instead.
                if ((ParserFile.FileType.FILE_TYPE_IGC == m_currentFile.GetFileType())) {
                    Intent myIntent = new Intent(this, LeonardoUploadActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("FILE", m_currentFile.GetCompletePath());
                    myIntent.putExtras(bundle);
                    startActivity(myIntent);

                    // Successful share and upload actions count toward the next interstitial, like
                    // refreshes do.
                    m_iAdInterAct++;
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.igc_only), Toast.LENGTH_SHORT);
                    toast.show();
                }

                return true;

            case R.id.item_mail:
                try {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("application/octet-stream");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                    // The file is handed over as a content URI built from its full path rather
                    // than as a file path.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.taldenor.TrackBrowserPlus.TrackProvider/" + m_currentFile.GetCompletePath()));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_text));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_item_mail)));

                    m_iAdInterAct++;
                } catch (Exception e1) {
                    Log.e(TAG, e1.getMessage());
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.action_failed), Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;

            default:
                return false;
        }
    }

    public void onClick(View v) {
        ParserFile newFile = null;
        switch (v.getId()) {
            // Previous and Next restart the loading animation and stop replay even when there is
            // no neighbour; in that case newFile stays null and nothing else changes.
            case R.id.buttonPrevious:
                LoadingView loadingView;
                loadingView = (LoadingView) findViewById(R.id.loading_view);
                loadingView.Restart();
                newFile = Cache.GetInstance().GetPreviousItem(m_currentFile);
                m_ReplayTimer.stop();
                break;
            case R.id.buttonToggleView:
                SharedPreferences sp;
                SharedPreferences.Editor editor;

                sp = PreferenceManager.getDefaultSharedPreferences(this);
                editor = sp.edit();

                // A stored value outside 1–3 falls to default and resets to combined mode.
                switch (sp.getInt("viewmode", iCOMBINED_MODE)) {
                    case iCOMBINED_MODE:
                        editor.putInt("viewmode", iINFO_MODE);
                        // No refresh is called here; committing "viewmode" triggers
                        // onSharedPreferenceChanged, which calls UpdateControls while the listener
                        // is registered.
                        editor.commit();
                        break;
                    case iINFO_MODE:
                        editor.putInt("viewmode", iMAP_MODE);
                        editor.commit();
                        break;
                    default:
                        editor.putInt("viewmode", iCOMBINED_MODE);
                        editor.commit();
                        break;
                }
                m_ReplayTimer.stop();
                break;
            case R.id.buttonNext:
                LoadingView loadingView2;
                loadingView2 = (LoadingView) findViewById(R.id.loading_view);
                loadingView2.Restart();
                newFile = Cache.GetInstance().GetNextItem(m_currentFile);
                m_ReplayTimer.stop();
                break;
            default:
                break;
        }
        // Only navigation sets newFile; the toggle relies on the preference callback instead.
        if (newFile != null) {
            m_currentFile = newFile;
            UpdateControls();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A running parse is cancelled rather than carried over; the recreated activity finds no
        // cached result for the path and starts a new one.
        if (null != m_task) {
            m_task.cancel(true);
            m_task = null;
        }

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
        // Read back by onCreate under the same key.
        savedInstanceState.putString("FILE", m_currentFile.GetCompletePath());
    }

    private void UpdateControls() {
        // A non-null parser from Cache means the file is already parsed; null selects the loading
        // branch below.
        ParserInterface parser = Cache.GetInstance().GetParser(m_currentFile);
        MyMapView mapView = (MyMapView) findViewById(R.id.mapview);
        InfoView infoView = (InfoView) findViewById(R.id.info_text);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
        DistanceView distview = (DistanceView) findViewById(R.id.distanceView);
        LoadingView loadingView = (LoadingView) findViewById(R.id.loading_view);

        // Set the title of the activity
        setTitle(m_currentFile.GetName().toUpperCase());

        //Enable/Disable the buttons
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.buttonPrevious);
        ImageButton buttonNext = (ImageButton) findViewById(R.id.buttonNext);
        // Neighbours are queried on every refresh, so the buttons follow the current position in
        // the cache's list.
        buttonNext.setEnabled(Cache.GetInstance().GetNextItem(m_currentFile) != null);
        buttonNext.setClickable(Cache.GetInstance().GetNextItem(m_currentFile) != null);
        buttonPrev.setEnabled(Cache.GetInstance().GetPreviousItem(m_currentFile) != null);
        buttonPrev.setClickable(Cache.GetInstance().GetPreviousItem(m_currentFile) != null);

        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (null == parser) {
            if (null != m_task) {
                // A task already running for this same file is left alone, for example the
                // prefetch started in onPostExecute, so stepping to the next file reuses it
                // instead of parsing twice.
                if (!m_currentFile.equals(m_task.GetFile())) {
                    m_task.cancel(true);
                    m_task = new ParseTask(m_currentFile);
                    m_task.execute();
                }
            } else {
                m_task = new ParseTask(m_currentFile);
                m_task.execute();
            }
            // Hide the content widgets and show the loading view
            infoView.SetParser(null);
            mapView.setVisibility(View.GONE);
            timeview.setVisibility(View.GONE);
            distview.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            // Centring happens on every refresh with a parsed file, whatever the view mode, so
            // returning to a map mode shows the whole track.
            SetCenter(parser, mapView);
            switch (sp.getInt("viewmode", iCOMBINED_MODE)) {
                case iCOMBINED_MODE:
                    if (sp.getBoolean("my_location", false)) {
                        myLocation.getLocations(this, locationResult);
                    } else {
                        myLocation.NoMoreLocations();
                        m_InfoOverlay.SetInvalidLocation(false);
                    }

                    // The overlays and charts share one "line_thickness" string; the defaults
                    // differ ("2" for overlays, "1" for charts) only while the preference is
                    // unset, and a non-numeric value makes parseInt throw.
                    m_InfoOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_ReplayOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_TrackOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_RouteOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    timeview.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "1")));
                    distview.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "1")));
                    m_InfoOverlay.SetKm(sp.getBoolean("units", true));
                    m_ReplayOverlay.SetKm(sp.getBoolean("units", true));
                    timeview.SetKm(sp.getBoolean("units", true));
                    distview.SetKm(sp.getBoolean("units", true));
                    m_InfoOverlay.SetWayPoints(sp.getBoolean("waypoints", true));
                    // Combined mode asks the track overlay for quick drawing and keeps the map
                    // non-clickable, while map mode below turns quick drawing off and lets the map
                    // be panned.
                    m_TrackOverlay.SetQuickDraw(true);
                    m_RouteOverlay.SetRoute(sp.getBoolean("route", true));
                    mapView.setSatellite(sp.getBoolean("satellite", false));
                    timeview.SetParser(parser);
                    distview.SetParser(parser);
                    m_RouteOverlay.SetParser(parser);
                    m_TrackOverlay.SetParser(parser);
                    m_InfoOverlay.SetParser(parser);
                    m_ReplayOverlay.SetParser(parser);
                    // Switching to or refreshing combined mode restarts the replay position at the
                    // beginning.
                    m_ReplayOverlay.SetTime(0);
                    timeview.SetTime(0);
                    distview.SetDistance(0);
                    mapView.setClickable(false);
                    mapView.setVisibility(View.VISIBLE);

                    // "chart" true shows the distance chart, false the time chart; only one is
                    // visible at a time.
                    if (sp.getBoolean("chart", true)) {
                        timeview.setVisibility(View.GONE);
                        distview.setVisibility(View.VISIBLE);
                    } else {
                        timeview.setVisibility(View.VISIBLE);
                        distview.setVisibility(View.GONE);
                    }

                    scrollView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    mapView.getZoomButtonsController().setVisible(false);
                    // The screen stays on only while the replay timer is running.
                    timeview.setKeepScreenOn(m_ReplayTimer.getEnabled());
                    distview.setKeepScreenOn(m_ReplayTimer.getEnabled());
                    break;
                case iINFO_MODE:
                    infoView.SetKm(sp.getBoolean("units", true));
                    m_ReplayOverlay.SetKm(sp.getBoolean("units", true));
                    infoView.SetParser(parser);
                    mapView.setVisibility(View.GONE);
                    timeview.setVisibility(View.GONE);
                    distview.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    timeview.setKeepScreenOn(false);
                    distview.setKeepScreenOn(false);
                    break;
                case iMAP_MODE:
                    if (sp.getBoolean("my_location", false)) {
                        myLocation.getLocations(this, locationResult);
                    } else {
                        myLocation.NoMoreLocations();
                        m_InfoOverlay.SetInvalidLocation(false);
                    }

                    m_InfoOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_ReplayOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_TrackOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_RouteOverlay.SetLineWidth(Integer.parseInt(sp.getString("line_thickness", "2")));
                    m_InfoOverlay.SetKm(sp.getBoolean("units", true));
                    m_ReplayOverlay.SetKm(sp.getBoolean("units", true));
                    timeview.SetKm(sp.getBoolean("units", true));
                    distview.SetKm(sp.getBoolean("units", true));
                    m_InfoOverlay.SetWayPoints(sp.getBoolean("waypoints", true));
                    m_TrackOverlay.SetQuickDraw(false);
                    m_RouteOverlay.SetRoute(sp.getBoolean("route", true));
                    mapView.setSatellite(sp.getBoolean("satellite", false));
                    timeview.SetParser(parser);
                    distview.SetParser(parser);
                    m_RouteOverlay.SetParser(parser);
                    m_TrackOverlay.SetParser(parser);
                    m_InfoOverlay.SetParser(parser);
                    // The replay marker has no parser in full-map mode, so it draws nothing there.
                    m_ReplayOverlay.SetParser(null);
                    mapView.setClickable(true);
                    mapView.setVisibility(View.VISIBLE);
                    timeview.setVisibility(View.GONE);
                    distview.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    timeview.setKeepScreenOn(false);
                    distview.setKeepScreenOn(false);
                    break;
            }
        }
        //Process the Ad
        if (R.string.app_name_free == DatabaseHelper.GetApplicationId(this.getApplicationContext())) {
            // When the count reaches the interval but the ad has not loaded yet, the count is left
            // as is, so the ad shows on a later refresh once loaded. For example, after 10 counts
            // and a loaded ad, it is shown, a new one is requested, and the next comes after 15
            // more.
            if (m_iAdInterAct >= m_iAdInterval) {
                if (m_ad.isLoaded()) {
                    m_ad.show();

                    m_ad = new InterstitialAd(this);
                    m_ad.setAdUnitId("YOUR_AD_UNIT_ID");
                    AdRequest adRequest = new AdRequest.Builder().build();
                    m_ad.loadAd(adRequest);

                    m_iAdInterval = 15;
                    m_iAdInterAct = 0;
                }
            } else {
                m_iAdInterAct++;
            }
        }

        //Redraw all that we can
        mapView.invalidate();
        timeview.invalidate();
        distview.invalidate();
        infoView.invalidate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys that change what UpdateControls or SetCenter read trigger a refresh; "track"
        // is read only by SetCenter.
        if (key.contentEquals("satellite")
                || key.contentEquals("viewmode")
                || key.contentEquals("waypoints")
                || key.contentEquals("units")
                || key.contentEquals("track")
                || key.contentEquals("route")
                || key.contentEquals("chart")
                || key.contentEquals("my_location")
                || key.contentEquals("line_thickness")) {
            UpdateControls();
        }
    }

    /***
     * Set the center of the view
     *
     * @param parser The content of the file
     * @param mapView The map view in which we should show the file
     */
    private void SetCenter(ParserInterface parser, MyMapView mapView) {
        SharedPreferences sp;
        // Sentinels start inverted so the first enabled source replaces them; with no source
        // enabled they stay inverted and the method returns early.
        int iMinLattitude = Integer.MAX_VALUE;
        int iMaxLattitude = Integer.MIN_VALUE;
        int iMinLongitude = Integer.MAX_VALUE;
        int iMaxLongitude = Integer.MIN_VALUE;
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // The box is the union of the enabled sources: waypoint bounds from the parser itself,
        // then the first track and the first route. For example, waypoints spanning latitudes
        // 47,000,000–47,200,000 and a track spanning 46,900,000–47,100,000 give
        // 46,900,000–47,200,000.
        if (sp.getBoolean("waypoints", true)) {
            if ((parser.GetMinLattitudeE6() < iMinLattitude)) {
                iMinLattitude = parser.GetMinLattitudeE6();
            }
            if ((parser.GetMaxLattitudeE6() > iMaxLattitude)) {
                iMaxLattitude = parser.GetMaxLattitudeE6();
            }
            if ((parser.GetMinLongitudeE6() < iMinLongitude)) {
                iMinLongitude = parser.GetMinLongitudeE6();
            }
            if ((parser.GetMaxLongitudeE6() > iMaxLongitude)) {
                iMaxLongitude = parser.GetMaxLongitudeE6();
            }
        }

        if (sp.getBoolean("track", true) && (parser.GetFirstTrack() != null)) {
            if ((parser.GetFirstTrack().GetMinLattitudeE6() < iMinLattitude)) {
                iMinLattitude = parser.GetFirstTrack().GetMinLattitudeE6();
            }
            if ((parser.GetFirstTrack().GetMaxLattitudeE6() > iMaxLattitude)) {
                iMaxLattitude = parser.GetFirstTrack().GetMaxLattitudeE6();
            }
            if ((parser.GetFirstTrack().GetMinLongitudeE6() < iMinLongitude)) {
                iMinLongitude = parser.GetFirstTrack().GetMinLongitudeE6();
            }
            if ((parser.GetFirstTrack().GetMaxLongitudeE6() > iMaxLongitude)) {
                iMaxLongitude = parser.GetFirstTrack().GetMaxLongitudeE6();
            }
        }

        if (sp.getBoolean("route", true) && (parser.GetFirstRoute() != null)) {
            if ((parser.GetFirstRoute().GetMinLattitudeE6() < iMinLattitude)) {
                iMinLattitude = parser.GetFirstRoute().GetMinLattitudeE6();
            }
            if ((parser.GetFirstRoute().GetMaxLattitudeE6() > iMaxLattitude)) {
                iMaxLattitude = parser.GetFirstRoute().GetMaxLattitudeE6();
            }
            if ((parser.GetFirstRoute().GetMinLongitudeE6() < iMinLongitude)) {
                iMinLongitude = parser.GetFirstRoute().GetMinLongitudeE6();
            }
            if ((parser.GetFirstRoute().GetMaxLongitudeE6() > iMaxLongitude)) {
                iMaxLongitude = parser.GetFirstRoute().GetMaxLongitudeE6();
            }
        }

        // Midpoint of the bounding box in microdegrees. For example, latitudes 47,000,000 to
        // 48,000,000 give a centre of 47,500,000 and a span of 1,000,000. Even at the longitude
        // extremes the sum, 2 × 180,000,000 = 360,000,000, stays well inside the int range.
        // Nothing shown or nothing found leaves the map where it is.
        if (iMinLattitude > iMaxLattitude || iMinLongitude > iMaxLongitude) {
            return;
        }
        int latE6 = ((iMinLattitude + iMaxLattitude) / 2);
        int lonE6 = ((iMinLongitude + iMaxLongitude) / 2);
        GeoPoint gp = new GeoPoint(latE6, lonE6);
        int iLatSpan = iMaxLattitude - iMinLattitude;
        int iLongSpan = iMaxLongitude - iMinLongitude;
        // The span is passed longitude first, then latitude.
        mapView.SetAttributes(gp, iLongSpan, iLatSpan);
    }

    /**
     * Parses one file off the UI thread and publishes the result into Cache; it also serves as the
     * parser's cancel callback through CheckCancel.
     */
    private class ParseTask extends AsyncTask<ParserFile, Integer, ParserInterface> implements
            ParserCallbackInterface {

        private ParserInterface m_Parser = null;
        private ParserFile m_myFile = null;

        ParseTask(ParserFile file) {
            m_myFile = file;
            // A file parsed meanwhile by another task is picked up here, in which case
            // doInBackground returns it without parsing again.
            m_Parser = Cache.GetInstance().GetParser(m_myFile);
        }

        public ParserFile GetFile() {
            return m_myFile;
        }

        @Override
        protected void onPostExecute(ParserInterface parser) {
            // A cancelled task does not reach this method, since AsyncTask calls onCancelled
            // instead, so a result here is always stored even if the user has moved on.
            if (null != parser) {
                Cache.GetInstance().SetParser(parser.GetFile(), parser);

                if (m_myFile.equals(m_currentFile)) {
                    ParserFile nextFile;

                    // m_task is cleared before refreshing so that the slot is free; UpdateControls
                    // now finds the parser in Cache and starts nothing.
                    m_task = null;
                    Cache.GetInstance().CleanUp(m_currentFile);
                    UpdateControls();
                    // After the shown file is ready, the next file is parsed ahead so the Next
                    // button can show it without waiting.
                    nextFile = Cache.GetInstance().GetNextItem(m_currentFile);
                    if ((nextFile != null) && (null == Cache.GetInstance().GetParser(nextFile))) {
                        m_task = new ParseTask(nextFile);
                        m_task.execute();
                    }
                }
            }
        }

        @Override
        protected ParserInterface doInBackground(ParserFile... file) {
            if (null == m_Parser) {
                // Any file type other than GPX, KML or NMEA is handed to the IGC parser.
                if ((ParserFile.FileType.FILE_TYPE_GPX == m_myFile.GetFileType())) {
                    m_Parser = new GPXParser(m_myFile);
                } else if ((ParserFile.FileType.FILE_TYPE_KML == m_myFile.GetFileType())) {
                    m_Parser = new KMLParser(m_myFile);
                } else if ((ParserFile.FileType.FILE_TYPE_NMEA == m_myFile.GetFileType())) {
                    m_Parser = new NMEAParser(m_myFile);
                } else {
                    m_Parser = new IGCParser(m_myFile);
                }

                // Cancellation is checked before parsing starts, and the parser can poll it during
                // parsing through CheckCancel, which receives this task as its callback.
                if (!isCancelled()) {
                    m_Parser.Parse(this, getAssets());
                }
            }
            // A task cancelled during parsing returns null rather than a partly filled parser.
            return (isCancelled() ? null : m_Parser);
        }

        @Override
        public boolean CheckCancel() {
            return isCancelled();
        }
    }
    
    ReplayTimer.OnAlarmListener m_ReplayTimer_OnAlarm = new ReplayTimer.OnAlarmListener() {
        // Each tick advances both charts by m_iSpeed unless the user is dragging the time chart,
        // so a manual position is not overwritten mid-drag.
        public void OnAlarm(ReplayTimer source) {
            ParserInterface parser = Cache.GetInstance().GetParser(m_currentFile);
            if ((null != parser) && (null != parser.GetFirstTrack())) {
                TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
                DistanceView distview = (DistanceView) findViewById(R.id.distanceView);

                if (!timeview.GetSliding()) {
                    timeview.Increase(m_iSpeed);
                    distview.Increase(m_iSpeed);
                    timeview.invalidate();
                    distview.invalidate();
                }
            }
        }
    };

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.replay));
        // While playing, the menu offers pause, rewind and every speed except the current one; for
        // example, playing at 5 gives pause, rewind, ×1, ×10 and ×50. When stopped it offers
        // rewind and all speeds.
        if (m_ReplayTimer.getEnabled()) {
            menu.add(0, R.id.pause, 1, R.string.pause);
            menu.add(0, R.id.rewind, 1, R.string.rewind);
            if (1 != m_iSpeed) {
                menu.add(0, R.id.playX1, 2, R.string.playX1);
            }
            if (5 != m_iSpeed) {
                menu.add(0, R.id.playX5, 3, R.string.playX5);
            }
            if (10 != m_iSpeed) {
                menu.add(0, R.id.playX10, 4, R.string.playX10);
            }
            if (50 != m_iSpeed) {
                menu.add(0, R.id.playX50, 4, R.string.playX50);
            }
        } else {
            menu.add(0, R.id.rewind, 1, R.string.rewind);
            menu.add(0, R.id.playX1, 2, R.string.playX1);
            menu.add(0, R.id.playX5, 3, R.string.playX5);
            menu.add(0, R.id.playX10, 4, R.string.playX10);
            menu.add(0, R.id.playX50, 4, R.string.playX50);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
        DistanceView distview = (DistanceView) findViewById(R.id.distanceView);

        // Every context menu choice counts toward the next interstitial, including rewind and
        // pause.
        m_iAdInterAct++;

        switch (item.getItemId()) {
            case R.id.pause:
                timeview.setKeepScreenOn(false);
                distview.setKeepScreenOn(false);
                m_ReplayTimer.stop();
                break;
            case R.id.playX1:
                timeview.setKeepScreenOn(true);
                distview.setKeepScreenOn(true);
                m_iSpeed = 1;
                m_ReplayTimer.start();
                break;
            case R.id.playX10:
                timeview.setKeepScreenOn(true);
                distview.setKeepScreenOn(true);
                m_iSpeed = 10;
                m_ReplayTimer.start();
                break;
            case R.id.playX5:
                timeview.setKeepScreenOn(true);
                distview.setKeepScreenOn(true);
                m_iSpeed = 5;
                m_ReplayTimer.start();
                break;
            case R.id.playX50:
                timeview.setKeepScreenOn(true);
                distview.setKeepScreenOn(true);
                m_iSpeed = 50;
                m_ReplayTimer.start();
                break;
            // Rewind resets the replay overlay and both charts to zero but leaves the timer
            // running if it was playing.
            case R.id.rewind:
                MyMapView mapView = (MyMapView) findViewById(R.id.mapview);

                m_ReplayOverlay.SetTime(0);
                m_ReplayOverlay.SetDistance(0);
                timeview.SetTime(0);
                distview.SetDistance(0);
                mapView.invalidate();
                timeview.invalidate();
                distview.invalidate();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called by the charts registered in onCreate when the replay time changes; it moves the
     * replay marker and redraws the map and both charts together.
     */
    public void TimeChanged(int iNewTime) {
        MyMapView mapView = (MyMapView) findViewById(R.id.mapview);
        TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
        DistanceView distview = (DistanceView) findViewById(R.id.distanceView);
        m_ReplayOverlay.SetTime(iNewTime);
        mapView.invalidate();
        timeview.invalidate();
        distview.invalidate();
    }

    /**
     * Same as TimeChanged, but for the distance chart, which moves the marker by distance along
     * the track.
     */
    public void DistanceChanged(int iNewDistance) {
        MyMapView mapView = (MyMapView) findViewById(R.id.mapview);
        TimeView timeview = (TimeView) findViewById(R.id.altitudeView1);
        DistanceView distview = (DistanceView) findViewById(R.id.distanceView);
        m_ReplayOverlay.SetDistance(iNewDistance);
        mapView.invalidate();
        timeview.invalidate();
        distview.invalidate();
    }
}
