package com.brilezo.gallegoFalcon.JDC.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilezo.gallegoFalcon.JDC.R;

import java.util.HashMap;

/**
 * Para poder tener varias imagenes y alternar entre ellas con simples clicks
 */

public class Switch extends FrameLayout {


	private final static String LOG_ID = "PDL_SWITCH";

	private static final int COLORDRAWABLE_DIMENSION = 2;
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;


	/**
	 * Static caches shared by every Switch and keyed by resource id. A drawable sits in
	 * allDrawables until loadImage turns it into a bitmap, then it moves to allImages.
	 */
	private static final HashMap<Integer,Drawable> allDrawables = new HashMap<>();
	private static final HashMap<Integer,Bitmap> allImages = new HashMap<>();

	private final int[] ids;
	private int actual = 0;
	private int numberOfImages = 0;
	private ImageView iv;

	private boolean horizontal = false;


	public Switch(Context context, AttributeSet attrs, int defStyle,
			Paint bitmapPaint) {
		this(context, attrs);
	}
	public Switch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Paint bitmapPaint) {
		this(context, attrs);
	}


	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);

		//our custom view attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.Switch,0,0);

		// Holds at most two resource ids. The second attribute is read only if the first one
		// loaded, so numberOfImages ends up 0, 1 or 2.
		ids = new int[2];
		if (loadDrawable(a,0,R.styleable.Switch_imageOff)){
			numberOfImages++;
			if (loadDrawable(a,1,R.styleable.Switch_imageOn)){
				numberOfImages++;
			}
		}

		//Build images
		horizontal = a.getBoolean(R.styleable.Switch_horizontal,true);
		a.recycle();


		// Bitmaps are scaled to getWidth()/getHeight(), which stay 0 until the first layout, so
		// they are built here. The listener removes itself so this runs only once. Before Jelly
		// Bean the removal method had the older name.
		getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            		getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                	getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            	for (int i = 0; i < numberOfImages; i++){
            		loadImage(i);
            	}
                updateImage();
            }
		});



		init();
	}


	/**
	 * Registers the drawable of the given attribute, caching it by resource id
	 * 
	 * @param a The attrbitues to load the bitmap from
	 * @param index The index of the additional bitmaps
	 * @param which Attribute id to get the drawable to load
	 * @return true if the attribute holds a drawable resource
	 */
	private synchronized boolean loadDrawable(TypedArray a, int index, int which) {
		boolean result = false;
		if (a.hasValue(which)){
			try{
				int id = a.getResourceId(which, 0);
				if (id == 0) return result;
				ids[index] = id;
				// If another Switch already cached this id, that entry is reused and the
				// attribute's drawable is not read again.
				if (allDrawables.containsKey(id) ||
					allImages.containsKey(id)){
					result = true;
				} else {

					Drawable d = a.getDrawable(which);
					if (d != null){
						allDrawables.put(id, d);
					}
					result = true;
				}
			} catch (Throwable t){
				Log.e(LOG_ID,"DRAWABLE "+index+" "+which,t);
			}
		}
		return result;
	}
    /**
     * The cache is keyed only by id, so the first Switch to lay out sets the bitmap size for every
     * later Switch that uses the same id.
     */
    private synchronized void loadImage(int index){
    	try {
			Drawable d = allDrawables.get(ids[index]);
			if (d != null){
				Bitmap image = getBitmapFromDrawable (d);
				if (image!=null){
					allImages.put (ids[index], image);
					allDrawables.remove(ids[index]);
				}
			}
		} catch (Throwable t) {
			Log.e (LOG_ID, "IMAGE "+index, t);
		}
    }

	private void init() {
		actual = 0;
		iv = new ImageView (getContext());
		addView (iv);

		setOnClickListener (new OnClickListener() {

			@Override
			public void onClick(View v) {
				actual ++;
				// Wraps back to the first image, so with two images clicks go 0, 1, 0, 1.
				if (actual >= numberOfImages) actual = 0;
				updateImage();
			}
		});

		updateImage();
	}

	private void updateImage() {
		// Until layout has built the bitmaps, the map has no entry for the id, so the ImageView
		// shows nothing.
		Bitmap img = allImages.get(ids[actual]);
		iv.setImageBitmap(img);
	}





	/**
	 * Obtain a bitmap from the drawable, or null if it could not be created
	 * <p>The result is scaled to this view's width/height
	 */
	private Bitmap getBitmapFromDrawable(Drawable drawable) {

		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				try {
					if (drawable instanceof ColorDrawable) {
						// A ColorDrawable has no intrinsic size, so it is drawn into a 2x2 bitmap
						// and then scaled up below.
						bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
					} else {
						// A shape or gradient with no intrinsic size is drawn at this view's size.
						int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
						bitmap = Bitmap.createBitmap(w > 0 ? w : getWidth(), h > 0 ? h : getHeight(), BITMAP_CONFIG);
					}
					
					// Draw the drawable on a canvas
					// to convert it to a bitmap
					Canvas canvas = new Canvas(bitmap);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
				} catch (OutOfMemoryError e) {
					return null;
				}
			}
		}

		if (bitmap != null){
			// With filtering off, scaling uses nearest-neighbour, so the 2x2 colour bitmap stays a
			// flat colour.
			bitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), false);
		}
		return bitmap;
	}








	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Makes the view square. Horizontal (the default when the attribute is missing) uses the
		// width spec for both sides, otherwise the height spec.
		if (horizontal){
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		}
	}

	public int getActual() {
		return actual;
	}

	public void setActual(int actual) {
		if (this.actual != actual){
			this.actual = actual;
			// Any index at or above numberOfImages falls back to the first image.
			if (this.actual >= numberOfImages) this.actual = 0;
			Log.d(LOG_ID, "switch value: "+this.actual+" / "+numberOfImages);
			updateImage();
		}
	}








}
