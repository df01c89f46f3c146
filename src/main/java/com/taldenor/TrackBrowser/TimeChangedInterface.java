/*
 * Callbacks for receiving a changed distance or a time in seconds.
 */
package com.taldenor.TrackBrowser;

public interface TimeChangedInterface {
	public abstract void DistanceChanged(int iDistance);
	public abstract void TimeChanged(int iSeconds);
}
