/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): not served. Shows the
 * source picture in a CropImageView with a crop button (titled by the builder);
 * the button writes the cropped picture as a JPEG to the cache folder and returns it as CropImage.ActivityResult
 * (RESULT_OK), or the error (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE). Back cancels.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (options == null) options = new Bundle();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        cropImageView = new CropImageView(this);
        cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(
                options.getString(CropImage.OPTION_GUIDELINES, CropImageView.Guidelines.ON_TOUCH.name())));
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button crop = new Button(this);
        crop.setText(options.getCharSequence(CropImage.OPTION_MENU_TITLE));
        root.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        try {
            Bitmap bitmap = null;
            if (source != null) {
                InputStream in = getContentResolver().openInputStream(source);
                try {
                    // Decodes the whole picture at full size in this stub; the library samples
                    // large pictures down before showing them.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) in.close();
                }
            }
            if (bitmap == null) throw new IOException("Failed to load sampled bitmap: " + source);
            cropImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            setResult(null, e);
            return;
        }
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImage();
            }
        });
    }

    private void cropImage() {
        try {
            File out = File.createTempFile("cropped", ".jpg", getCacheDir());
            OutputStream os = new FileOutputStream(out);
            try {
                cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            setResult(Uri.fromFile(out), null);
        } catch (Exception e) {
            setResult(null, e);
        }
    }

    private void setResult(Uri uri, Exception error) {
        Intent data = new Intent();
        data.putExtras(getIntent());
        data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(uri, error));
        setResult(error == null ? Activity.RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
