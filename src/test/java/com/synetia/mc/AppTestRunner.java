package com.synetia.mc;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import apiserver.ApiServer;

/**
 * Runs the app under Robolectric, its host here, against one API server replacement for the whole
 * JVM: the server starts before any application is created, and the setting
 * com.synetia.meetcrunch.apiServer points the app at it. The server's classes are shared with
 * Robolectric's sandbox, so tests reach the running server.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Started once, when this class is first loaded.
     */
    public static final ApiServer server = startServer();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    private static ApiServer startServer() {
        try {
            // Port 0 takes any free port; baseUrl gives the one chosen.
            ApiServer server = ApiServer.start(0);
            // Set before any application is created, so the app reads it on start.
            System.setProperty("com.synetia.meetcrunch.apiServer", server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Loaded outside the sandbox, so every test sees this one static server instead of
        // starting its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class)
                .doNotAcquirePackage("apiserver")
                .build();
    }
}
