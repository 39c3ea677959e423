/*
 * JUnit runner that gives each test method its own instrumenting class loader configuration.
 */
package com.brirolio.gpx2;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, so that each starts the app as a new process does, with the app's static
 * state fresh.
 */
public class AppRunner extends RobolectricTestRunner {
    private static int runs;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.brirolio.process" + (runs++)).build();
    }
}
