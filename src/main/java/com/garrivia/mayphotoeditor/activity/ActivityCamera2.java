/*
 * Wires the home screen's two buttons, reports screen actions to AppConfig, and starts the picker
 * from the button or from the launch intent. The picker's answer comes back in onActivityResult,
 * which starts MainActivity only after the copy into a new cache file has succeeded, so
 * MainActivity never opens for a cancelled pick or a failed copy.
 */
package com.garrivia.mayphotoeditor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The home screen. Started with extra "type" "gallery" it opens the image picker once, on first
 * creation; the picked image is copied into the cache and opened in MainActivity by path.
 */
public class ActivityCamera2 extends AppCompatActivity {
    /**
     * Tags the picker request so onActivityResult can tell its answer from any other result.
     */
    static final int PICK_IMAGE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        try {
            // Each button is set up in its own try block, so a failure with one still leaves the
            // other and the launch-time picker working.
            findViewById(R.id.pickPhotoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                    try {
                        AppConfig.trackEvent("Home", "pick photo", AppConfig.simCountry, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(ActivityCamera2.this, MainActivity.class);
                        intent.putExtra("fragment", "about");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("Home", "about", AppConfig.simCountry, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Passing true also reports the home screen as a shown page; the button events pass
            // false and send the event alone.
            AppConfig.trackEvent("Home", "started", AppConfig.simCountry, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only on first creation: a recreated home (rotation) or a return from the picker does
        // not open it again.
        try {
            if (savedInstanceState == null && "gallery".equals(getIntent().getStringExtra("type"))) {
                openGallery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openGallery() {
        try {
            // Any app that serves images can answer; if none can, the exception is printed and
            // nothing opens.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a result for another request or an empty answer returns without
        // opening anything.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The rest of the app reads the photo by path, so the picked content is copied into a file.
        File picked = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        // Both streams are closed by try-with-resources; the content is copied in 8 KB chunks
        // until read returns -1.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(picked)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed open or copy the method stops here, before MainActivity is started.
            return;
        }
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity opens the effect cards, and the "uri" extra carries a file path, not a
            // content URI.
            intent.putExtra("fragment", "sliding");
            intent.putExtra("uri", picked.getAbsolutePath());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Home", "photo picked", AppConfig.simCountry, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
