/*
 * Toggles the camera flash as a torch from a single image view, keeping the open camera in the
 * shared App.camera. Because that reference outlives this screen, onCreate reads the torch as on
 * whenever a camera is still held. flashlight(View) either stops, unlights and releases the
 * camera, or opens it in torch mode with the preview running.
 */
package com.melvovio.app.modules;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.tcanalytics.R;

@SuppressWarnings("deprecation")
public class FlashLight extends TCActivity {

	/**
	 * Flipped by flashlight(View) only after an on or off sequence completes.
	 */
	boolean flashlight = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.flashlight);

		super.onCreate(savedInstanceState);
		// Devices without a flash get a message and the activity closes; a non-null shared camera
		// means a torch lit earlier is still on, so the on icon is restored.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			Toast.makeText(App.act, R.string.noflash, Toast.LENGTH_LONG)
					.show();
			finish();
		} else if (App.camera == null) {
			flashlight = false;
		} else {
			flashlight = true;
			((ImageView) findViewById(R.id.flashlight))
					.setImageResource(R.drawable.flashlight_on);
		}
	}

	public void flashlight(View v) {

		ImageView iv = (ImageView) v;

		if (flashlight) {

			iv.setImageResource(R.drawable.flashlight_off);

			// The flash is set to off before release, and the shared reference is cleared so later
			// checks see the torch as off.
			if (App.camera != null) {
				App.camera.stopPreview();
				Parameters param = App.camera.getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				App.camera.setParameters(param);
				App.camera.release();
				App.camera = null;

				flashlight = flashlight ? false : true;
			}

		} else {

			// If Camera.open throws, the exception is only logged and App.camera stays null, so
			// the torch branch below is skipped.
			try {
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
					App.camera = Camera.open();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (App.camera != null) {
				Parameters param = App.camera.getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_TORCH);
				try {

					iv.setImageResource(R.drawable.flashlight_on);

					App.camera.setParameters(param);
					App.camera.startPreview();
					App.camera.autoFocus(new AutoFocusCallback() {
						public void onAutoFocus(boolean success, Camera camera) {
						}
					});

					flashlight = flashlight ? false : true;
				} catch (Exception e) {
					// On any failure the camera is released and nulled and the icon reverted,
					// leaving flashlight unchanged.
					Toast.makeText(App.act, R.string.noflash,
							Toast.LENGTH_LONG).show();
					if (App.camera != null) {
						App.camera.release();
						App.camera = null;
					}

					((ImageView) findViewById(R.id.flashlight))
					.setImageResource(R.drawable.flashlight_off);
					e.printStackTrace();
				}
			}
		}
	}
}
