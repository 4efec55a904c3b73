/*
 * Displays an image file whose path arrives as the "data" extra of the launching intent.
 */
package com.zennomex.lxsy_camera_plugin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

public class Show extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        String path = getIntent().getExtras().getString("data");
        ImageView imageView = findViewById(R.id.pic);
        imageView.setImageURI(Uri.fromFile(new File(path)));

    }
}
