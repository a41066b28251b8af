package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the DCloud 5+ runtime's application class, which is not served: a plain
 * Application, so that the app's own Application class can be created from the manifest.
 */
public class DCloudApplication extends Application {
}
