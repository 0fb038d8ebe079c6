package com.fennolor.art.studio.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.adapter.SelectorAdapter;
import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.effect.EffectResources;
import com.fennolor.art.studio.task.BackgroundTask;
import com.fennolor.art.studio.util.ActivityUtils;

public class FilterEditorFragment extends Fragment {

    private int   itemSize          = 1000;
    /**
     * Paint used for the overlay's alpha and blend mode.
     */
    private Paint       filterPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Button styleButton;
    private RelativeLayout styleLayout;
    private boolean    fitMode;
    /** The listener is not used by this fragment. */
    public void setAdjustListener(FilterEditor.AdjustListener l) {
    }
    /** Hook called when effect parameters change; does nothing here. */
    void notifyParamsChanged() {
    }
	boolean		  busy;

	public static Paint sepiaPaint, grayscalePaint;
	
 static boolean cleanupOnDetach = false;
	
	Bitmap  cachedBitmap;
	int            viewWidth, viewHeight;
 Activity       activity;
	 Context        context;
	/**
	 * Receives the processed bitmap after each run of the effect task.
	 */
	ResultListener resultListener;
	private Bitmap         sourceBitmap;
	Bitmap         workingBitmap;
	SelectorAdapter textureAdapter;
 SelectorAdapter        overlayAdapter;
	Button[]       tabButtons;
	TextView       currentLabel;
	int            currentTab     = 0;
	private boolean        forceApply;
	private boolean		   useOverlayResource;
	private int            overlayResId;
	private boolean firstLight   = true;

	private ViewSwitcher mainSwitcher;

	private   boolean       showNavigation;
	ViewFlipper controlFlipper;
	private Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
	public EffectParams effectParams;
private boolean    firstStart     = true;
	public ProgressDialog progressDialog;
	FilterEditor.FilterChangeListener filterListener;
	EffectParams tempParams    = new EffectParams();

	ApplyEffectTask task;

	EffectResources.CompletionListener completionListener;
	EffectResources.PreloadListener preloadListener;
	EffectResources.InitListener initListener;

	/** Return display title for a given tab index */
	public String tabTitle(int idx) {
		// A negative index gives the fixed title "Effect". Tabs 2 and 3 reuse the titles of
		// buttons 0 and 1. Any index above 1 other than 2 or 3 is out of range for tabButtons.
		if (idx < 0) return "Effect";
		int ix = idx;
		if (idx == 3) {
			ix = 1;
		}
		else if (idx == 2) {
			ix = 0;
		}
		return tabButtons[ix].getText().toString();
	}

	public static void initPaints() {
		sepiaPaint = new Paint();
		 //color matrix defines how rgb and alpha components of src colors are combined to new colors.
         ColorMatrix matrix = new ColorMatrix();
		 //sepia tone
         matrix.set(new float[] { .393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0,
				        .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 });
		 //color matrix filter uses the cm to transform the color components accordingly
         ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		 //put filter into paint, so drawBitmap does filtering during draw
         sepiaPaint.setColorFilter(filter); 
		grayscalePaint = new Paint();
		matrix = new ColorMatrix();
		matrix.setSaturation(0);
		filter = new ColorMatrixColorFilter(matrix);
		grayscalePaint.setColorFilter(filter);
	}
	
	/**
	 * Loads an overlay resource as ARGB_8888, rotated to match the orientation of the source.
	 * Returns null for the empty frame.
	 */
	Bitmap loadOverlayBitmap(int resId) {
		Bitmap bm;
		if (resId == cas.car.photo.frames.R.drawable.no_pattern_frame) bm = null;
		else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Above 1.024e7 reported available memory the resource is decoded at full size.
			// Otherwise it is decoded at half width and height, which is a quarter of the pixels.
			if(EffectResources.availableMemory()>1.024e7) {
				options.inSampleSize = 1;
			}
			else {
				options.inSampleSize = 2;
			}
			bm = BitmapFactory.decodeResource(activity.getResources(), resId, options);
			Bitmap.Config bmConfig = bm.getConfig();
			if(bmConfig!=Bitmap.Config.ARGB_8888) {
				Bitmap oldBitmap = bm;				
				bm = bm.copy(Bitmap.Config.ARGB_8888,false);
				// copy() may return the same bitmap, and recycling it in that case would destroy
				// the result. The old bitmap is recycled only when a new one was made.
				if(bm!=oldBitmap) oldBitmap.recycle();
			}
			
			int width = bm.getWidth(), height = bm.getHeight();
			// A portrait view with a landscape bitmap, or the reverse, gets a 90 degree turn.
			// Square views or bitmaps, where the two dimensions are equal, are never rotated.
			if ((viewHeight>viewWidth && height<width) || (viewHeight<viewWidth && height>width)) {
				Matrix matrix = new Matrix();
				//sets the rotation of the matrix to the specified value, dst[x] = x * cos(degrees) - y * sin(degrees)
				matrix.postRotate(90);
				Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				// createBitmap may return the same instance when nothing changes, so the input is
				// recycled only when a new bitmap was produced.
				if(newBitmap!=bm) {
					bm.recycle();
				}
				bm = newBitmap;
			}
		}
		return bm;
	}

	Bitmap loadTextureBitmap(int texIndex) {
		Bitmap bm = null;
		// Returns null without decoding when isAdded() is false.
		if (!isAdded()) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (EffectResources.availableMemory() > 1.024e7) {
			options.inSampleSize = 1;
		}
		else {
			options.inSampleSize = 2;
		}
		// Index 0 and indexes past the end of textureIds return null, so no texture is drawn for
		// them.
		if (texIndex > 0 && texIndex < EffectResources.textureIds.length) {
			bm            = BitmapFactory.decodeResource(activity.getResources(), EffectResources.textureIds[texIndex], options);
			Bitmap.Config bmConfig = bm.getConfig();
			if(bmConfig!=Bitmap.Config.ARGB_8888) {
				Bitmap oldBitmap = bm;				
				bm = bm.copy(Bitmap.Config.ARGB_8888,false);
				if(bm!=oldBitmap) oldBitmap.recycle();
			}
			int width = bm.getWidth(), height = bm.getHeight();
			if ((viewHeight>viewWidth && height<width) || (viewHeight<viewWidth && height>width)) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				if(newBitmap!=bm)
					bm.recycle();
				bm = newBitmap;				
			}
		}
		return bm;
	}

	
	/**
	 * Restores the effect parameters, sets up the libraries, animations and labels of the view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state takes precedence over the arguments. Fresh parameters are the fallback, so
		// effectParams is never null after this.
		if (savedInstanceState != null) {
			effectParams = savedInstanceState.getParcelable(getString(cas.car.photo.frames.R.string.effect_parameter_bundle_name));
		}
		else if (getArguments() != null) {
			effectParams = getArguments().getParcelable(getString(cas.car.photo.frames.R.string.effect_parameter_bundle_name));
		}
		if (effectParams == null) effectParams = new EffectParams();
		context = getActivity();
		activity = getActivity();
		initPaints();
		// The recyclers read effectParams to set their initial selections, so this must run after
		// the parameters have been restored.
		setupRecyclers();
		mainSwitcher = (ViewSwitcher) getView().findViewById(cas.car.photo.frames.R.id.viewswitcher);
		controlFlipper  = (ViewFlipper) getView().findViewById(cas.car.photo.frames.R.id.control_container);
		slideInLeft = AnimationUtils.loadAnimation(activity, cas.car.photo.frames.R.anim.slide_in_left);
		slideOutLeft = AnimationUtils.loadAnimation(activity, cas.car.photo.frames.R.anim.slide_out_left);
		slideInRight = AnimationUtils.loadAnimation(activity, cas.car.photo.frames.R.anim.slide_in_right);
		slideOutRight = AnimationUtils.loadAnimation(activity, cas.car.photo.frames.R.anim.slide_out_right); 
		currentLabel = (TextView) getView().findViewById(cas.car.photo.frames.R.id.lib_current_adjustmen_label);

		showPage(currentTab);

		mainSwitcher.setDisplayedChild(1);

		updateTabLabel(currentTab);

		if(preloadListener!=null) preloadListener.onPreload();

		if(initListener!=null) initListener.onInit();

		// From this point on, showPage notifies the filter listener.
		firstStart = false;
	}
	
	/**
	 * MUST be invoked after caller gets source Bitmap, before use of FilterEditorFragment.   This will reset any previous source.
	 * @param bitmap
	 */
	public void setSourceBitmap(Bitmap bitmap) {
		// This also sets viewWidth and viewHeight, which drive overlay rotation. It must be called
		// before any processing, because the task copies from sourceBitmap.
		sourceBitmap = bitmap;
		viewWidth = sourceBitmap.getWidth();
		viewHeight = sourceBitmap.getHeight();

		// the working copy is created again by the next effect task
		workingBitmap = null;
	}

	/**
	 * Replaces the source bitmap and releases the cached bitmap.
	 * @param bitmap the new source
	 */
	public void replaceSourceBitmap(Bitmap bitmap) {
		setSourceBitmap(bitmap);
		// The cached bitmap belongs to this fragment, so it is released here once the source is
		// replaced.
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) cachedBitmap.recycle();
		cachedBitmap = null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		this.activity = getActivity();
	}

	/**
	 * Set a listener for result bitmaps (called each time after processing).
	 */
	public void setResultListener(ResultListener l) {
		this.resultListener = l;
	}

	/**
	 * If true, the effect pipeline runs regardless of the fragment's state.
	 */
	public void setForceApply(boolean enable) {
		this.forceApply = enable;
	}

	/**
	 * Set a filter change listener (called when user changes filter category).
	 */
	public void setFilterListener(FilterEditor.FilterChangeListener l) {
		this.filterListener = l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared effect resources are released only when cleanupOnDetach is set.
		if (cleanupOnDetach) EffectResources.release(getActivity());
		progressDialog = null;
	}

	/**
	 * Closes the open library, if any; returns true when one was closed.
	 */
	public boolean handleBack() {
		return closeLibrary();
	}

	/**
	 * Controls whether bottom navigation is visible (hidden by default).
	 */
	public void setNavigationVisible(boolean show) {
		this.showNavigation = show;
	}

	/**
	 * Enable drawing a full-size overlay from resources instead of effect parameters.
	 * When enabled, overlayResId must also be set.
	 */
	public void setResourceOverlay(boolean enable, int overlayResId) {
		this.useOverlayResource = enable;
		this.overlayResId = overlayResId;
	}

	/**
	 * Apply a set of effect parameters (such as from a saved preset or project) and
	 * refresh the adapters and processing pipeline.
	 */
	public void applyParams(EffectParams p) {
		// The values are copied into the existing object, so references to effectParams held
		// elsewhere stay valid.
		effectParams.copyFrom(p);
		refreshAll();
	}

	/**
	 * Refresh UI adapters to reflect current parameter selections.
	 */
	void refreshAdapters() {
		if (textureAdapter != null) textureAdapter.setSelected(effectParams.textureIndex);
		if (overlayAdapter != null) overlayAdapter.setSelected(effectParams.overlayIndex);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getResources().getDimension(cas.car.photo.frames.R.dimen.thumb_save_size);
		View v = inflater.inflate(cas.car.photo.frames.R.layout.horizontal_fragment_filter, container, false);

		//设置 navigation_layout 的可见性
		LinearLayout ll_fragment_effect_navigation = (LinearLayout) v.findViewById(cas.car.photo.frames.R.id.ll_fragment_effect_navigation);
		if(showNavigation) {
			ll_fragment_effect_navigation.setVisibility(View.VISIBLE);
		} else {
			ll_fragment_effect_navigation.setVisibility(View.GONE);
		}

		//处理 Change Style 按钮
		styleButton = v.findViewById(cas.car.photo.frames.R.id.btn_filter_change_style);
		styleLayout = v.findViewById(cas.car.photo.frames.R.id.rlt_filter_change_style);
		SeekBar seekBar = v.findViewById(cas.car.photo.frames.R.id.skb_filter_transparent);
		ActivityUtils.styleSeekBar(activity, seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The alpha is applied only when the drag ends, so that reprocessing does not run
				// on every step of the drag.
				int progress = seekBar.getProgress();
				setFilterAlpha(progress);
			}
		});
		if(fitMode) {
			// The button label shows the current mode and is toggled in onButtonClick.
			styleButton.setText("Fit");
		} else {
			styleButton.setText("Scale");
		}

		return v;
	}
	
	/**
	 * Shows the control page for the given index.
	 * @param tabIndex: 0, 2 light; 1, 3 texture
	 */
	void showPage(int tabIndex) {
		// The listener is not told about the initial page that is shown during setup.
		if(!firstStart) {
			if(filterListener!=null) filterListener.onFilterChanged(tabIndex);
		}
		
		mainSwitcher.setDisplayedChild(0);//每次切换效果时调用

		int currentIndex = controlFlipper.getDisplayedChild();
		
		// The slide direction depends on whether the target page lies to the right or the left of
		// the page currently shown. Returning early when that page is already displayed skips the
		// animation.
		if (tabIndex==0) {
			updateTabLabel(0);
			if (currentIndex==0) return;
			controlFlipper.setInAnimation(slideInLeft);
			controlFlipper.setOutAnimation(slideOutRight);
			controlFlipper.setDisplayedChild(0);
		}
		
		if (tabIndex==1) {
			updateTabLabel(1);
			if (currentIndex==1) return;
			if (currentIndex==0) {
				controlFlipper.setInAnimation(slideInRight);
				controlFlipper.setOutAnimation(slideOutLeft);
			}
			else {
				controlFlipper.setInAnimation(slideInLeft);
				controlFlipper.setOutAnimation(slideOutRight);
			}
			controlFlipper.setDisplayedChild(1);
		}
		
		if (tabIndex==2) {
			updateTabLabel(0);
			if (currentIndex==2) return;

			if (currentIndex==3 || currentIndex==4) {
				controlFlipper.setInAnimation(slideInLeft);
				controlFlipper.setOutAnimation(slideOutRight);
			}
			else {
				controlFlipper.setInAnimation(slideInRight);
				controlFlipper.setOutAnimation(slideOutLeft);
			}
			controlFlipper.setDisplayedChild(2);
		}
		
		if (tabIndex==3) {
			updateTabLabel(1);
			if (currentIndex==3) return;
			if (currentIndex==4) {
				controlFlipper.setInAnimation(slideInLeft);
				controlFlipper.setOutAnimation(slideOutRight);
			}
			else {
				controlFlipper.setInAnimation(slideInRight);
				controlFlipper.setOutAnimation(slideOutLeft);
			}
			controlFlipper.setDisplayedChild(3);
		}
		
		// Indexes 4 to 12 all share control page 4, which has no tab button, so the label stays.
		if (tabIndex==4 || tabIndex==6 || tabIndex==7 || tabIndex==5 || tabIndex==8 || tabIndex==9 || tabIndex==10 || tabIndex==11 || tabIndex==12) {
			updateTabLabel(-1);
			if (currentIndex==4) return;
			controlFlipper.setInAnimation(slideInRight);
			controlFlipper.setOutAnimation(slideOutLeft);
			controlFlipper.setDisplayedChild(4);//效果主体
		}
	}

	/**
	 * Updates the label with the name of the current tab
	 * @param tabIndex
	 */
	private void updateTabLabel(int tabIndex) {
		
		// The buttons are looked up lazily on first use because updateTabLabel can run before any
		// other lookup of them.
		if (tabButtons==null) {
			tabButtons = new Button[2];
			tabButtons[0] = (Button) getView().findViewById(cas.car.photo.frames.R.id.button_light);
			tabButtons[1] = (Button) getView().findViewById(cas.car.photo.frames.R.id.button_texture);
		}

		// tabButtons has only two entries, so indexes above 1 cannot be used here. A negative
		// index leaves the label unchanged.
		if (tabIndex>=0)currentLabel.setText(tabButtons[tabIndex].getText());
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}

	/**
	 * Callback interface for receiving the resulting bitmap after effect processing.
	 */
	public interface ResultListener {
		void onBitmapReady(Bitmap result);
	}

	//reset参数
	void resetParams() {
		effectParams.reset();
		refreshAll();
	}

	/**
	 * Resets the effect parameters and refreshes the adapters without processing.
	 */
	void resetAll() {
		// Unlike resetParams, this does not start processing.
		effectParams.reset();
		refreshAdapters();
		notifyParamsChanged();
	}

	void refreshAll() {
		// Listeners are notified and the adapters updated before a new run is started.
		notifyParamsChanged();
		refreshAdapters();
		startProcessing();
	}

	/** Apply a blend of all transform stages (lighting + texture) to the pristine source. */
	class ApplyEffectTask extends BackgroundTask<Void,Void,Void> {
		
		ApplyEffectTask() {
			new Matrix();
			new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		
		@Override
		protected void onPreExecute() {
			busy = true;
			try {
				// The dialog is created once and then reused. Failures to show it are ignored so
				// that processing still proceeds.
				if(progressDialog==null) {
					progressDialog = new ProgressDialog(context);
				}

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The effect is skipped when isAdded() is false unless forceApply is set. The same check is
			// repeated before drawing and before delivering the result.
			if (!isAdded()  && !forceApply) {
				busy = false;
				return null;
			}
			// sourceBitmap stays unchanged; effects are drawn on workingBitmap
			if (workingBitmap == null) {
				// The first run copies the source into a mutable ARGB_8888 bitmap; later runs
				// repaint the existing working bitmap from the source, so each run starts from the
				// unmodified image and effects never stack.
				workingBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			} else {
				Canvas canvas = new Canvas(workingBitmap);
				canvas.drawBitmap(sourceBitmap, 0, 0, new Paint());
			}

			Canvas canvas2 = new Canvas(workingBitmap);
			canvas2.drawBitmap(sourceBitmap, 0, 0, new Paint());

			if(isAdded() || forceApply) {
				applyEffect(workingBitmap);
			} else {
				cancel(true);
				busy = false;
			}
			
			return null;			
		}

		@Override
		protected void onPostExecute(Void param) {
			busy = false;
			try {
				// progressDialog may be null or detached here, and dismiss failures are swallowed.
				progressDialog.dismiss();				
			} catch (Exception e) {
			}
			if (isAdded() || forceApply) {
				resultListener.onBitmapReady(workingBitmap);
			}
		}

		/**
		 * Draws the overlay and the texture onto the given bitmap.
		 * @param bitmap workingBitmap
		 */
		void applyEffect(Bitmap bitmap) {
			Bitmap overlay = null;
			if (useOverlayResource) {
				overlay = loadOverlayBitmap(overlayResId);
			} else {
				overlay = loadTextureBitmap(effectParams.overlayIndex);
			}
			if (overlay!=null && !overlay.isRecycled()) {
				// On API level 10 and below, the overlay is drawn only when the mode for the
				// adapter's selection is not 0.
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
					drawBlendedBitmap(overlay, bitmap, blendModeFor(effectParams.overlayIndex), fitMode);
				} else {
					if(blendModeFor(overlayAdapter.getSelected())!=0) {
						drawBlendedBitmap(overlay, bitmap, blendModeFor(effectParams.overlayIndex), fitMode);
					}
				}
				overlay.recycle();
			}
			drawOverlay(bitmap, effectParams.textureIndex, false);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bitmap, 0, 0, new Paint());

		}
	}

	/**
	 * Stores the selected position of the texture library.
	 */
	class TextureChangeListener implements SelectorAdapter.OnItemChangedListener {
		@Override
		public void onItemChanged(int position) {
			effectParams.textureIndex = position;
		}
	}

	/**
	 * Click interception for texture library. Items beyond the free limit
	 * fire the completion listener unless auto apply is on.
	 */
	class TextureClickListener implements SelectorAdapter.OnItemClickListener {
		@Override
		public void onItemClick(int position) {
			// Positions above freeLimit fire the completion listener instead of applying. With
			// autoApply on, every position applies.
			if (!EffectResources.autoApply &&  position>textureAdapter.freeLimit) {
				fireCompletion();
			}
			else {
				saveSelections();
			}
		}
	}

	/**
	 * Stores the selected position of the overlay library.
	 */
	class OverlayChangeListener implements SelectorAdapter.OnItemChangedListener {

		@Override
		public void onItemChanged(int position) {
			effectParams.overlayIndex = position;
		}
	}

	/**
	 * Click interception for overlay library. Items beyond the free limit
	 * fire the completion listener unless auto apply is on.
	 */
	class OverlayClickListener implements SelectorAdapter.OnItemClickListener {

		@Override
		public void onItemClick(int position) {
			
			// This follows the same free-limit rule as the texture library, measured against the
			// overlay adapter's own limit.
			if (!EffectResources.autoApply &&  position>overlayAdapter.freeLimit) {
				fireCompletion();
			}
			else {
				saveSelections();
			}
		}	
	}

	/**
	 * setup permanent selections for overlay and texture and kick off
	 * the processing task.
	 */
	void saveSelections() {
		// Both selections are read back from the adapters before processing so that the parameters
		// match what is shown.
		effectParams.textureIndex = textureAdapter.getSelected();
		effectParams.overlayIndex = overlayAdapter.getSelected();	
		startProcessing();
	}
	
	/**
	 * Index 2 maps to mode 2, which draws without a transfer mode. Every other index maps to mode
	 * 1, which uses SCREEN. Mode 0, OVERLAY, is never returned here.
	 */
	static int blendModeFor(int index) {
		if(index==2) {
			return 2;
		}
		else {
			return 1;
		}
	}
	/**
	 * Draws the texture with the given index over the bitmap, using the texture's blend mode.
	 * @param b the bitmap drawn on
	 * @param overlay texture index; 0 draws nothing
	 * @param bigger whether to use the thumbnail resource
	 */
	@SuppressLint("NewApi")
	public void drawOverlay(Bitmap b, int overlay, boolean bigger) {
		// Index 0 means no texture, so nothing is decoded or drawn.
		if (overlay==0) return;
		if(!isAdded() && !forceApply) return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Matrix bitmapMatrix = new Matrix();
		PorterDuff.Mode blendMode = PorterDuff.Mode.SCREEN;
		if(EffectResources.blendModes[overlay]==EffectResources.blendMultiply) {
			blendMode = PorterDuff.Mode.MULTIPLY;
		} 
		else if(EffectResources.blendModes[overlay]==EffectResources.blendOverlay && Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
			blendMode = PorterDuff.Mode.OVERLAY;
		} 
		else if(EffectResources.blendModes[overlay]==EffectResources.blendOverlay && Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
			blendMode = PorterDuff.Mode.MULTIPLY;
		}
		paint.setXfermode(new PorterDuffXfermode(blendMode));
		Bitmap bitmap;
		if(bigger) {
			bitmap = BitmapFactory.decodeResource(activity.getResources(), EffectResources.textureThumbs[overlay]);
		}else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(EffectResources.availableMemory()>1.024e7) {
				options.inSampleSize = 1;
			}else {
				options.inSampleSize = 2;
			}
			
			bitmap = BitmapFactory.decodeResource(activity.getResources(), EffectResources.overlayIds[overlay], options);
		}
		// The x and y scales are taken separately, so the texture is stretched to exactly the
		// bitmap's size. For example, a 500x250 texture on a 1000x1000 bitmap is scaled by 2 and
		// 4.
		float props = 1f * b.getWidth() / bitmap.getWidth();
		float propDraw = 1f * b.getHeight() / bitmap.getHeight();
		bitmapMatrix.reset();
		//指定bitmap, bitmapMatrix, paint, 并指定画布
		Canvas canvas = new Canvas(b);
		bitmapMatrix.postScale(props, propDraw);
		canvas.drawBitmap(bitmap, bitmapMatrix, paint);
		if(bitmap!=null&&b!=bitmap)
			bitmap.recycle();

	}
	
	/**
	 * Draws the blend bitmap over the pane with filterPaint.
	 * @param blend the bitmap drawn
	 * @param pane the bitmap drawn on
	 * @param blendMode 0 overlay, 2 no transfer mode, otherwise screen
	 * @param fit true stretches to the pane, false scales uniformly to cover it
	 */
	@SuppressLint("NewApi")
	public void drawBlendedBitmap(Bitmap blend, Bitmap pane, int blendMode, boolean fit) {

		// filterPaint is shared across runs, so its alpha from setFilterAlpha carries over. Only
		// its filtering and transfer mode are reset here.
		filterPaint.setFilterBitmap(true);
		PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;//默认
		//choose the blending mode, that is, the method by which the blend bitmap combines with the main image
		if (blendMode==0) {
			mode = PorterDuff.Mode.OVERLAY;
		}
		// Mode 2 clears the transfer mode, so the blend is drawn with normal alpha compositing.
		filterPaint.setXfermode(blendMode == 2 ? null : new PorterDuffXfermode(mode));
		Matrix bitmapMatrix = new Matrix();
		float scaleX =  1f * pane.getWidth() / blend.getWidth();
		float scaleY = 1f * pane.getHeight() / blend.getHeight();
		bitmapMatrix.reset();
		Canvas canvas = new Canvas(pane);
		// In fit mode the axes are scaled independently, so the blend fills the pane exactly but
		// may be distorted.
		if(fit) bitmapMatrix.postScale(scaleX, scaleY);
		else {
			// When not fitting, the larger of the two scales is used for both axes, so the blend
			// covers the pane and keeps its aspect ratio. For example, a 500x1000 blend on a
			// 1000x1000 pane gives scales 2 and 1, so 2 is used and the blend is drawn at
			// 1000x2000, with the lower half clipped.
			float maxScale = scaleX>scaleY?scaleX:scaleY;
			bitmapMatrix.postScale(maxScale, maxScale);
		}
		canvas.drawBitmap(blend, bitmapMatrix, filterPaint);
				
	}

	/**
	 * Sets the alpha used when blending the overlay and reprocesses.
	 */
	public void setFilterAlpha(int alpha) {
		// Paint alpha is clamped to the range 0 to 255. Every change triggers a full reprocess.
		filterPaint.setAlpha(alpha);
		refreshAll();
	}

	public boolean closeLibrary() {
		// Returns false when the library page, child 0 of the switcher, is not showing, so the
		// caller can handle back itself.
		if (mainSwitcher.getDisplayedChild()!=0) return false;
		
		applyIfChanged();
		mainSwitcher.setDisplayedChild(1);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(progressDialog!=null) progressDialog.dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This uses the same key that is read back when the fragment is restored.
		outState.putParcelable(getString(cas.car.photo.frames.R.string.effect_parameter_bundle_name), effectParams);
		super.onSaveInstanceState(outState);
	}
	

	public void cancelLibrary() {
		applyIfChanged();
		mainSwitcher.setDisplayedChild(1);
	}
	
	public void confirmLibrary() {
		// Confirming stores the current parameters, so a later cancel restores to this point.
		tempParams.copyFrom(effectParams);
		mainSwitcher.setDisplayedChild(1);
	}

	/**
	 * Handles the clicks of the fragment's buttons by view id.
	 */
	public void onButtonClick(int id) {
		// Every button except cancel first saves a snapshot of the parameters, and cancel later
		// restores that snapshot.
		if (id != cas.car.photo.frames.R.id.button_lib_cancel) {
			tempParams.copyFrom(effectParams);
		}
		if (id == cas.car.photo.frames.R.id.button_light) {
			styleLayout.setVisibility(View.VISIBLE);
			showPage(2);
			// the first visit of the light page selects the first overlay
			if (firstLight) {
				effectParams.overlayIndex = 1;
				refreshAll();
			}
			firstLight = false;
		} else if (id == cas.car.photo.frames.R.id.button_texture) {
			styleLayout.setVisibility(View.GONE);
			showPage(3);
		} else if (id == cas.car.photo.frames.R.id.button_filter_reset) {
			resetParams();
		} else if (id == cas.car.photo.frames.R.id.button_lib_cancel) {
			applyIfChanged();
			mainSwitcher.setDisplayedChild(1);
		} else if (id == cas.car.photo.frames.R.id.button_lib_ok) {
			mainSwitcher.setDisplayedChild(1);
		} else if (id == cas.car.photo.frames.R.id.btn_filter_change_style) {
			if (fitMode) {
				fitMode = false;
				styleButton.setText("Scale");
			} else {
				fitMode = true;
				styleButton.setText("Fit");
			}
			refreshAll();
		}
	}

	/**
	 * Sets the hosting activity and starts with fresh effect parameters.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		context = activity;
		// This discards any earlier parameters. Call it before restoring or applying parameters.
		effectParams = new EffectParams();
	}
	
	/**
	 * If the parameters differ from those saved when the library was opened,
	 * restores the saved ones, updates the adapters and reprocesses.
	 */
	private void applyIfChanged() {
		// The saved parameters are restored and the image is processed again only when something
		// actually changed, which avoids a needless run.
		if (effectParams.differsFrom(tempParams)) {
			effectParams.copyFrom(tempParams);
			textureAdapter.setSelected(effectParams.textureIndex);
			overlayAdapter.setSelected(effectParams.overlayIndex);
			startProcessing();
		}
	}

	public void startProcessing() {
		// While a task is running, new requests are ignored.
		BackgroundTask.Status status = (task == null) ? null : task.getStatus();
		// Only a RUNNING task blocks a new one. A finished or pending task is replaced, so
		// requests made while processing is under way are dropped rather than queued.
		if (task != null && status == BackgroundTask.Status.RUNNING) {
			return;
		}
		task = new ApplyEffectTask();
		try {
			task.execute();
		} catch (Exception e) {
			// ignored
		}
	}
	
	private void setupRecyclers() {
		textureAdapter = new SelectorAdapter(EffectResources.textureThumbs, new TextureClickListener(), 
											cas.car.photo.frames.R.color.white_fa, cas.car.photo.frames.R.color.red_main, itemSize, EffectResources.placeholderFor(activity));
		textureAdapter.setOnItemChangedListener(new TextureChangeListener());
		overlayAdapter = new SelectorAdapter(EffectResources.overlayThumbs, new OverlayClickListener(), 
				cas.car.photo.frames.R.color.white_fa, cas.car.photo.frames.R.color.red_main, itemSize, EffectResources.placeholderFor(activity));
		overlayAdapter.setOnItemChangedListener(new OverlayChangeListener());
		RecyclerView rvTexture = (RecyclerView) getView().findViewById(cas.car.photo.frames.R.id.texture_RecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rvTexture.setLayoutManager(layoutManager);
		rvTexture.setAdapter(textureAdapter);
		rvTexture.setItemAnimator(new DefaultItemAnimator());
		RecyclerView rvOverlay = (RecyclerView) getView().findViewById(cas.car.photo.frames.R.id.overlay_RecyclerView);
		layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rvOverlay.setLayoutManager(layoutManager);
		rvOverlay.setAdapter(overlayAdapter);
		rvOverlay.setItemAnimator(new DefaultItemAnimator());
        // Initial highlights come from the current parameters.
        textureAdapter.setSelected(effectParams.textureIndex);
        overlayAdapter.setSelected(effectParams.overlayIndex);
	}

	/**
	 * Notifies the completion listener, if any.
	 */
	void fireCompletion() {
		if (completionListener!=null) completionListener.onComplete();
	}

	public void setAutoApply(boolean autoApply) {
		// This is a static field, so the setting affects every instance.
		EffectResources.autoApply = autoApply;
	}

}
