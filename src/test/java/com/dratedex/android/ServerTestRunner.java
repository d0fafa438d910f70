package com.dratedex.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import apiserver.ApiServer;

/**
 * Robolectric's runner with the API server in stubs/ started once per test JVM, outside the
 * sandbox and before the app's Application (and so AppManager.BASE_URL) is loaded. The server and
 * this class are shared with the sandbox, so tests reach the same server through SERVER.
 */
public class ServerTestRunner extends RobolectricTestRunner {
    public static final ApiServer SERVER = startServer();

    private static ApiServer startServer() {
        try {
            ApiServer server = ApiServer.start(0);
            System.setProperty("dratedex.baseUrl", server.baseUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public ServerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("apiserver.")
                .doNotAcquireClass(ServerTestRunner.class)
                .build();
    }
}
