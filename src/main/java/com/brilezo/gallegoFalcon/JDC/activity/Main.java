/*
 * Hosts the drawing screen: it links the pizara view to a Controles instance, restores the pen
 * width, colour and tool from private preferences on each resume and writes them back on each
 * pause. Toolbar actions arrive through control(buttonId), which changes the pizara's colour or
 * size, opens the colour picker, or asks for a yes before sharing, saving or clearing. Saving and
 * loading the start image pass through a runtime-permission check whose answer comes back in
 * onRequestPermissionsResult under the matching request code. The Background and UiThread methods
 * only change thread through the overrides in Main_.
 */
package com.brilezo.gallegoFalcon.JDC.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.brilezo.gallegoFalcon.JDC.Pizarra;
import com.brilezo.gallegoFalcon.JDC.R;
import com.brilezo.gallegoFalcon.JDC.extra.Controles;
import com.brilezo.gallegoFalcon.JDC.extra.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@Fullscreen
@EActivity(R.layout.activity_main)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class Main extends AppCompatActivity implements ColorPickerDialogListener {
    /**
     * Assigned by Main_ once the content view is set, so it is still null while onCreate runs and
     * usable from onResume on.
     */
    @ViewById(R.id.pizarra)
    Pizarra pizara;

    /**
     * Text of the "uri" intent extra; non-null means an image is still waiting to be loaded, and
     * it is set back to null once loading has been tried or refused.
     */
    @Extra("uri")
    String startImage;

    /**
     * Created by the first updateControles call and kept across resumes; null until then, which
     * saveStatus checks for.
     */
    private Controles controles;

    private static final String LOG_ID = "PDL_MAIN";
    /**
     * Passed to the colour picker and checked in onColorSelected, so only this dialog's result
     * changes the colour.
     */
    private static final int DIALOG_ID = 0;
    /**
     * Request codes that tell the two permission results apart: write access for saving, read
     * access for loading the start image.
     */
    private static final int REQUEST_SAVE = 2912;
    private static final int REQUEST_LOAD = 3012;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In development builds any thread or VM policy violation is logged and then kills the
        // process, except disk reads on the main thread, which are allowed.
        if (Utils.inDevelopment(this)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDeath()
                    .permitDiskReads()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        //Volumen siempre sea el de "media" para que se pueda cambiar el volumen con los botones de volumen
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume(){
        super.onResume();
        pizara.setMain (this);
        // Only flags the pending image on the pizara; the load itself happens in askStartImage,
        // which reads startImage.
        if (startImage != null){
            Log.d(LOG_ID, "START IMAGE: "+startImage);
            pizara.setStartImage(true);
        }
        init();
    }

    @Background
    protected void init() {
        // Preferences are read off the main thread and handed to updateControles, which is posted
        // back to the UI thread.
        updateControles(getPreferences(MODE_PRIVATE));
    }

    @UiThread
    protected void updateControles(SharedPreferences sharedPref){
        if (controles == null) controles = new Controles(this);

        // Defaults when nothing has been saved yet: width 10, colour black, tool 1; saveStatus
        // writes the same three keys.
        controles.setWidth(sharedPref.getInt("tamano", 10));

        int color = sharedPref.getInt("selectedColor", Color.BLACK);
        controles.setSelectedColor(color);
        // The colour goes to both the controls and the pizara so the two start out matching.
        pizara.setColor(color);

        controles.setSelectedTool(sharedPref.getInt("tool", 1));
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Saved on every pause so the next onResume restores the same width, colour and tool.
        saveStatus();
    }

    @Background
    protected void saveStatus() {
        // If a pause comes before the first updateControles has run, nothing is written and the
        // stored values stay as they were.
        if (controles != null) {
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("selectedColor", controles.getSelectedColor());
            editor.putInt("tamano", controles.getWidth());
            editor.putInt("tool", controles.getSelectedTool());
            // commit blocks until the values are written, which here happens on the background
            // thread rather than the UI thread.
            editor.commit();
        }
    }

    /**
     * From Android 6.0 on, reading needs a runtime permission. If it is missing, loading continues
     * in onRequestPermissionsResult under REQUEST_LOAD.
     */
    public void askStartImage(){
        //Loading a picture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0
            String[] perms =  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!hasPermissions(perms)) {
                ActivityCompat.requestPermissions(this, perms, REQUEST_LOAD);
            } else {
                // Permission already held: load at once instead of waiting for a callback.
                loadImage();
            }
        } else {
            loadImage();
        }
    }

    private void loadImage(){
        try {
            // Any throwable from setImage is logged and reported with a short toast instead of
            // being passed on.
            pizara.setImage(getContentResolver(), startImage);
        } catch (Throwable t) {
            Log.d(LOG_ID, "Error loading image from uri", t);
            Toast.makeText(getApplicationContext (), R.string.notLoaded, Toast.LENGTH_SHORT).show();
        }
        // Cleared whether or not loading worked, so a later resume neither flags nor loads the
        // same image again.
        startImage = null;
    }

    private void save() {
        Toast toast = Toast.makeText(getApplicationContext (), R.string.saving, Toast.LENGTH_SHORT);
        toast.show();
        // askSave may store at once or only request the permission, in which case storing happens
        // later in onRequestPermissionsResult.
        askSave();
        toast.cancel();
    }


    //Solo si tiene permiso
    private void storeImage(){
        // Reached only once write permission is held, or on versions below Android 6.0 where no
        // runtime check is made.
        pizara.saveImage ();
    }

    /**
     * Reports the outcome as a toast; when called on Main_ from another thread, the override posts
     * it to the main thread.
     */
    @UiThread
    public void savedImage(boolean imageSaved) {
        if(imageSaved){
            Toast.makeText(getApplicationContext (), R.string.saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext (), R.string.notSaved, Toast.LENGTH_SHORT).show();
        }
    }

    private void askSave() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0
            String[] perms =  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!hasPermissions(perms)) {
                     /*
                    Solicita los permisos que faltan
                     */
                ActivityCompat.requestPermissions(this, perms, REQUEST_SAVE);
            } else {
                storeImage();
            }
        } else {
            // Below Android 6.0 the permission is granted at install time, so storing goes ahead
            // directly.
            storeImage();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_SAVE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Saving resumes here once the user grants write access.
                    storeImage();
                } else {
                    Toast.makeText(this, getString(R.string.notSaved), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case REQUEST_LOAD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadImage();
                } else {
                    Toast.makeText(this, getString(R.string.notLoaded), Toast.LENGTH_LONG).show();
                    // Dropped on refusal, as loadImage does after an attempt, so the same image is
                    // not asked for again.
                    startImage = null;
                }
                return;
            }
        }
    }

    private boolean hasPermissions(String... perms) {
        // Before Android 6.0, or with a null array, permissions count as held; otherwise one
        // missing permission is enough to return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && perms != null) {
            for (String perm : perms) {
                if (ActivityCompat.checkSelfPermission (this, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, apart from the explicit save flow.
        pizara.saveBackup();

    }

    @Background
    protected void share(){
        Bitmap b = pizara.getBitmap();
        // Nothing happens when the pizara returns no bitmap.
        if (b != null){
            try {
                // Bmp to uri
                File imagePath = new File(getCacheDir(), "image");
                imagePath.mkdirs();
                File newFile = new File(imagePath, "screen.jpg") ;
                FileOutputStream fos = new FileOutputStream(newFile);
                // JPEG at quality 80 out of 100.
                b.compress (Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();

                // The authority must equal the one the provider is declared with in the manifest,
                // or getUriForFile throws and the error is only logged below.
                Uri contentUri = FileProvider.getUriForFile(this, "com.brilezo.gallegoFalcon.JDC.provider", newFile);

                // The chooser intent carries the read grant so the receiving app can open the
                // content uri.
                startActivity(ShareCompat.IntentBuilder.from(this)
                        .setType("image/jpg")
                        .setSubject(getString(R.string.app_name))
                        .setStream(contentUri)
                        .createChooserIntent()
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

            } catch (Throwable t) {
                Log.e (LOG_ID, "Error sharing: "+t.getMessage (), t);
            }
        }

    }

    /**
     * Dispatches on the id of the pressed control; ids not listed here do nothing. Share, save and
     * clear first show a yes/no dialog and act only on yes.
     */
    public void control (int buttonId) {
            if (buttonId == R.id.buttonEraser) {
                // The eraser sets the pizara colour to white while the selected colour stays in
                // controles, which the pen button restores.
                pizara.setColor(Color.WHITE);
            } else if (buttonId == R.id.buttonPen) {
                pizara.setColor (controles.getSelectedColor());
            } else if (buttonId == R.id.buttonColour) {
                ColorPickerDialog.newBuilder()
                        .setDialogType (ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(DIALOG_ID)
                        .setShowAlphaSlider(false)
                        .show(this);
            } else if (buttonId == R.id.tamano) {
                // Copies the current width from controles to the pizara.
                pizara.setSize (controles.getWidth());
            } else if (buttonId == R.id.buttonShare) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.share);
                alertDialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // On Main_ this runs on a background thread, so the dialog closes
                                // without waiting for the file to be written.
                                share ();
                                arg0.dismiss();
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            } else if (buttonId == R.id.buttonSave) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.save);
                alertDialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface arg0, int arg1) {
                                save();
                                arg0.dismiss();
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            } else if (buttonId == R.id.buttonClear){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.clean);
                alertDialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                pizara.clean();
                                arg0.dismiss();
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == DIALOG_ID){
            controles.setSelectedColor(color);
            pizara.setColor (color);
            // Picking a colour also sets tool 1, the same value updateControles uses as the
            // default tool.
            controles.setSelectedTool(1);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }
}
