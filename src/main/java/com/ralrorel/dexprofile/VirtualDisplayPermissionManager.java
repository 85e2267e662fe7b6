/*
 * An activity that only asks the user for screen capture consent. On consent it stores the
 * MediaProjection in the engine's static field, registers the engine's callback and asks the
 * engine to build its display; it finishes itself whatever the answer.
 */
package com.ralrorel.dexprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for screen capture for the virtual display window; on consent the engine sets up its
 * virtual display.
 */
public class VirtualDisplayPermissionManager extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the engine's static mProjectionManager, so the engine must have set it before this
        // activity is started.
        startActivityForResult(VirtualDisplayWindowEngine.mProjectionManager.createScreenCaptureIntent(),
                VirtualDisplayWindowEngine.PERMISSION_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled request leaves the engine's projection untouched and only
        // finishes.
        if (requestCode == VirtualDisplayWindowEngine.PERMISSION_CODE && resultCode == RESULT_OK) {
            VirtualDisplayWindowEngine.mMediaProjection =
                    VirtualDisplayWindowEngine.mProjectionManager.getMediaProjection(resultCode, data);
            VirtualDisplayWindowEngine.mMediaProjection.registerCallback(
                    new VirtualDisplayWindowEngine.MediaProjectionCallback(), null);
            // The projection and its callback are in place before setupDisplay runs.
            VirtualDisplayWindowEngine.setupDisplay();
        }
        finish();
    }
}
