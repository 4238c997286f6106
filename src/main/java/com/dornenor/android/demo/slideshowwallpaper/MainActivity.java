/*
 * Creates a surface and hands it, with this activity, to a new SlideshowEngine2 kept in the static
 * engine field, then records the launch and may show the rating prompt. The field is replaced on
 * every onCreate and is not cleared in onDestroy, so it holds the latest activity's engine.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;

/**
 * The launcher activity: the full-screen slideshow on a SurfaceView. A tap opens its settings.
 */
public class MainActivity extends Activity {
    // The running slideshow, which the settings screen's refresh reaches.
    static SlideshowEngine2 engine;
    /**
     * onDestroy removes everything still queued on it, so nothing posted here runs after the
     * activity is gone.
     */
    final Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, FullScreenPreferencesActivity.class));
            }
        });
        setContentView(surfaceView);
        engine = new SlideshowEngine2(this, this, surfaceView);
        LaunchTracker.recordLaunch(this);
        AppRater.showRateDialogIfDue(this);
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
