/*
 * Runs the camera screen as a landscape-only activity. Its layout holds a camera fragment in the
 * center and a slide-in menu on the left. onCreate builds the layout and binds either the menu
 * buttons (mode 0) or a single close button (other modes). It starts the media server when storage
 * access is granted, then waits for landscape before setting up the fragments. Between onResume
 * and onPause, one receiver records each new file the media server reports; in modes 2 and 3 that
 * file goes back to the calling app as the capture result and replaces the previous one. Keys,
 * rotation and back presses go to the camera fragment or the menu.
 */
package com.zennovia.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Purchases;
import com.zennovia.base.FJSensorActivity;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.base.Listeners.OrientationChangeListener;
import com.zennovia.camera.Fragments.CameraFragment;
import com.zennovia.camera.Helpers.CameraHelper;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.Layouts.ThreeBirdsLayout;
import com.zennovia.gallery.GalleryActivity;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;
import com.zennovia.mediaserver.FJMediaServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CameraMainActivity extends FJSensorActivity
		implements
		OrientationChangeListener {
	final static String TAG = CameraMainActivity.class.getSimpleName();
	/**
	 * One receiver instance serves both filters registered in onResume, so onPause unregisters it
	 * with a single call.
	 */
	private BroadcastReceiver scanReceiver = new CameraReceiver(this);
	ThreeBirdsLayout threeBirdsLayout;
	CameraHelper cameraHelper;
	/**
	 * Set only in mode 1, once the fragments are in place; while it is true, onBackPressed and
	 * onStop end the whole task instead of only this screen.
	 */
	boolean pendingExit;
	String tempPath;
	/**
	 * Path of the newest file the media server reported. CameraReceiver sets it, DeleteFileTask
	 * clears it, and the capture-result methods read it.
	 */
	String lastFilePath;

	/**
	 * Turns the labels and icons of the four menu entries by the same amount, so the menu stays
	 * readable while the screen itself stays locked to landscape.
	 */
	private void rotateMenuButtons(int cameraRotation) {
		setViewRotation(R.id.photo_cam, cameraRotation);
		setViewRotation(R.id.photo_cam_text, cameraRotation);
		setViewRotation(R.id.video_cam, cameraRotation);
		setViewRotation(R.id.video_cam_text, cameraRotation);
		setViewRotation(R.id.gallery, cameraRotation);
		setViewRotation(R.id.gallery_text, cameraRotation);
		setViewRotation(R.id.purchases, cameraRotation);
		setViewRotation(R.id.purchases_text, cameraRotation);

	}

	/**
	 * The value goes straight to View.setRotation, which reads it in degrees.
	 */
	private void setViewRotation(int viewId, int rotation) {
		View currentView = findViewById(viewId);
		assert currentView != null;
		currentView.setRotation(rotation);

	}

	private void setViewClickListener(int viewId, View.OnClickListener listener) {
		View currentView = findViewById(viewId);
		assert currentView != null;
		currentView.setOnClickListener(listener);

	}

	/**
	 * Only CAMERA, RECORD_AUDIO and WRITE_EXTERNAL_STORAGE can fail this check; other permissions
	 * in the arrays are ignored, and empty arrays give true.
	 */
	private boolean allPermissionsGranted(String permissions[],
	                                      int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			// The two arrays are parallel, so index i pairs a name with its result; for example,
			// {CAMERA, RECORD_AUDIO} with {GRANTED, DENIED} returns false at i = 1.
			if (permissions[i].equals(Manifest.permission.CAMERA)
					&& grantResults[i] != PackageManager.PERMISSION_GRANTED)
				return false;
			else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)
					&& grantResults[i] != PackageManager.PERMISSION_GRANTED)
				return false;
			else if (permissions[i]
					.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& grantResults[i] != PackageManager.PERMISSION_GRANTED)
				return false;

		}
		return true;

	}

	/**
	 * The passed visibility is applied only when the fade ends; MenuFadeListener then also
	 * restores full alpha so the menu is opaque on its next opening.
	 */
	private void fadeOutCameraMenu(final int newViewVisibility) {
		final FloatingActionButton mainButton = (FloatingActionButton) findViewById(R.id.main_menu_button);
		assert mainButton != null;

		final RelativeLayout menu_layout = (RelativeLayout) findViewById(R.id.camera_menu_id);
		assert menu_layout != null;

		// Stops a fade that is still running before a new 300 ms fade to transparent starts from
		// the current alpha.
		menu_layout.animate().cancel();
		menu_layout.animate().alpha(0.0f).setDuration(300)
				.setListener(new MenuFadeListener(this, menu_layout, newViewVisibility, mainButton)).start();

	}


// In landscape, set up the fragments of the threeBirdsLayout (restarting the activity if that fails);
// otherwise request the camera after a short delay

	final void handleOrientationChange() {
		// Reads the current configuration because onCreate may run before the requested landscape
		// turn has taken effect.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Show the center camera fragment
			if (!threeBirdsLayout.initFragments()) {
				// Fragments could not be set up, recreate the activity
				Intent intent = new Intent(this, CameraMainActivity.class);
				// The new instance is started before this one finishes, so the task keeps a camera
				// screen in it.
				startActivity(intent);
				this.finish();
			} else pendingExit = (mCameraMode == 1);


		} else { //Orientation is not landscape
			// While the screen is not yet landscape, CameraRequestRunnable calls this method again
			// every 50 ms until the landscape branch runs.
			postDelayedTask("MAIN_CAMERA_REQUEST", new CameraRequestRunnable(this), 50);
		}
	}

	/**
	 * Shown when a required permission is refused; its only button closes the activity through
	 * PermissionDialogListener.
	 */
	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CameraMainActivity.this);
		// The permission list is inserted into the localized message through its format
		// placeholder.
		String permissionsNeeded = String.format(
				getString(R.string.permission_dialog_message),
				"- Camera\n- Microphone\n- Storage");
		builder.setTitle(getString(R.string.permission_dialog_title))
				.setMessage(permissionsNeeded);
		builder.setPositiveButton(
				getResources().getString(
						R.string.gallery_confirm_positive_btn),
				new PermissionDialogListener(this));
		builder.show();

	}


	private void applyScreenSettings() {
		// Below Android M the system bars are hidden with immersive flags; from M on, only the
		// window's FLAG_FULLSCREEN set in onCreate applies.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		}
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// A brightness of 1 forces full brightness, and -1 hands control back to the system
		// setting; the setting is read again on each resume, so a change made in SettingsActivity
		// applies on return.
		if (SettingsHelper.getInstance(this).getMaxBrightness())
			layout.screenBrightness = 1;
		else
			layout.screenBrightness = -1;
		getWindow().setAttributes(layout);
	}

	/**
	 * Sends ACTION_START to the media server; its broadcasts come back to scanReceiver.
	 */
	private void startMediaServer() {
		Intent i = new Intent(this, FJMediaServer.class);
		i.setAction(FJMediaServer.ACTION_START);
		startService(i);

	}

	private void bindCloseButton() {
		// The close button only finishes the activity.
		setViewClickListener(R.id.main_close_button, new CloseClickListener(this));
		// The capture and secure modes offer closing in the menu button's place, and neither the
		// settings nor the paspartou button, which only mode 0 binds.
		findViewById(R.id.main_close_button).setVisibility(View.VISIBLE);
		findViewById(R.id.settings_button).setVisibility(View.GONE);
		findViewById(R.id.paspartou_button).setVisibility(View.GONE);
	}

	/**
	 * Mode 0 only: wires the floating menu button, the settings and passpartou buttons, and the
	 * five menu entries, each to a listener class below.
	 */
	private void bindMenuListeners() {
		setViewClickListener(R.id.main_menu_button, new MenuButtonClickListener(this));
		setViewClickListener(R.id.settings_button, new SettingsClickListener(this));
		setViewClickListener(R.id.paspartou_button, new PasspartouClickListener(this));
		setViewClickListener(R.id.layout_photo_id, new PhotoClickListener(this));
		setViewClickListener(R.id.layout_video_id, new VideoClickListener(this));
		setViewClickListener(R.id.layout_gallery_id, new GalleryClickListener(this));
		setViewClickListener(R.id.layout_purchases_id, new PurchasesClickListener(this));
		setViewClickListener(R.id.layout_movieMaker_id, new MovieMakerClickListener(this));
	}

	/**
	 * Debounces rotation: each new value cancels the pending task, so the buttons turn only after
	 * 200 ms without a further change, and then by the latest value.
	 */
	@Override
	public void onOrientationChanged(final int val) {
		// Only modes 0 and 1 show the rotating menu buttons.
		if (mCameraMode == 1 || mCameraMode == 0) {
			cancelDelayedTask("CAMERA_MENU_ROTATION_CHANGE");
			postDelayedTask("CAMERA_MENU_ROTATION_CHANGE", new RotationRunnable(this, val), 200);
		}
	}

	@Override
	public void handleMessage(String messageName) {
		super.handleMessage(messageName);
	}

	@Override
	public void handleDelayedMessage(String messageName) {
		super.handleDelayedMessage(messageName);
	}

	/**
	 * Only mode 1 uses the flag, so other modes leave it untouched.
	 */
	public void clearPendingExit() {
		if (mCameraMode == 1)
			pendingExit = false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every case except the default returns true for ACTION_UP as well, so the release of a
		// key the activity handles is consumed too.
		int action = event.getAction();
		boolean handled = false;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					// A volume-key function of 0 keeps the system volume behavior; any other value
					// sends +1 to the camera interface.
					if (SettingsHelper.getInstance(this).getVolumeKeysFunction() == 0)
						return super.dispatchKeyEvent(event);
					else {
						if (mCurrentFragment != null && mCurrentFragment instanceof CameraFragment) {
							((CameraFragment) mCurrentFragment)
									.getCameraInterfaceLayout().onVolumeKeyClick(1);
						}

					}
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					// Same rule as volume up, with -1 sent to the camera interface.
					if (SettingsHelper.getInstance(this).getVolumeKeysFunction() == 0)
						return super.dispatchKeyEvent(event);
					else {
						if (mCurrentFragment != null && mCurrentFragment instanceof CameraFragment) {
							((CameraFragment) mCurrentFragment)
									.getCameraInterfaceLayout().onVolumeKeyClick(-1);
						}

					}
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_FOCUS:
				if (action == KeyEvent.ACTION_DOWN) {

					// The focus key acts as the shutter, but only while a CameraFragment is the
					// current fragment.
					if (mCurrentFragment != null && mCurrentFragment instanceof CameraFragment) {
						((CameraFragment) mCurrentFragment)
								.getCameraInterfaceLayout().onShutterKey();
					}
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_MENU:
				// Toggles the left menu only in mode 0, where it is bound; other modes still
				// consume the key.
				if (mCameraMode == 0 && action == KeyEvent.ACTION_DOWN)
					if (threeBirdsLayout.isLeftSelected())
						threeBirdsLayout.hideLeftBird(false);
					else {
						threeBirdsLayout.showLeftBird();
					}
				handled = true;
				break;
			default:
				return super.dispatchKeyEvent(event);
		}
		return handled;
	}

	public void viewCapturedFile() {
		// Only the capture modes open the last file, and only if it still exists on disk.
		if (mCameraMode == 2 || mCameraMode == 3) {
			if (lastFilePath != null) {
				File file = new File(lastFilePath);
				if (file.exists()) {
					FJSysMedia.openFile(this, file);
				}
			}
		}
	}

	/**
	 * Deletion runs on AsyncTask's background executor; the path is cleared there only if it still
	 * names the deleted file.
	 */
	public void deleteCapturedFile() {
		if (lastFilePath != null) {
			final File file = new File(lastFilePath);
			if (file.exists()) {
				AsyncTask.execute(new DeleteFileTask(this, file));
			}
		}
	}

	/**
	 * MediaStore's capture contract (modes 2 and 3): the caller gets the last capture, written to
	 * its EXTRA_OUTPUT; without one a video comes back as its content Uri, a photo as a small
	 * bitmap in the "data" extra.
	 */
	private void setCaptureResult() {
		Intent result = new Intent();
		// The output Uri supplied by the calling app, if it gave one.
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(lastFilePath);
		if (output != null) {
			// Both streams close on exit from the try, including after a failed copy.
			try (InputStream in = new FileInputStream(file);
			     OutputStream out = getContentResolver().openOutputStream(output)) {
				// Copies in 8 KB chunks until read returns -1 at end of file.
				byte[] buffer = new byte[8192];
				for (int length; (length = in.read(buffer)) != -1; )
					out.write(buffer, 0, length);
			} catch (IOException e) {
				FJLog.error(TAG, "Capture not written to " + output, e);
				// The caller gets a cancelled result rather than an empty success.
				setResult(RESULT_CANCELED);
				return;
			}
		} else if (mCameraMode == 3) {
			// FileProvider.getUriForFile needs an authority declared for a FileProvider; the read
			// grant lets the caller open the returned Uri.
			result.setData(FileProvider.getUriForFile(this, getPackageName() + ".files", file))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image size, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(lastFilePath, options);
			// Shrunk by a power of two to 160 to 320 pixels wide (a smaller photo stays as it is)
			options.inSampleSize = Math.max(1, options.outWidth / 160);
			options.inJustDecodeBounds = false;
			result.putExtra("data", BitmapFactory.decodeFile(lastFilePath, options));
		}
		// Each new capture calls this again, so the result set last replaces any earlier one until
		// the activity finishes.
		setResult(RESULT_OK, result);
	}

	public long getSecurityModeDatetime() {
		return mSecurityModeDatetime;
	}

	/**
	 * Reached from the receiver when billing data changes; the text update is posted to the UI
	 * thread.
	 */
	public void refreshLayoutIfMenuOpen() {
		if (threeBirdsLayout.isLeftSelected())
			this.runOnUiThread(new UiRefreshRunnable(this));
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                                final int resultCode, final Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				default:
					break;
			}
		}

		// Mode 1 reopens itself with the same intent but a null action, then lets the new instance
		// set up again.
		if (mCameraMode == 1) {
			Intent i = getIntent();
			i.setAction(null);
			this.finish();
			startActivity(i);
		} else {
			// In other modes, the fragment found under this tag is brought back by whichever step
			// applies: attach, show or add; without that fragment, the layout builds its fragments
			// anew.
			Fragment galleryFragment = getFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName());
			if (galleryFragment != null) {
				if (galleryFragment.isDetached()) {
					getFragmentManager().beginTransaction().attach(galleryFragment).commit();
				} else if (galleryFragment.isHidden()) {
					getFragmentManager().beginTransaction().show(galleryFragment).commit();
				} else if (!galleryFragment.isAdded()) {
					getFragmentManager().beginTransaction().add(galleryFragment, CameraFragment.class.getSimpleName()).commit();
				}

			} else threeBirdsLayout.initFragments();
		}

	}

	@Override
	public void onBackPressed() {
		// An open menu takes the back press first and only closes.
		if (threeBirdsLayout.isLeftSelected())
			this.runOnUiThread(new BackPressRunnable(this));
		else {
			// In mode 1, back removes the task once the fragments are set up; otherwise the normal
			// back behavior applies.
			if (mCameraMode == 1 && pendingExit)
				finishAndRemoveTask();
			else super.onBackPressed();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout must be set before findViewById can find the three-part layout below.
		setContentView(R.layout.activity_main);
		threeBirdsLayout = (ThreeBirdsLayout) findViewById(R.id.three_birds_main_id);
		assert threeBirdsLayout != null;
		// The saved state lets the layout restore its center fragment after recreation.
		threeBirdsLayout.setCenterBird(CameraFragment.class, savedInstanceState);
		threeBirdsLayout.setLeftMenu(R.layout.camera_menu_layout, true);
		threeBirdsLayout.setThreeBirdsListener(new ThreeBirdsListener(this));
		// Always set activity to landscape
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// init here pairs with resume in onResume and release in onDestroy.
		cameraHelper = CameraHelper.getInstance(this);
		cameraHelper.init();

		// The mode decides whether the menu or the close button is wired.
		if (mCameraMode == 0)
			bindMenuListeners();
		else bindCloseButton();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android M on, the media server starts here only if storage access is already
			// granted; otherwise the permission callback starts it.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				startMediaServer();
		} else startMediaServer();


		// Runs last, once the layout and listeners exist, because it sets up fragments or
		// schedules its own retry.
		handleOrientationChange();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what init acquired in onCreate.
		cameraHelper.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// This must stay paired with the registerReceiver calls in onResume. Unregistering a
		// receiver that is not registered throws IllegalArgumentException, so neither call can
		// move to another lifecycle method alone.
		unregisterReceiver(scanReceiver);
		super.onPause();
	}

	/*
     Request permissions callback
	*/
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       final String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		// An empty result array means the request was interrupted, so nothing is started or
		// refused.
		if (grantResults.length != 0) {
			switch (requestCode) {
				// Only request code 999 is handled here.
				case 999: {
					if (allPermissionsGranted(permissions, grantResults)) {
						// The media server may not have started in onCreate, because storage
						// access was missing then.
						startMediaServer();
						final CameraFragment fragment = findCameraFragment();

						// A camera that is already initialized only needs its view refreshed.
						// Otherwise it is set up now that the permissions exist. The answer comes
						// before the screen resumes, and a preview restarts only on a resumed
						// screen, so the refresh is queued behind the resume.
						if (fragment != null) if (fragment.getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.INITIALIZED)) {
							fragment.sendMainThreadRequest(new Runnable() {
								@Override
								public void run() {
									fragment.getCameraPreview().restartPreview();
								}
							});
						} else {
							fragment.startCamera(true);
						}

					} else showPermissionDialog();

					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied again on each resume so the brightness setting takes effect after
		// SettingsActivity returns.
		applyScreenSettings();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zennovia.broadcast.action.BEFORE_SCAN");
		filter.addAction("com.zennovia.broadcast.action.SCAN_COMPLETE");
		filter.addAction("com.zennovia.broadcast.action.THUMB_COMPLETE");
		// The media server's broadcasts carry the paths that the capture modes delete and hand on,
		// so only a sender holding this app's signature permission is heard. The billing update
		// comes from the store. onPause's unregisterReceiver removes both filters.
		registerReceiver(scanReceiver, filter, "com.zennovia.camera.permission.MEDIA_BROADCAST", null);
		registerReceiver(scanReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
		// Resumes the helper after the receivers are in place.
		cameraHelper.resume();

	}

	@Override
	protected void onStop() {
		// In mode 1 with pendingExit set, leaving the screen also removes its task.
		if (mCameraMode == 1 && pendingExit) {
			FJLog.debug(TAG, "Removed from task");
			finishAndRemoveTask();
		}
		super.onStop();
	}

	/**
	 * Called when the camera shows its controls again, for example after a camera chosen in the
	 * menu has started: an open menu fades out and closes. May be called off the UI thread.
	 */
	public void hideCameraMenu() {
		if (threeBirdsLayout.isLeftSelected())
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fadeOutCameraMenu(View.VISIBLE);
				}
			});
	}

	private CameraFragment findCameraFragment() {
		// Null when no fragment is registered under CameraFragment.NAME; every caller checks for
		// that.
		return (CameraFragment) getFragmentManager().findFragmentByTag(CameraFragment.NAME);
	}

	/**
	 * Hands the media server's broadcasts to the camera fragment (the gallery thumbnail follows
	 * them) and keeps the path of the last file, which in the capture modes goes to the caller; a
	 * billing update refreshes an open menu.
	 */
	static final class CameraReceiver extends BroadcastReceiver {
		/**
		 * Held strongly; the receiver lives exactly as long as the activity that creates it.
		 */
		private final CameraMainActivity activity;

		CameraReceiver(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Billing updates carry no path and do not concern the fragment, so they stop here.
			if ("com.android.vending.billing.PURCHASES_UPDATED".equals(action)) {
				activity.refreshLayoutIfMenuOpen();
				return;
			}
			String path = intent.getStringExtra("notification_path");
			// A repeated path, such as SCAN_COMPLETE following BEFORE_SCAN for the same file,
			// changes nothing, so that file is never deleted by its own second broadcast.
			if (path != null && !path.equals(activity.lastFilePath)) {
				// In the capture modes a new capture replaces the last one, and the caller gets it.
				boolean capture = activity.mCameraMode == 2 || activity.mCameraMode == 3;
				if (capture)
					activity.deleteCapturedFile();
				activity.lastFilePath = path;
				if (capture)
					activity.setCaptureResult();
			}
			CameraFragment fragment = activity.findCameraFragment();
			// The path is recorded even when no camera fragment exists to update.
			if (fragment == null)
				return;
			if ("com.zennovia.broadcast.action.BEFORE_SCAN".equals(action))
				fragment.onBeforeScan();
			else if ("com.zennovia.broadcast.action.SCAN_COMPLETE".equals(action))
				fragment.onScanComplete(path);
			else if ("com.zennovia.broadcast.action.THUMB_COMPLETE".equals(action))
				fragment.onThumbnailComplete(path, intent.getStringExtra("thumbnail_id"));
		}
	}

	/**
	 * At the end of the menu's fade-out the left side is closed, the menu is made whole again for
	 * its next opening and the menu button comes back.
	 */
	static final class MenuFadeListener extends AnimatorListenerAdapter {
		/**
		 * Fields captured when the fade starts, so the end step acts on the same views.
		 */
		private final CameraMainActivity activity;
		private final View menuLayout;
		private final int visibility;
		private final FloatingActionButton mainButton;

		MenuFadeListener(CameraMainActivity activity, View menuLayout, int visibility, FloatingActionButton mainButton) {
			this.activity = activity;
			this.menuLayout = menuLayout;
			this.visibility = visibility;
			this.mainButton = mainButton;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The argument true is used here and false elsewhere; the layout defines what it
			// selects.
			activity.threeBirdsLayout.hideLeftBird(true);
			menuLayout.setAlpha(1f);
			menuLayout.setVisibility(visibility);
			// Brings back the menu button that ThreeBirdsListener hid when the menu opened.
			mainButton.show();
		}
	}

	/**
	 * Tries again to set up the camera once the activity has turned to landscape.
	 */
	static final class CameraRequestRunnable implements Runnable {
		/**
		 * Held so each retry can call handleOrientationChange again.
		 */
		private final CameraMainActivity activity;

		CameraRequestRunnable(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.handleOrientationChange();
		}
	}

	/**
	 * The camera cannot work without the refused permissions, so the dialog's button ends it.
	 */
	static final class PermissionDialogListener implements DialogInterface.OnClickListener {
		private final CameraMainActivity activity;

		PermissionDialogListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the screen whichever button index is passed.
			activity.finish();
		}
	}

	static final class CloseClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		CloseClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	static final class MenuButtonClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		MenuButtonClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Toggles the left menu: an open one closes and a closed one opens.
			if (activity.threeBirdsLayout.isLeftSelected())
				activity.threeBirdsLayout.hideLeftBird(false);
			else
				activity.threeBirdsLayout.showLeftBird();
		}
	}

	static final class SettingsClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		SettingsClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Settings open on top of this screen, which resumes with the new values.
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		}
	}

	/**
	 * Passpartou is a paid item: the button asks the billing service and shows its answer.
	 */
	static final class PasspartouClickListener implements View.OnClickListener {
		/**
		 * Item id passed to the billing lookup.
		 */
		static final String PASSPARTOU_ITEM = "passpartou";
		private final CameraMainActivity activity;

		PasspartouClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Only a missing purchase produces visible feedback here; an owned item does nothing
			// in this listener.
			if (!Purchases.isPurchased(activity, PASSPARTOU_ITEM))
				Toast.makeText(activity, R.string.screen_passpartou_not_bought, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Switches to the photo camera; an open menu closes once the camera is ready (hideCameraMenu).
	 */
	static final class PhotoClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		PhotoClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Passes the photo interface and its default template id to switchCamera.
			activity.switchCamera(IFJPhotoCamera.class, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID);
		}
	}

	static final class VideoClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		VideoClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Passes the video interface and its default template id to switchCamera.
			activity.switchCamera(IFJVideoCamera.class, FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID);
		}
	}

	/**
	 * Example: tapping Photo while the fragment's camera type is already PHOTO_CAMERA only closes
	 * the menu; tapping Video then changes the template. Without a fragment nothing happens.
	 */
	private void switchCamera(Class<? extends IFJCameraBase> cameraClass, String templateID) {
		CameraFragment fragment = findCameraFragment();
		if (fragment == null)
			return;
		if (fragment.getCameraType() == (cameraClass == IFJPhotoCamera.class ?
				FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA : FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA))
			threeBirdsLayout.hideLeftBird(false);
		else
			fragment.changeTemplate(cameraClass, templateID, 50, null);
	}

	static final class GalleryClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		GalleryClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Opens the gallery without extras, unlike the movie maker entry.
			activity.startActivity(new Intent(activity, GalleryActivity.class));
		}
	}

	/**
	 * Shows what the billing service says the user owns.
	 */
	static final class PurchasesClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		PurchasesClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog text lists owned items one per line; for example, two items a and b show
			// as "a" over "b", and an empty list shows the nothing-bought string.
			List<String> owned = Purchases.getOwnedItems(activity);
			new AlertDialog.Builder(activity)
					.setTitle(R.string.screen_menu_purchases)
					.setMessage(owned.isEmpty() ? activity.getString(R.string.screen_nothing_bought) : TextUtils.join("\n", owned))
					.setPositiveButton(R.string.gallery_confirm_positive_btn, null)
					.show();
		}
	}

	/**
	 * The movie maker starts from the gallery grid in its pick mode, where the videos to render
	 * are chosen.
	 */
	static final class MovieMakerClickListener implements View.OnClickListener {
		private final CameraMainActivity activity;

		MovieMakerClickListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The extra makes the gallery start in its pick mode.
			activity.startActivity(new Intent(activity, GalleryActivity.class)
					.putExtra(GalleryActivity.EXTRA_MOVIE_MAKER, true));
		}
	}

	static final class RotationRunnable implements Runnable {
		private final CameraMainActivity activity;
		/**
		 * The rotation value captured when the task was posted, after the debounce.
		 */
		private final int rotation;

		RotationRunnable(CameraMainActivity activity, int rotation) {
			this.activity = activity;
			this.rotation = rotation;
		}

		@Override
		public void run() {
			activity.rotateMenuButtons(rotation);
		}
	}

	static final class DeleteFileTask implements Runnable {
		private final CameraMainActivity activity;
		private final File file;

		DeleteFileTask(CameraMainActivity activity, File file) {
			this.activity = activity;
			this.file = file;
		}

		@Override
		public void run() {
			// Runs off the UI thread; a failed delete only logs a warning and keeps lastFilePath
			// as it is.
			if (file.delete()) {
				// The path may already name a newer capture, which must not be cleared.
				if (file.getPath().equals(activity.lastFilePath))
					activity.lastFilePath = null;
			} else
				FJLog.warn(TAG, "Could not delete " + file);
		}
	}

	/**
	 * Shows in the open menu how many items the billing service says are owned.
	 */
	static final class UiRefreshRunnable implements Runnable {
		private final CameraMainActivity activity;

		UiRefreshRunnable(CameraMainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Reads the owned items again on each call, so the count shown matches the latest billing
		 * answer.
		 */
		@Override
		public void run() {
			((TextView) activity.findViewById(R.id.purchases_text)).setText(activity.getString(
					R.string.screen_menu_purchases_count, Purchases.getOwnedItems(activity).size()));
		}
	}

	static final class BackPressRunnable implements Runnable {
		private final CameraMainActivity activity;

		BackPressRunnable(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the UI thread, because it is posted from onBackPressed.
			activity.threeBirdsLayout.hideLeftBird(false);
		}
	}

	/**
	 * While the left menu is open the camera's corner buttons and the menu button step aside.
	 */
	static final class ThreeBirdsListener implements ThreeBirdsLayout.ThreeBirdsListener {
		private final CameraMainActivity activity;

		ThreeBirdsListener(CameraMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLeftShown() {
			CameraFragment fragment = activity.findCameraFragment();
			// The interface layout may not exist yet, so it is checked before use.
			if (fragment != null && fragment.getCameraInterfaceLayout() != null)
				fragment.getCameraInterfaceLayout().onLeftBirdShowing();
			((FloatingActionButton) activity.findViewById(R.id.main_menu_button)).hide();
		}

		@Override
		public void onLeftHidden() {
			CameraFragment fragment = activity.findCameraFragment();
			if (fragment != null && fragment.getCameraInterfaceLayout() != null)
				fragment.getCameraInterfaceLayout().onLeftBirdHiding();
			((FloatingActionButton) activity.findViewById(R.id.main_menu_button)).show();
		}

		/**
		 * Nothing happens when the right side hides.
		 */
		@Override
		public void onRightHidden() {
		}
	}
}
