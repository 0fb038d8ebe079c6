package com.fennolor.art.studio.h;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

/**
 * Hosts a CropView over the bitmap given through setBitmap and reports the chosen rectangle or a
 * cancel to the CropListener. setBitmap and setListener must be called before onStart runs, since onStart
 * builds the view from the bitmap and the click handlers call the listener.
 */
public class CropFragment extends Fragment {
	Bitmap bitmap;
	String path;
	/**
	 * Guards applyCrop and cancelCrop: it becomes true only in onStart, after cropView exists, so
	 * buttons cannot reach a null cropView or fire before setup.
	 */
	boolean ready = false;
	CropListener listener;
	CropView cropView;
	Context context;
	Activity activity;
	Button[] modeButtons;

	public CropFragment() {
		clickListener = new ButtonClickListener();
	}

	/** This interface defines what a receiver must implement in order to get
	 * crop events from the CropFragment.
	 */
	public interface CropListener {
		public void onCancel();
		/**
		 * Coordinates are the CropView positions exactly as it reports them.
		 */
		public void onCrop(int left, int top, int right, int bottom);
	}

	/** A method that cancels the cropping action.  */
	private void cancelCrop() {
		if (ready) {
			// Does nothing until onStart has run; listener must still be non-null by then.
			listener.onCancel();
		}
	}

	/** Passes the crop region taken from the CropView to the listener. */
	private void applyCrop() {
		if (ready) {
			listener.onCrop(
					cropView.getLeftPos(),
					cropView.getTopPos(),
					cropView.getRightPos(),
					cropView.getBottomPos());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/** Standard Fragment method that is called when this fragment is associated
	 * with an activity. Note that Fragment class has a lifecycle that is closely
	 * tied with that of the activity. 
	 * */
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		context = getActivity();
		activity = getActivity();
	}

	/** Inflates the fragment layout and scrolls the footer after short delays. */
	@Override 
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(true);
		
		View v = inflater.inflate(R.layout.fragment_crop, container, false);
		final HorizontalScrollView scrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollView);
		final LinearLayout footer = (LinearLayout) v.findViewById(R.id.ll_fragment_crop_footer);
		// The first delayed post scrolls right by the width of the first footer child, and the
		// second, one second later, scrolls back to the left edge. The 500 ms delay gives the
		// footer time to be measured, since getMeasuredWidth is 0 before layout.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(footer.getChildAt(0).getMeasuredWidth(), 0);
			}
		}, 500);
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
			}
		}, 1500);
		return v;
	}

	/** Creates the crop view and wires up the buttons of the fragment's view. */
	@Override
	public void onStart() {
		super.onStart();

		// path is always cleared here, so CropView is always built from the bitmap field rather
		// than a file path.
		path = null;
		ready = true;

		// create CropView
		cropView = new CropView(
				context,
				path,
				getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels,
				bitmap,1);

		// add the view into the container layout
		RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rl.addView(cropView, params);

		// collect the crop mode buttons
		modeButtons = new Button[11];
		modeButtons[0] = (Button) getView().findViewById(R.id.button1);
		modeButtons[1] = (Button) getView().findViewById(R.id.button2);
		modeButtons[2] = (Button) getView().findViewById(R.id.button3);
		modeButtons[3] = (Button) getView().findViewById(R.id.button4);
		modeButtons[4] = (Button) getView().findViewById(R.id.button5);
		modeButtons[5] = (Button) getView().findViewById(R.id.button6);
		modeButtons[6] = (Button) getView().findViewById(R.id.button7);
		modeButtons[7] = (Button) getView().findViewById(R.id.button8);
		modeButtons[8] = (Button) getView().findViewById(R.id.button9);
		modeButtons[9] = (Button) getView().findViewById(R.id.button10);
		modeButtons[10] = (Button) getView().findViewById(R.id.button11);

		for (Button btn : modeButtons){
			btn.setOnClickListener(clickListener);
		}
		
		Button button = (Button) getView().findViewById(R.id.button_ok);
		button.setOnClickListener(clickListener);
		
		getView().findViewById(R.id.button_apply_action).setOnClickListener(clickListener);
		
		getView().findViewById(R.id.button_cancel_action).setOnClickListener(clickListener);

		// start with the first crop mode selected
		selectMode(0);
		cropView.setMode(0);
	}

	/** This method just calls cancel() method using the listener. */
	public void cancel() {
		listener.onCancel();
	}

	/** We must set the bitmap that we wish to crop. 
	 * @param b bitmap to be cropped.  
	 * */
	public void setBitmap(Bitmap b) {
		bitmap = b;
	}

	/** Sets the receiver of crop events.
	 * @param cl receiver of crop events. */
	public void setListener(CropListener cl) {
		listener = cl;
	}

	/* ---- highlights the selected mode button ---- */
	void selectMode(int index) {
		for (int i = 0; i < modeButtons.length; i++) {
			modeButtons[i].setBackgroundResource(R.drawable.crop_border);
			modeButtons[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.black_50));
		}
		modeButtons[index].setBackgroundResource(R.drawable.crop_border_selected);
		modeButtons[index].setTextColor(ContextCompat.getColor(getActivity(), R.color.white_fa));
	}

	/* ---- buttons OnClick listener class ---- */
	View.OnClickListener clickListener;
	class ButtonClickListener implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			myClickHandler(v);
		}
	}

	/* ---- this dispatches button clicks ---- */
	public void myClickHandler(View v) {
		int id = v.getId();
		if (id == R.id.button1) {
			cropView.setMode(0);
			selectMode(0);
		} else if (id == R.id.button2) {
			cropView.setMode(1);
			selectMode(1);
		} else if (id == R.id.button3) {
			cropView.setMode(2);
			selectMode(2);
		} else if (id == R.id.button4) {
			cropView.setMode(3);
			selectMode(3);
		} else if (id == R.id.button5) {
			cropView.setMode(4);
			selectMode(4);
		} else if (id == R.id.button6) {
			cropView.setMode(5);
			selectMode(5);
		} else if (id == R.id.button7) {
			cropView.setMode(6);
			selectMode(6);
		} else if (id == R.id.button8) {
			cropView.setMode(7);
			selectMode(7);
		} else if (id == R.id.button9) {
			cropView.setMode(8);
			selectMode(8);
		} else if (id == R.id.button10) {
			cropView.setMode(9);
			selectMode(9);
		} else if (id == R.id.button11) {
			cropView.setMode(10);
			selectMode(10);
		} else if (id == R.id.button_ok || id == R.id.button_apply_action) {
			applyCrop();
		} else if (id == R.id.button_cancel_action) {
			cancelCrop();
		}
	}

}
