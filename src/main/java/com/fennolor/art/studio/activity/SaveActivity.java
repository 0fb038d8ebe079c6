/*
 * Displays an image file from a path extra, can show where it was saved, and offers a share
 * chooser for that same file. All input comes from the launching intent's extras, and the share
 * listener reads them again when it is tapped.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.util.ActivityUtils;

import java.io.File;

/**
 * Shows a saved image ("imagePath", turned by "orientationImage") and shares it. An interstitial
 * comes first when "show_inter_ad" and "should_show_ads" are set.
 */
public class SaveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        final Intent extras = getIntent();
        // Passed to BitmapLoader together with 1280 and the orientation extra, which is 0 when
        // absent.
        final String imagePath = extras.getStringExtra("imagePath");
        ((ImageView) findViewById(R.id.imv_save_image)).setImageBitmap(
                BitmapLoader.loadScaled(imagePath, 1280, extras.getIntExtra("orientationImage", 0)));
        TextView message = findViewById(R.id.txt_save_message);
        // Without is_save_image the message view is removed from the layout instead of being left
        // blank.
        if (extras.getBooleanExtra("is_save_image", false)) {
            message.setText(getString(R.string.save_image_message, extras.getStringExtra("folder")));
        } else {
            message.setVisibility(View.GONE);
        }
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = extras.getStringExtra("twitter_message");
                String saveMessage = extras.getStringExtra("saveMessage");
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, ActivityUtils.getShareUri(SaveActivity.this, new File(imagePath), false));
                // The shared text is twitter_message, with saveMessage appended only when
                // saveMessage is non-empty; for example "Made with" plus " #frames" gives "Made
                // with #frames".
                share.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(saveMessage) ? text : text + saveMessage);
                // Lets the receiving app read the content URI passed as EXTRA_STREAM.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.share)));
            }
        });
        // Checking savedInstanceState limits the interstitial to first creation, so it does not
        // appear again when the activity is rebuilt after a configuration change.
        if (savedInstanceState == null && extras.getBooleanExtra("show_inter_ad", false)
                && extras.getBooleanExtra("should_show_ads", false)) {
            AdHelper.showInterstitial(this, null);
        }
    }
}
