package com.caltelix.msg;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The sandbox takes class bytes from android-all before the class path, and android-all has old
 * org.apache.http classes (NoSuchFieldError: INSTANCE in httpclient 4.5). Not acquiring
 * org.apache.http.* hands them to the JVM's class loader, where httpclient comes first.
 * InstrumentationConfiguration.equals() ignores doNotAcquirePackage, so a sandbox made by a plain
 * runner would be reused (order-dependent results): the redundant doNotAcquireClass fixes the key.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * JUnit builds a RunWith runner through this constructor, with the test class.
     */
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starting from the default config keeps Robolectric's own rules. The trailing dot limits
        // the prefix to org.apache.http and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
                .build();
    }
}
