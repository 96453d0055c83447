/*
 * Drives the drawing activity Main_ under Robolectric and checks its results on the board's
 * bitmap, on saved files, toasts, dialogs and started intents. Each test starts with open, which
 * sets up the activity, finds the board and gives it a surface through Start.giveSurface; pixel
 * reads the board's bitmap, so it only works after that. Touches are hand-built MotionEvents sent
 * straight to the board. Clicks and dialog answers idle the main looper so their effects land
 * before the asserts. Before each test, background tasks are set to run in turn on the test
 * thread; one test replaces this with a thread pool.
 */
package com.brilezo.gallegoFalcon.JDC.activity;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilezo.gallegoFalcon.JDC.Pizarra;
import com.brilezo.gallegoFalcon.JDC.R;
import com.brilezo.gallegoFalcon.JDC.Start;
import com.brilezo.gallegoFalcon.JDC.UI.Switch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap and Canvas really draw, so pixel reads show strokes rather
 * than blank values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

    /**
     * The pen's starting colour and a blank board's colour, as every assertion below relies on
     * them.
     */
    private static final int BLACK = Color.BLACK;
    private static final int WHITE = Color.WHITE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each call to open; a second open in one test replaces all three.
     */
    private ActivityController<Main_> controller;
    private Main_ main;
    private Pizarra board;

    @Before
    public void runBackgroundTasksInTurn() {
        // AndroidAnnotations background tasks run synchronously on the caller's thread, so a
        // task's result is ready when the call that started it returns.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // board has its laid-out size before giveSurface uses it.
        controller = Robolectric.buildActivity(Main_.class, intent).setup();
        main = controller.get();
        board = main.findViewById(R.id.pizarra);
        // Without this no surface callback reaches the board and it has no bitmap to draw on or
        // read.
        Start.giveSurface(board);
    }

    private void open() {
        open(new Intent(app, Main_.class));
    }

    /** One touch event; each pointer is given as id, x, y. */
    private void touch(int action, int... pointers) {
        // Three ints per pointer, so six ints give two pointers; one or two leftover ints are
        // dropped by the integer division.
        int n = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // Times, meta and button state, device, edge flags, source and flags are all zero and both
        // precisions 1; the event goes to the board itself, so coordinates are board pixels.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * One move from the first point to the second with pointer 0, so the tests sample the line's
     * midpoint, e.g. (70, 50) for a stroke from x 20 to 120.
     */
    private void stroke(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, 0, x1, y1);
        touch(MotionEvent.ACTION_MOVE, 0, x2, y2);
        touch(MotionEvent.ACTION_UP, 0, x2, y2);
    }

    private int pixel(int x, int y) {
        return board.getBitmap().getPixel(x, y);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Idling runs what the click posted, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The permission the activity asked for last, answered as the user would. */
    private ShadowActivity.PermissionsRequest answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (grant) {
            // The grant is recorded before the result callback, so any permission check made from
            // the callback on sees it granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // One result is passed, which fits requests for a single permission, as in every test
        // here.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        return request;
    }

    private Switch button(int id) {
        return main.findViewById(id);
    }

    /** The colour that a Switch shows. */
    private int shown(int id) {
        ImageView image = (ImageView) button(id).getChildAt(0);
        // The pixel at (2, 2) of the first child ImageView's bitmap is taken as the colour the
        // Switch shows.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2);
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // decodeByteArray returns null for bytes that are not an image, which would fail the
        // caller's getPixel.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes a single-colour PNG to cache/picture.png, overwriting any earlier one, and passes its
     * file Uri as a string under START_IMAGE_EXTRA, the extra Splash hands on for a shared
     * picture.
     */
    private Intent withPicture(int width, int height, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(app, Main_.class).putExtra(Main_.START_IMAGE_EXTRA, Uri.fromFile(file).toString());
    }

    @Test
    public void sharedPictureIsScaledOntoTheBoardOnceReadIsGranted() throws Exception {
        // A 1280 x 1280 red picture; the assertions expect it sampled by 4 to 320 x 320.
        open(withPicture(4 * 320, 4 * 320, Color.RED));
        // The picture makes the activity ask for read permission; the grant lets the load go on.
        ShadowActivity.PermissionsRequest request = answerPermission(true);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Sampled down by 4 to 320 x 320 and centred on the taller board, in place of a white one.
        int top = (board.getHeight() - 320) / 2;
        // The board's bitmap keeps the board's width, not the picture's.
        assertEquals(board.getWidth(), board.getBitmap().getWidth());
        // x 160 is the picture's middle; two pixels inside and outside its top edge, e.g. on a
        // board 600 tall top is 140, so y 142 must be red and y 138 white.
        assertEquals(Color.RED, pixel(160, top + 2));
        assertEquals(WHITE, pixel(160, top - 2));
    }

    @Test
    public void refusedReadShowsNotLoadedAndIsNotAskedAgain() throws Exception {
        open(withPicture(40, 40, Color.RED));
        ShadowActivity.PermissionsRequest request = answerPermission(false);
        assertEquals(app.getString(R.string.notLoaded), latestToast());
        // The board's centre stays white, so nothing was drawn from the picture.
        assertEquals(WHITE, pixel(board.getWidth() / 2, board.getHeight() / 2));

        // A pause and resume with a fresh surface is when a second request would be made; the same
        // request object still being the last one shows none was.
        controller.pause().resume();
        Start.giveSurface(board);
        assertSame(request, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void fingersDrawLinesAndATapLeavesADot() {
        open();
        stroke(20, 50, 120, 50);
        assertEquals(BLACK, pixel(70, 50));

        // A down and up at one point with no move still marks that pixel.
        touch(MotionEvent.ACTION_DOWN, 0, 200, 50);
        touch(MotionEvent.ACTION_UP, 0, 200, 50);
        assertEquals(BLACK, pixel(200, 50));

        touch(MotionEvent.ACTION_DOWN, 0, 20, 100);
        // POINTER_DOWN for pointer index 1, with the index packed above
        // ACTION_POINTER_INDEX_SHIFT; the event carries both pointers.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 20, 100, 1, 20, 150);
        touch(MotionEvent.ACTION_MOVE, 0, 20, 100, 1, 20, 150);
        touch(MotionEvent.ACTION_MOVE, 0, 120, 100, 1, 120, 150);
        assertEquals(BLACK, pixel(70, 100));
        assertEquals(BLACK, pixel(70, 150));
        // The gap midway between the two lines stays white, so each pointer draws its own line and
        // none joins them.
        assertEquals(WHITE, pixel(70, 125));
    }

    @Test
    public void aStrokeDrawnWhileTheSurfaceIsSetUpStaysOnTheBoard() throws Exception {
        // As on a device, the surface tasks run at once on a pool. The first to make a bitmap is
        // held there until the stroke is drawn, or for a second if the stroke has to wait for it.
        ExecutorService pool = Executors.newCachedThreadPool();
        // Surface tasks now go to the pool and run off the test thread.
        BackgroundExecutor.setExecutor(pool);
        CountDownLatch stroked = new CountDownLatch(1);
        AtomicBoolean first = new AtomicBoolean(true);
        // ShadowLog writes log lines to this stream; its println is used only as a hook: the first
        // line ending NEW_BITMAP blocks its thread until the latch opens or a second passes.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    if (line.endsWith("NEW_BITMAP") && first.getAndSet(false)) {
                        stroked.await(1, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the pool thread.
                    Thread.currentThread().interrupt();
                }
            }
        };
        try {
            open();
            // Waits up to five seconds (500 x 10 ms) for the board to get a bitmap before
            // stroking.
            for (int i = 0; i < 500 && board.getBitmap() == null; i++) {
                Thread.sleep(10);
            }
            stroke(20, 50, 120, 50);
            // Releases the held task if it is still waiting.
            stroked.countDown();
            pool.shutdown();
            // Every surface task must finish within five seconds, and only then is the stroke's
            // midpoint checked.
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
            assertEquals(BLACK, pixel(70, 50));
        } finally {
            // Removes the hook so it holds up no later logging.
            ShadowLog.stream = null;
        }
    }

    @Test
    public void pointersFromFiveUpAndTouchesOffTheBoardDrawNothing() {
        open();
        // Pointer id 5, the lowest of the ids the test's name says draw nothing; its whole stroke
        // leaves the midpoint white.
        touch(MotionEvent.ACTION_DOWN, 5, 20, 50);
        touch(MotionEvent.ACTION_MOVE, 5, 120, 50);
        touch(MotionEvent.ACTION_UP, 5, 120, 50);
        assertEquals(WHITE, pixel(70, 50));

        // A move that starts left of the board is skipped, so the stroke goes on from its down.
        touch(MotionEvent.ACTION_DOWN, 0, 20, 100);
        touch(MotionEvent.ACTION_MOVE, 0, -20, 200);
        touch(MotionEvent.ACTION_MOVE, 0, 120, 100);
        assertEquals(BLACK, pixel(70, 100));
        assertEquals(WHITE, pixel(10, 150));
    }

    @Test
    public void eraserDrawsWhiteAndPenGivesTheColourBack() {
        open();
        // The pen starts selected, so its shown colour is the selected look the other Switch must
        // take.
        int on = shown(R.id.buttonPen);
        stroke(20, 50, 120, 50);

        click(R.id.buttonEraser);
        assertEquals(on, shown(R.id.buttonEraser));
        assertNotEquals(on, shown(R.id.buttonPen));
        stroke(20, 50, 120, 50);
        // The eraser's stroke covers the earlier black one with white.
        assertEquals(WHITE, pixel(70, 50));

        click(R.id.buttonPen);
        assertEquals(on, shown(R.id.buttonPen));
        assertNotEquals(on, shown(R.id.buttonEraser));
        stroke(20, 100, 120, 100);
        assertEquals(BLACK, pixel(70, 100));
    }

    @Test
    public void pickedColourBecomesThePensAndShowsOnItsButton() {
        open();
        // Choosing the eraser first shows that picking a colour switches back to the pen.
        click(R.id.buttonEraser);
        click(R.id.buttonColour);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.cpv_hex);
        hex.requestFocus();
        hex.setText("FF0000");
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Color.RED, ((ColorDrawable) button(R.id.buttonColour).getBackground()).getColor());
        // getActual of 1 marks the pen as the selected Switch.
        assertEquals(1, button(R.id.buttonPen).getActual());
        stroke(20, 50, 120, 50);
        assertEquals(Color.RED, pixel(70, 50));
    }

    @Test
    public void seekBarSetsTheWidthAndItsLabel() {
        open();
        ((SeekBar) main.findViewById(R.id.tamano)).setProgress(19);
        assertEquals("20px", ((TextView) main.findViewById(R.id.tamanoPincel)).getText().toString());
        stroke(20, 50, 120, 50);
        // A 20 px line along y 50 spans about y 40 to 60, so y 58 lies inside and y 62 outside.
        assertEquals(BLACK, pixel(70, 58));
        assertEquals(WHITE, pixel(70, 62));
    }

    @Test
    public void clearAsksFirstAndYesWhitensTheBoard() {
        open();
        stroke(20, 50, 120, 50);
        click(R.id.buttonClear);
        // No keeps the drawing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(BLACK, pixel(70, 50));

        click(R.id.buttonClear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WHITE, pixel(70, 50));
    }

    /**
     * Save asks to confirm first, then for write permission; both are answered in that order.
     */
    private void saveWithPermission(boolean grant) {
        click(R.id.buttonSave);
        answer(DialogInterface.BUTTON_POSITIVE);
        answerPermission(grant);
    }

    @Test
    public void saveWritesThePngToThePicturesAlbumAndTellsTheGallery() throws IOException {
        // External storage is marked mounted so the save has a public Pictures directory to
        // target.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        stroke(20, 50, 120, 50);
        saveWithPermission(true);

        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "JDC");
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // The name is LW, digits, then .png.
        assertTrue(saved[0].getName().matches("LW\\d+\\.png"));
        assertEquals(BLACK, decode(saved[0]).getPixel(70, 50));
        // The first broadcast must be a media scan of the saved file's Uri.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(app.getString(R.string.saved), latestToast());
    }

    @Test
    public void refusedWriteOrAnUnwritableAlbumIsNotSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        saveWithPermission(false);
        assertEquals(app.getString(R.string.notSaved), latestToast());

        // Clears toasts so the next notSaved is known to come from the second save.
        ShadowToast.reset();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named JDC takes the album's place, so the album cannot be a directory and
        // even a granted save fails.
        assertTrue(new File(pictures, "JDC").createNewFile());
        saveWithPermission(true);
        assertEquals(app.getString(R.string.notSaved), latestToast());
    }

    @Test
    public void shareOffersTheBoardAsAContentUriOfTheFileProvider() throws IOException {
        open();
        stroke(20, 50, 120, 50);
        click(R.id.buttonShare);
        answer(DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the read grant, so the receiving app can open the content Uri.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.brilezo.gallegoFalcon.JDC.provider", stream.getAuthority());
        // The board is written to cache/image/screen.jpg, the file behind that Uri.
        File jpg = new File(new File(app.getCacheDir(), "image"), "screen.jpg");
        // JPEG shifts colours slightly, so the mask keeps alpha and the top four bits of each
        // channel; a near-black red of 0x0C masks to 0 and the pixel still equals black.
        assertEquals(BLACK, decode(jpg).getPixel(70, 50) & 0xFFF0F0F0);
    }

    @Test
    public void controlsSetBeforePauseComeBackOnResume() {
        open();
        // Calls the colour picker's callback directly, with dialog id 0.
        main.onColorSelected(0, Color.BLUE);
        ((SeekBar) main.findViewById(R.id.tamano)).setProgress(19);
        click(R.id.buttonEraser);
        // Full destroy; the next open builds a new activity, so the controls can only come back
        // from stored state.
        controller.pause().stop().destroy();

        open();
        assertEquals("20px", ((TextView) main.findViewById(R.id.tamanoPincel)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) button(R.id.buttonColour).getBackground()).getColor());
        assertEquals(1, button(R.id.buttonEraser).getActual());
        assertEquals(0, button(R.id.buttonPen).getActual());
        click(R.id.buttonPen);
        stroke(20, 50, 120, 50);
        // (70, 58) lies within the 20 px width, so one pixel shows both the width and the colour
        // came back.
        assertEquals(Color.BLUE, pixel(70, 58));
    }

    @Test
    public void drawingIsKeptAcrossAStopInPortrait() {
        open();
        stroke(20, 50, 120, 50);
        controller.pause().stop().destroy();
        // Stopping in portrait writes image.png to the app's files directory, which the next open
        // loads back.
        assertTrue(new File(app.getFilesDir(), "image.png").exists());

        open();
        assertEquals(BLACK, pixel(70, 50));
    }

    @Test
    public void noBackupIsTakenInLandscape() {
        // The +land qualifier switches resources to landscape for this test only.
        RuntimeEnvironment.setQualifiers("+land");
        open();
        stroke(20, 50, 120, 50);
        controller.pause().stop();
        assertFalse(new File(app.getFilesDir(), "image.png").exists());
    }
}
