/*
 * Holds two uris across the trip to another app: capture, the media store entry created before the
 * camera starts, and picture, the image last shown. takePicture and openGallery start other apps
 * through start, each with a request code. onActivityResult uses that code to show the camera's
 * entry or the gallery's uri, or to delete an unused camera entry. show records the picture and
 * reveals the share button, and share hands picture to the system chooser. Both uris are saved in
 * the instance state so that a recreated screen continues where it was.
 */
package com.melvovio.app.modules;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * Takes a picture with the camera or picks one from the gallery, shows it, and shares it through
 * the apps that take an image (the Android share sheet).
 */
public class PhotoSharer extends TCActivity {
	/**
	 * Request codes that tell onActivityResult which app answered.
	 */
	static final int CAMERA = 1, GALLERY = 2;

	// the media store entry the camera writes the picture into
	Uri capture;
	// the picture to share
	Uri picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.share);
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		// The camera app may push this screen out of memory while it runs.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("capture"))
				capture = Uri.parse(savedInstanceState.getString("capture"));
			if (savedInstanceState.containsKey("picture"))
				show(Uri.parse(savedInstanceState.getString("picture")));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/photosharer", "1");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (capture != null)
			outState.putString("capture", capture.toString());
		if (picture != null)
			outState.putString("picture", picture.toString());
	}

	/** The take picture button: the camera writes the picture into a new entry of the media store. */
	public void takePicture(View v) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "photo_" + System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The entry exists before the camera runs and the camera fills it through EXTRA_OUTPUT, so
		// the result intent needs no data.
		capture = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// no storage for a picture
		if (capture == null)
			return;

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, capture);
		start(i, CAMERA);
	}

	/** The gallery button. */
	public void openGallery(View v) {
		start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY);
	}

	private void start(Intent i, int requestCode) {
		try {
			startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			// no camera or gallery app: nothing happens
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			// no picture taken: the empty entry goes
			if (requestCode == CAMERA && capture != null)
				getContentResolver().delete(capture, null, null);
			return;
		}

		if (requestCode == CAMERA)
			show(capture);
		else if (requestCode == GALLERY && data != null && data.getData() != null)
			show(data.getData());
	}

	private void show(Uri uri) {
		picture = uri;
		try {
			((ImageView) findViewById(R.id.image)).setImageURI(uri);
			UI.show(R.id.image);
		} catch (Exception e) {
			// a picture the preview cannot read can still be shared
		}
		UI.show(R.id.share);
	}

	/** The share button: the share sheet with the picture. */
	public void share(View v) {
		TCAnalytics.log(this, "/App/3213" + analytics + "/photosharer/share", "5");

		Intent i = new Intent(Intent.ACTION_SEND);
		// The type is image/jpeg for gallery picks too, whatever their real format.
		i.setType("image/jpeg");
		i.putExtra(Intent.EXTRA_STREAM, picture);
		startActivity(Intent.createChooser(i, getString(R.string.share_picture)));
	}
}
