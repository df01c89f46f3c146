/*
 * The runner that LeonardoUploadActivityTest runs under. For each test method it takes the base
 * class-loader configuration and adds two exclusions, so that httpclient's classes, not
 * android-all's, are loaded unchanged.
 */
package com.taldenor.TrackBrowser;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Test helper: Robolectric's android-all holds a few classes of Android's own org.apache.http, among
 * them its SSLSocketFactory, which do not fit httpclient's. This runner leaves the whole package to
 * httpclient, as a device leaves it to its own library.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        // Only passes the test class on, and all the behaviour lives in the loader configuration.
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric shares a sandbox between configurations that differ only in their packages;
        // naming the class that clashes as well gives this one its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
