/*
 * Runs Pizarra's buffer, image and backup methods off the caller's thread. init, clean, both
 * setImage variants, saveImage, saveBackup and loadBackup each queue a BackgroundExecutor task
 * that runs the Pizarra body. refresh posts invalidate to the UI thread through UiThreadExecutor.
 * Each of these returns before its work is done, so a caller cannot assume the bitmap is ready or
 * saved when the call returns.
 */
package com.brilezo.gallegoFalcon.JDC;

import android.content.ContentResolver;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Pizarra_ extends Pizarra implements HasViews {

	/**
	 * Set on the first onFinishInflate, so later calls, from build and from layout inflation,
	 * notify only once.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public Pizarra_(Context context) {
		super(context);
		init_();
	}

	public Pizarra_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public Pizarra_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	/**
	 * The build methods call onFinishInflate themselves, so the notifier fires even when the view
	 * is not inflated from layout.
	 */
	public static Pizarra build(Context context, AttributeSet attrs) {
		Pizarra_ view_ = new Pizarra_(context, attrs);
		view_.onFinishInflate();
		return view_;
	}

	public static Pizarra build(Context context) {
		Pizarra_ view_ = new Pizarra_(context);
		view_.onFinishInflate();
		return view_;
	}

	public static Pizarra build(Context context, AttributeSet attrs, int defStyle) {
		Pizarra_ view_ = new Pizarra_(context, attrs, defStyle);
		view_.onFinishInflate();
		return view_;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Installs this instance's notifier and restores the previous one right away; nothing
		// registers in between, so no views are bound.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	protected void refresh() {
		// invalidate must run on the UI thread; this lets init and clean, which run in background
		// tasks, request a redraw.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				Pizarra_.super.refresh();
			}
		}, 0);
	}

	@Override
	public void init() {
		// Pizarra.setBitmap calls init, and that call lands here, so a loaded image is sized in a
		// further queued task.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					// Pizarra.init reads getWidth and getHeight when the task runs, not when init
					// was called.
					Pizarra_.super.init();
				} catch (Throwable e) {
					// A failure in the task goes to the default uncaught-exception handler instead
					// of being lost on the worker thread.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void clean() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					Pizarra_.super.clean();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void setImage(final ContentResolver cr, final String location) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					Pizarra_.super.setImage(cr, location);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void setImage(final byte[] barray) {
		// Pizarra.loadBackup calls this after reading the backup file, so decoding the backup
		// happens in a second task.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					Pizarra_.super.setImage(barray);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void saveImage() {
		// Success or failure reaches the activity only through main.savedImage inside the Pizarra
		// body, not through a return value here.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					Pizarra_.super.saveImage();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void saveBackup() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					Pizarra_.super.saveBackup();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void loadBackup() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					Pizarra_.super.loadBackup();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
