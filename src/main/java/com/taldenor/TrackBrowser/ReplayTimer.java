/*
 * Repeats a callback through a Handler. start posts the task once, one period ahead. Each run
 * posts itself again and then calls the listener. stop clears the flag and removes any pending
 * post.
 */
package com.taldenor.TrackBrowser;

import android.os.Handler;

/**
 * Calls its listener every period on the thread that created it (the UI thread) while it is
 * started.
 */
public class ReplayTimer {

	public interface OnAlarmListener {
		void OnAlarm(ReplayTimer source);
	}

	private final Handler m_Handler = new Handler();
	private OnAlarmListener m_Listener = null;
	private int m_iPeriod = 1000;
	private boolean m_bEnabled = false;

	private final Runnable m_AlarmTask = new Runnable() {
		public void run() {
			// Scheduled again first, so a listener that stops the timer ends the replay.
			m_Handler.postDelayed(this, m_iPeriod);
			if (m_Listener != null) {
				m_Listener.OnAlarm(ReplayTimer.this);
			}
		}
	};

	public void setOnAlarmListener(OnAlarmListener listener) {
		m_Listener = listener;
	}

	/**
	 * A new period takes effect at the next post, and a run already queued keeps its old delay.
	 */
	public void setPeriod(int iPeriod) {
		m_iPeriod = iPeriod;
	}

	public void start() {
		// Without the flag a second start would queue a second copy of the task, and the alarm
		// would fire twice per period.
		if (!m_bEnabled) {
			m_bEnabled = true;
			m_Handler.postDelayed(m_AlarmTask, m_iPeriod);
		}
	}

	public void stop() {
		m_bEnabled = false;
		m_Handler.removeCallbacks(m_AlarmTask);
	}

	public boolean getEnabled() {
		return m_bEnabled;
	}
}
