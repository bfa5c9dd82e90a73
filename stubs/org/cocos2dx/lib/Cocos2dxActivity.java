package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity: there is no GL thread, so runOnGLThread runs the
 * task at once, in order, as that thread would.
 */
public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable task) {
        task.run();
    }
}
