/*
 * Lets the user rotate and crop one image, then hands the result back to the calling activity. The
 * image arrives as a URI string in the "image" extra. A successful crop is saved as a JPEG in the
 * app cache and returned as a file URI string under "croppedUri" with RESULT_OK. Cancelling, an
 * empty crop or a write failure returns RESULT_CANCELED with no data.
 */
package com.pridato.android.presentation.editScreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.pridato.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends AppCompatActivity {
	
	private CropImageView cropImageView;
	private Uri originalImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_layout);

		cropImageView = findViewById(R.id.cropImageView);
		String imagePath = getIntent().getStringExtra("image");
		boolean addPadding = getIntent().getBooleanExtra("add_initial_crop_padding", false);
		// Auto-zoom is on only when the caller asks for initial crop padding, and it defaults to
		// off.
		cropImageView.setAutoZoomEnabled(addPadding);

		if (imagePath != null) {
			originalImageUri = Uri.parse(imagePath);
			cropImageView.setImageUriAsync(originalImageUri);
		}

		ImageView rotateButton = findViewById(R.id.rotateButton);
		rotateButton.setOnClickListener(v -> {
			// Each tap turns the image a further 90 degrees.
			cropImageView.rotateImage(90);
		});

		TextView cropButton = findViewById(R.id.cropButton);
		cropButton.setOnClickListener(v -> {
			Bitmap croppedBitmap = cropImageView.getCroppedImage();

			if (croppedBitmap == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			// The timestamp in the name gives crops made at different milliseconds separate files.
			File tempFile = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");

			try (FileOutputStream out = new FileOutputStream(tempFile)) {
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (IOException e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			Uri croppedUri = Uri.fromFile(tempFile);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("croppedUri", croppedUri.toString());
			setResult(RESULT_OK, resultIntent);
			finish();
		});

		TextView resetButton = findViewById(R.id.resetCrop);
		resetButton.setOnClickListener(v -> {
			if (originalImageUri != null) {
				// Reloads the original image from its URI, so cropping starts over.
				cropImageView.setImageUriAsync(originalImageUri);
			}
		});

		TextView cancelButton = findViewById(R.id.cancelCrop);
		cancelButton.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
	}
}
