/*
 * Listens for GPS updates and, every two seconds, hands the latest fix (or null while none is
 * known) to a LocationResult callback on the Handler's thread. getLocations starts listening only
 * when no LocationManager is held. The periodic task also follows the GPS provider being switched
 * on or off, registering or removing the listener. NoMoreLocations stops the loop, sends one final
 * null to the callback and drops the manager, after which getLocations can start again.
 */
package com.taldenor.TrackBrowser;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Timer;

public class MyLocation {
	LocationManager lm;
	LocationResult locationResult = null;
	boolean gps_enabled = false;
	Timer timer1;
	Location m_LatestGPSLocation = null;

	/**
	 * Created with the thread that constructs this object, so the check task runs on that thread,
	 * which needs a Looper.
	 */
	private final Handler m_Handler = new Handler();

	public static abstract class LocationResult {
		public abstract void gotLocation( Location location );
	}

	public void getLocations( Context context, LocationResult result ) {

		try {

			//I use LocationResult callback class to pass location value from MyLocation to user code.
			this.locationResult = result;
			// A repeated call while a manager is held only replaces the callback; no second
			// listener or loop is started.
			if( lm == null ) {
				lm = ( LocationManager )context.getSystemService( Context.LOCATION_SERVICE );
				try {
					gps_enabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
				} catch( Exception ex ) { }

				if( gps_enabled )
					lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps );
				
				// This task reports the latest location every two seconds.
				m_Handler.postDelayed( m_CheckLocationsTask, 2000 );
			}
		} catch( Exception ex ) { }
	}

	public void NoMoreLocations() {
	
		try {
			// The pending task is removed first, so no further report follows the final null.
			m_Handler.removeCallbacks( m_CheckLocationsTask );
			
			//I use LocationResult callback class to pass location value from MyLocation to user code.
			if( locationResult != null ) {
				// The callback receives null here, the same value it gets while no fix is known.
				locationResult.gotLocation( null );
				locationResult = null;
			}

			if( lm != null ) {
				lm.removeUpdates( locationListenerGps );
				lm = null;
			}
	
		} catch( Exception ex ) { }

	}
	
	
	LocationListener locationListenerGps = new LocationListener() {
		@Override
		public void onLocationChanged( Location location ) {

			// Keep a handle on the latest location.
			m_LatestGPSLocation = location;
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private final Runnable m_CheckLocationsTask = new Runnable() {
	   public void run() {
		   
			try {
		
				Location LocationCandidate = null;
				
				// Take the best (latest) of the locations we have seen.
				if( m_LatestGPSLocation == null ) {
					// Until the listener delivers a fix, the provider's last known location is
					// used. Once set, the field is changed only by the listener.
					try {
						m_LatestGPSLocation = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
					} catch( Exception ex ) { }
				}
				
				if( m_LatestGPSLocation != null )
					LocationCandidate = m_LatestGPSLocation;
				
				// We will return the location to the caller.
				if( locationResult != null ) {
					// The loop re-posts itself only while a callback is set, so clearing it in
					// NoMoreLocations ends the loop.
					locationResult.gotLocation( LocationCandidate );
					
					boolean bNewStateGpsEnabled = false;
					
					try {
						bNewStateGpsEnabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
					} catch( Exception ex ) {
					}
					
					// Follows provider changes between ticks: enabling GPS registers the listener,
					// disabling removes it, and gps_enabled records which state is in force.
					if( bNewStateGpsEnabled && !gps_enabled ) {
						lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps );
						gps_enabled = true;
					}

					if( !bNewStateGpsEnabled && gps_enabled ) {
						lm.removeUpdates( locationListenerGps );
						gps_enabled = false;
					}

					// We're still going. Go around again.
					m_Handler.postDelayed( m_CheckLocationsTask, 2000 );
				}
					
			} catch( Exception ex ) { }
	   }
	};
	
}
