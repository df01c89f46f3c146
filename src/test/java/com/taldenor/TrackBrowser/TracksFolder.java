/*
 * Base class whose setup empties the cache and points the source_folder preference at a fresh
 * tracks folder inside a per-test temporary directory, exposing both through m_folder and m_sp.
 */
package com.taldenor.TrackBrowser;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: each test starts with an empty cache and a new folder as the scan's source folder.
 */
public abstract class TracksFolder {

    /**
     * JUnit creates this directory before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();
    protected File m_folder;
    protected SharedPreferences m_sp;

    @Before
    public void SetUp() throws Exception {
        // Drops whatever the cache holds from an earlier test.
        Cache.GetInstance().Clear();
        m_folder = m_temp.newFolder("tracks");
        m_sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so activities built later read this folder.
        m_sp.edit().putString("source_folder", m_folder.getAbsolutePath()).commit();
    }
}
