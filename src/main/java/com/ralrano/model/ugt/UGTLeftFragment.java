/*
 * Shows a drag grid of entries, each holding a right-side fragment, and ends the grid with an add
 * cell that opens the pop-up menu. The menu's choice starts the camera, a gallery chooser or the
 * video capture screen. A camera photo is resized into the checked entry's fragment, and a gallery
 * pick goes to a background task. The host activity is captured in onAttach and told which
 * fragment to show once the grid is built. mCameraFile links the camera launch to its later
 * result.
 */
package com.ralrano.model.ugt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.component.draggridview.DragGridView;
import ralrano.core.component.draggridview.DragGridView.DisableItems;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own grid for taps and long presses; onViewCreated must run before either can
 * fire, since it creates the adapter.
 */
public class UGTLeftFragment extends Fragment implements OnItemClickListener,
		OnItemLongClickListener {

	/**
	 * The menu result (0) chains into one of the other three requests, and onActivityResult tells
	 * them apart by these codes.
	 */
	private static final int POPMENU_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int GALLERY_REQUEST_CODE = 2;
	private static final int VIDEO_REQUEST_CODE = 3;

	/**
	 * Stays null when the host activity does not implement the bridge, so every use is guarded.
	 */
	private UGTActionBridgeInterface mBridgeIf;
	private UGTDragAdapter mDragAdapter;
	private LinearLayout mRootLayout;

	/**
	 * Set just before the camera starts and read when its result returns; a camera result without
	 * an earlier launch has no file to read.
	 */
	private File mCameraFile;

	/**
	 * Kept for the fragment's lifetime, so entries survive view re-creation; the isEmpty check in
	 * initViews keeps them from being seeded twice.
	 */
	private List<UGTDragEntity> mDragItems = new ArrayList<UGTDragEntity>();

	private DragGridView mDragGridView;

	@Override
	public void onAttach(Activity activity) {
		if (activity != null
				&& activity instanceof UGTActionBridgeInterface) {
			this.mBridgeIf = (UGTActionBridgeInterface) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once without a parent so the same view can be handed out by every onCreateView
		// call.
		mRootLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
						R.layout.ugt_left_fragment,null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A reused view may still sit in the previous container, and Android refuses to add a view
		// that already has a parent.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if (parent != null) {
			parent.removeView(mRootLayout);
		}
		return mRootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	private void initViews() {
		this.mDragGridView = (DragGridView) getView().findViewById(
				R.id.ugt_drag_gridview);
		// Keeps the trailing add cell from being dragged, so it stays at position count - 1, which
		// onItemClick relies on.
		this.mDragGridView.setDisableItems(DisableItems.Last);
		this.mDragGridView.setOnItemClickListener(this);
		this.mDragGridView.setOnItemLongClickListener(this);
		UGTDragEntity item = new UGTDragEntity();
		UGTRightFragment fragment = (UGTRightFragment) Fragment.instantiate(
				this.getActivity(), UGTRightFragment.class.getCanonicalName());
		item.setFragment(fragment);
		// Seeds one entry with a right fragment plus an empty entry that serves as the add cell.
		if (this.mDragItems.isEmpty()) {
			this.mDragItems.add(item);
			this.mDragItems.add(new UGTDragEntity());
		}
		this.mDragAdapter = new UGTDragAdapter(getActivity(), mDragItems,
				mDragGridView);
		this.mDragGridView.setAdapter(mDragAdapter);
		// The host shows whichever fragment the adapter reports as checked.
		if (this.mBridgeIf != null) {
			this.mBridgeIf.bridgeFragmentShow(this.mDragAdapter
					.getCheckedFragment());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While in delete mode a tap only leaves that mode; it neither selects nor opens the menu.
		if (this.mDragAdapter.isInDelelteMode()) {
			this.mDragAdapter.toggleDeleteMode();
			return;
		}
		// With two entries the add cell is position 1, so only that tap opens the menu.
		if (position == this.mDragAdapter.getCount() - 1) {
			Intent intent = new Intent(getActivity(), UGTPopMenuPager.class);
			startActivityForResult(intent, POPMENU_REQUEST_CODE);
			return;
		}
		this.mDragAdapter.setCheckedPosition(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press only enters delete mode; returning true consumes it, so no click follows.
		if (!this.mDragAdapter.isInDelelteMode()) {
			this.mDragAdapter.toggleDeleteMode();
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case POPMENU_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// -1 covers a missing extra; it and the menu's cancel value 3 match no branch, so
				// nothing starts.
				int index = data.getIntExtra("index", -1);
				if (index == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Photos go under the public Pictures directory in a UGT folder, created if
					// missing.
					File file = new File(Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES)
							, "UGT");
					if (!file.exists()) {
						file.mkdirs();
					}
					// The name comes from the app token, so captures under the same token share
					// one path.
					String fileName = EncryptUtil.getMD5String(AppConfig
							.getToken()) + ".jpg";
					mCameraFile = new File(file.getAbsolutePath() + "/"
							+ fileName);
					// With EXTRA_OUTPUT the camera writes the full image to mCameraFile instead of
					// returning it in the intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mCameraFile));
					startActivityForResult(intent, CAMERA_REQUEST_CODE);
				} else if (index == 1) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*;video/*");
					Intent wrapIntent = Intent.createChooser(intent,
							"Choose a picture or video");
					startActivityForResult(wrapIntent, GALLERY_REQUEST_CODE);
				} else if (index == 2) {
					Intent intent = new Intent(getActivity(),
							MPSVideoCapturePager.class);
					startActivityForResult(intent, VIDEO_REQUEST_CODE);
				}
			}
			break;
		case CAMERA_REQUEST_CODE:
			// A cancelled capture leaves mCameraFile unwritten, so only a successful one is read.
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			// The image is scaled to the checked fragment's view width and height before being
			// handed to it.
			UGTRightFragment fragment = this.mDragAdapter.getCheckedFragment();
			int[] size = fragment.getViewWidthAndHeight();
			Bitmap bitmap = ImageResizer.resize(mCameraFile, size[0], size[1]);
			fragment.setBitmap(bitmap);
			break;
		case GALLERY_REQUEST_CODE:
			// the chooser returns no data when it is cancelled
			if (data != null) {
				loadAsync(data.getData());
			}
			break;
		case VIDEO_REQUEST_CODE:
			// The capture screen returns no data when it is left without setting a result.
			if (data == null) {
				break;
			}
			// These keys must match those set by the video capture screen; the duration falls back
			// to 0 when absent.
			String videoPath = data.getStringExtra("video-path");
			String videoThumb = data.getStringExtra("video-thumb");
			long videoDuration = data.getLongExtra("video-duration", 0);
			Log.v("tbp", "videoPath:" + videoPath + " ,videoThumb:"
					+ videoThumb + ",videoDuration:" + videoDuration);
			break;
		default:
			break;
		}
	}

	private void loadAsync(Uri uri) {
		// A new task per pick, since an AsyncTask instance can be executed only once.
		DownloadAsync downloadAsync = new DownloadAsync();
		downloadAsync.execute(uri);
	}

	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements
			DialogInterface.OnCancelListener {

		private Uri mUri;
		ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling the dialog calls onCancel, which cancels this task.
			mProgress = new ProgressDialog(getActivity());
			mProgress.setIndeterminate(true);
			mProgress.setCancelable(true);
			mProgress.setMessage("Loading image...");
			mProgress.setOnCancelListener(this);
			mProgress.show();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			// The URI is kept so a failure message can name it.
			mUri = params[0];
			Log.v("tbp", "------------mUri:" + mUri);
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (mProgress.getWindow() != null) {
				mProgress.dismiss();
			}
			// A null bitmap is reported to the user with the URI that failed.
			if (result == null) {
				Toast.makeText(getActivity(), "Failed to load image " + mUri,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) may interrupt the background work, and onCancelled then runs instead of
			// onPostExecute.
			this.cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
}
