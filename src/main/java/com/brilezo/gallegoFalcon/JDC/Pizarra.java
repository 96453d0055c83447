package com.brilezo.gallegoFalcon.JDC;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brilezo.gallegoFalcon.JDC.activity.Main;
import com.brilezo.gallegoFalcon.JDC.extra.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;

@EView
public class Pizarra extends SurfaceView implements SurfaceHolder.Callback {
	private static final String LOG_ID = "PDL_PIZARRA";
	private static final String INTERNAL_FILE = "image.png";

	private static final int MAX_POINTS = 5;

	private int sizePx = 1;
	private Main main; // Referencia a la actividad padre
	private boolean startImage;// Si la imagen se carga al inicio
	private int lastW = -1, lastH = -1; // Resolucion de la pantalla
	
	//Variables de dibujo
	private final XYPoint[] points = new XYPoint[MAX_POINTS];
	private int color = Color.BLACK;
	private final Paint paint;
	private final Paint whitePaint;
	private Bitmap mBufferedBitmap;
	private Canvas mBufferedCanvas;

	public Pizarra(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Preparar el pincel de color que usaremos para pintar las lineas
		paint = new Paint();
		paint.setColor(color);
		paint.setDither(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(false);

		// Preparar el pincel blanco para pintar el fondo
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.FILL);
		
		//Eventos de los cambios de la superficie
		getHolder().addCallback(this);
	}

	public Pizarra(Context context) {
		this(context, null);
	}

	public Pizarra(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		Log.d(LOG_ID, "RESIZE " + width + " x " + height);
		if (lastH != height || lastW != width) {
			// Actualizar ultimo tamano conocido
			lastH = height;
			lastW = width;
		}

		// startImage is consumed once, and main must already be set when it is true. Later surface
		// changes restore the backup instead.
		if(startImage){
			//Solicitar imagen inicial
			startImage = false;
			main.askStartImage();
		}else{
			// Recuperar el background por si lo habia
			loadBackup();
		}

		//inicialización de las variables de dibujo
		init();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(LOG_ID, "CREATED");
		//Activar el redibujado
		setWillNotDraw(false);
		//Reinicia las variables de estado sin borrar el bitmap
		init();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(LOG_ID, "DESTROYED");
	}
	
	@Override
    protected synchronized void onDraw(Canvas canvas){
        super.onDraw(canvas);
        //Dibujar el bitmap en en el area de trabajo.
        if(mBufferedBitmap != null){
        	// Drawn at the origin with no scaling. A bitmap larger than the view is cropped at the
        	// right and bottom.
        	canvas.drawBitmap(mBufferedBitmap, 0, 0, null);
        }
    }

	//Modificar la actividad principal después de crearla
	public void setMain(Main main) {
		this.main = main;
	}

	// Guardar si es necesario recuperar la imagen
	public void setStartImage(boolean startImage) {
		this.startImage = startImage;
	}
	
	//Respuesta a los eventos de toque en el area de trabajo
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index, so a second finger going down or up arrives as
		// ACTION_POINTER_DOWN or ACTION_POINTER_UP. These reach the last branch, which clears
		// every tracked point, so each open stroke restarts at its next move.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int idx = 0, x, y;
		// Puntos táctiles
		for (int i = 0, n = event.getPointerCount(); i < n; ++i) {
			idx = event.getPointerId(i);
			// Only pointer ids 0 to MAX_POINTS-1 are tracked. Ids from 5 up are ignored because
			// they would overflow the array.
			if (idx < MAX_POINTS) {
				// Posición
				x = (int) event.getX(i);
				y = (int) event.getY(i);
				// Events left of or above the view are skipped entirely, even UP and CANCEL, so
				// the stored point for that pointer stays as it was.
				if (x >= 0 && y >= 0) {
					if (action == MotionEvent.ACTION_DOWN) {
						// Primer pulsar
						// Guarda la posicion para trazar lineas
						points[idx] = new XYPoint(x, y);
					} else if (action == MotionEvent.ACTION_MOVE) {
						// Desplazamiento
						// Dibuja la linea y actualiza la posicion
						if (points[idx] != null) {
							drawLine(points[idx], x, y);
						}
						points[idx] = new XYPoint(x, y);
					} else if (action == MotionEvent.ACTION_UP) {
						// Soltar pulsación
						// Si esta en el mismo lugar en el que pulso dibuja un punto
						if (points[idx] != null) {
							// A zero-length line may draw nothing. Moving the end one pixel to the
							// right leaves a dot of the stroke width for a tap.
							if (x == points[idx].getX()
									&& y == points[idx].getY()) {
								x++;
							}
							drawLine(points[idx], x, y);
						}
						points[idx] = null;
					} else if (action == MotionEvent.ACTION_CANCEL){
						//Cancelar dibujo
						// Anula la posicion para no continuar la linea
						points[idx] = null;
					} else {
						// Desconocido
						// Se anula la posicion donde continuaba la linea
						points[idx] = null;
					}
				}
			}
		}
		//Actualizar el area de trabajo
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/*
	 * Dibuja una linea desde el punto indicado al indicado
	 */
	private synchronized void drawLine(XYPoint p, int x, int y) {
		// Width is applied per segment, so a setSize call takes effect on the next segment drawn.
		paint.setStrokeWidth(sizePx);
		if (mBufferedCanvas != null) {
			mBufferedCanvas.drawLine(p.getX(), p.getY(), x, y, paint);
		}

	}
	/*
	 *  Modificar el color de dibujo
	 */
	public void setColor(int color) {
		this.color = color;
		paint.setColor(color);
	}
	/* 
	 * Modificar el grosor de trazo
	 */
	public void setSize(int sizePx) {
		this.sizePx = sizePx;
	}

	/* Inicializar el bitmap de trabajo si es necesario cuando está cargada *
	 * la superficie.													    *
	 * Redimensionarlo cuando la pantalla cambia de tamaño 				    */
	@Background
	public synchronized void init() {
		// Nothing is allocated until the view has been laid out with a real size.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (mBufferedBitmap == null) {
			//Crear un nuevo bitmap en blanco
			Log.d(LOG_ID,"NEW_BITMAP");
			mBufferedBitmap = getBitmap(getWidth(), getHeight());
			if (mBufferedBitmap == null) {
				return;
			}
			mBufferedCanvas = new Canvas(mBufferedBitmap);
			mBufferedCanvas.drawRect(0, 0, getWidth(), getHeight(), whitePaint);
		} else {
			// Actualizar el tamaño del bitmap existente
			if (mBufferedBitmap.getWidth() != getWidth()
					|| mBufferedBitmap.getHeight() != getHeight()
					|| !mBufferedBitmap.isMutable()) {
				Log.d(LOG_ID,"SIZE " + mBufferedBitmap.getWidth() + ">" + getWidth() + " "+ mBufferedBitmap.getHeight() + ">" + getHeight());
				Bitmap newBitmap = getBitmap(getWidth(), getHeight());
				if (newBitmap == null) {
					return;
				}
				Canvas newCanvas = new Canvas(newBitmap);
				newCanvas.drawRect(0, 0, newBitmap.getWidth(),
						newBitmap.getHeight(), whitePaint);
				// The old image is centred, not scaled. A 1080x1920 bitmap put into a 1920x1080
				// view lands at (420, -420), losing 420 px at the top and the bottom.
				newCanvas.drawBitmap(mBufferedBitmap, (getWidth()-mBufferedBitmap.getWidth())/2, (getHeight()-mBufferedBitmap.getHeight())/2, null);
				mBufferedBitmap = newBitmap;
				mBufferedCanvas = newCanvas;
			}
		}
		// Redibujar el area de trabajo
		refresh();
	}
	
	/* Limpiar el area de trabajo eliminando todo lo 	*
	 * pintado. 										*/
	@Background
	public synchronized void clean(){
		Log.d(LOG_ID, "CLEAN");
		if(mBufferedCanvas != null){
			// Pintar el canvas de blanco para "borrar"
			mBufferedCanvas.drawRect(0, 0, getWidth(), getHeight(), whitePaint);
		}
		// Redibujar el area de trabajo
		refresh();
	}
	
	/* Solicita el redibujado.	*/
	@UiThread
	protected void refresh(){
		invalidate();
	}
	
	/* Asignar el bitmap */
	private Bitmap getBitmap(int w, int h) {
		Log.d(LOG_ID, "BITMAP " + w + " " + h);
		Bitmap b = null;
		try {
			// Returns null when allocation fails, including OutOfMemoryError.
			b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Throwable t) {
			Log.e(LOG_ID, "CREATING BITMAP " + w + " " + h, t);
		}
		return b;
	}
	
	/* Obtiene el bitmap */
	public Bitmap getBitmap() {
		return mBufferedBitmap;
	}

	/* Asigna el bitmap */
	private synchronized void setBitmap(Bitmap b) {
		// Clearing the canvas makes init rebuild it. With a null bitmap, init starts a fresh white
		// one.
		mBufferedBitmap = b;
		mBufferedCanvas = null;
		init();
	}

	/* Asigna la imagen desde una posicion en el disco */
	@Background
	public void setImage(ContentResolver cr, String location) {
		Bitmap b = null;
		try {
			// Obtener el tamaño de la imagen.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass reads only the size, and it consumes the stream, so a second stream
			// is opened for the real decode.
			try (InputStream is = cr.openInputStream(Uri.parse(location))) {
				BitmapFactory.decodeStream(is, null, options);
			}
			// Calcular el tamaño interno de la imagen.
			options.inSampleSize = Utils.calculateInSampleSize(options,
					getWidth(), getHeight());
			// Asignar la imagen con el tamaño interno
			options.inJustDecodeBounds = false;
			try (InputStream is = cr.openInputStream(Uri.parse(location))) {
				b = BitmapFactory.decodeStream(is, null, options);
			}
			setBitmap(b);
		} catch (Throwable t) {
			// On failure the current drawing is kept and the error is only logged.
			Log.e(LOG_ID, "SETTING IMAGE FROM LOCATION " + location);
		}
	}

	/* Asignar la imagen desde un byte array */
	@Background
	public void setImage(byte[] barray) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Obtener el tamaño de la imagen.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(barray, 0, barray.length, options);
		// Calcular el tamaño interno de la imagen.
		options.inSampleSize = Utils.calculateInSampleSize(options, getWidth(),
				getHeight());
		// Asignar la imagen con el tamaño interno
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeByteArray(barray, 0, barray.length,
				options);
		setBitmap(b);
	}
	
	/* Guardar la imagen del area de trabajo al disco en formato PNG */
	@Background
	public void saveImage() {
		if(Utils.isExternalStorageWritable()){
			File ad = Utils.getAlbumStorageDir(main.getString(R.string.albumName));
			if(ad != null){
				// A millisecond timestamp keeps each saved file name distinct.
				File f = new File(ad, "LW" + System.currentTimeMillis() + ".png");
				try {
					FileOutputStream fos = new FileOutputStream(f);
					// PNG is lossless and ignores the quality value.
					try {
						if (!mBufferedBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos)) {
							throw new IOException("COMPRESS " + f);
						}
					} finally {
						fos.close();
					}
					Utils.refreshGallery(main, f);
					// True is reported only after the write, close and gallery refresh all
					// succeed. Every other path reports false.
					main.savedImage(true);
					return;
				} catch (Throwable t) {
					Log.e(LOG_ID, "WRITING IMAGE: " + t.getMessage(), t);
				} 
			}
		}else{
			Log.d(LOG_ID, "EXTERNAL STORAGE NO WRITEBLE");
		}
		main.savedImage(false);
	}
	/* Guardar una imagen con el estado actual del area de trabajo temporalmente */
	@Background
	public void saveBackup(){
		//No guardar si está en horizontal
		if(getHeight() < getWidth()){
			return;
		}
		//Guardar la imagen en un archivo interno de la aplicacion en el disco
		try {
			// MODE_PRIVATE overwrites the previous backup.
			FileOutputStream os = main.openFileOutput(INTERNAL_FILE,
					Context.MODE_PRIVATE);
			try {
				mBufferedBitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
			} finally {
				os.close();
			}
			Log.d(LOG_ID, "BACKUP SAVED");
		} catch (Throwable t) {
			Log.e(LOG_ID, "SAVE BACKUP", t);
		}
	}
	/* Recuperar el estado anterior del area de trabajo	*/
	@Background
	protected void loadBackup(){
		//Obtiene el contenido del archivo generado por saveBackup()
		//Carga el contenido el en buffer		
		try {
			FileInputStream fis = main.openFileInput(INTERNAL_FILE);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Charge all data on the buffer
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = fis.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
			fis.close();
			// Restore content
			setImage(buffer.toByteArray());
			buffer.close();
		} catch (FileNotFoundException fnfe) {
			// A missing file is the normal case before the first backup.
			Log.d(LOG_ID, "NO BACKUP FILE");
		} catch (Throwable t) {
			Log.e(LOG_ID, "LOAD BACKUP", t);
		}
	}
}
