/*
 * Reads a folder path from its launch intent and passes it to UploadService's start; it shows no
 * layout of its own.
 */
package com.telrolin.jigdraw_app;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launch activity. Started with a dir in EXTRA_DIR, it hands it to UploadService.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dir = getIntent().getStringExtra(UploadService.EXTRA_DIR);
        // A launch without the extra starts nothing.
        if (dir != null) {
            UploadService.Companion.start(this, dir);
        }
    }
}
