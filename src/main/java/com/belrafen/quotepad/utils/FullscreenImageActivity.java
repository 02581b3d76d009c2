/*
 * Shows one image file full screen and closes when it is tapped. The image path comes from the
 * "imgPath" intent extra, so the launching intent must carry that extra.
 */
package com.belrafen.quotepad.utils;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrafen.quotepad.R;
import com.belrafen.quotepad.model.PosterState;

/**
 * Activity for fullscreen view of images (posters, ...)
 */
public class FullscreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_img);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The size bound is twice the longer screen side, so a 1080 by 1920 display gives 3840. It
        // is passed as the third argument to ImageUtils.loadFileImage.
        int maxPixels = Math.max(metrics.widthPixels, metrics.heightPixels) * 2;

        String imgPath = getIntent().getExtras().getString("imgPath");
        ImageView fullscreenImg = findViewById(R.id.fullscreen_img);
        PosterState posterState = ImageUtils.loadFileImage(this, imgPath, maxPixels, true, false, false);
        fullscreenImg.setImageBitmap(posterState.getBitmap());
        fullscreenImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close the fullscreen view on click
                finish();
            }
        });
    }
}
