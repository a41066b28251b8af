package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the DCloud 5+ runtime's plugin base class, which is not served: the runtime starts
 * each plugin with onStart, and the plugin reads the context back through getDPluginContext.
 */
public class StandardFeature {

    private Context context;

    public void onStart(Context context, Bundle savedInstanceState, String[] pRuntimeArgs) {
        this.context = context;
    }

    public Context getDPluginContext() {
        return context;
    }
}
