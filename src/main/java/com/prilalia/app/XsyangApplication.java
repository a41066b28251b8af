/*
 * Application class that adds nothing to DCloud's application setup.
 */
package com.prilalia.app;

import io.dcloud.application.DCloudApplication;

public class XsyangApplication extends DCloudApplication {

}
