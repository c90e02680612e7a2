/*
 * Builds each test method's class-loader configuration from Robolectric's default, marking the
 * server and org.apache.http packages to be loaded outside the instrumented sandbox.
 */
package me.organize.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves the replacement server outside the sandboxes, so all tests share
 * one, and takes org.apache.http whole from httpclient rather than partly from android-all. Each
 * test gets a sandbox of its own, so the app's singletons start afresh as in a new process.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The extra doNotAcquireClass entry names the test method itself; being unique per method,
        // it gives each method a different configuration and so a sandbox of its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server").doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName()).build();
    }
}
