/*
 * Binds Main's drawing toolbar: eraser, pen and colour switches, the share, save and clear
 * buttons, and the size seek bar. Every click and size change passes through event(), which
 * updates the tool state and the size label, then hands the view id to main.control. Tool 0 is the
 * eraser and 1 the pen; the stroke width is seek bar progress plus one.
 */
package com.brilezo.gallegoFalcon.JDC.extra;

import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilezo.gallegoFalcon.JDC.R;
import com.brilezo.gallegoFalcon.JDC.UI.Switch;
import com.brilezo.gallegoFalcon.JDC.activity.Main;

public class Controles {
    private final Switch eraser;
    private final Switch pen;
    private final Switch colour;
    private final AppCompatSeekBar sizer;
    private final AppCompatTextView viewSize;

    /**
     * Starts as pen (1); event() sets 0 for eraser.
     */
    private int selectedTool = 1;
    /**
     * Colour int shown as the colour button's background; set only through setSelectedColor.
     */
    private int selectedColor = 0;

    private final Main main;

    public Controles(Main main) {
        this.main = main;

        // One listener serves all buttons; event() tells them apart by view id.
        ControlClickListener toolClickListener = new ControlClickListener();

        eraser = main.findViewById(R.id.buttonEraser);
        eraser.setOnClickListener(toolClickListener);

        pen = main.findViewById(R.id.buttonPen);
        pen.setOnClickListener(toolClickListener);

        colour = main.findViewById(R.id.buttonColour);
        colour.setOnClickListener(toolClickListener);

        main.findViewById(R.id.buttonShare).setOnClickListener(toolClickListener);
        main.findViewById(R.id.buttonSave).setOnClickListener(toolClickListener);
        main.findViewById(R.id.buttonClear).setOnClickListener(toolClickListener);

        sizer = main.findViewById(R.id.tamano);
        // Progress 9 means a 10 px width. It is set before the listener exists, so no event fires
        // while viewSize is still unassigned.
        sizer.setProgress(9);
        sizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                event(R.id.tamano);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        viewSize = main.findViewById(R.id.tamanoPincel);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;

        setBackground();
    }

    public int getSelectedTool() {
        return selectedTool;
    }

    /**
     * Values other than 0 and 1 are ignored; going through event() updates both switches and
     * notifies Main.
     */
    public void setSelectedTool(int tool) {
        if (tool == 0) {
            event(R.id.buttonEraser);
        } else if (tool == 1) {
            event(R.id.buttonPen);
        }
    }

    public int getWidth() {
        // Offset by one so progress 0 still gives 1 px; progress 9 gives 10.
        return sizer.getProgress() + 1;
    }

    public void setWidth(int width) {
        // Inverse of getWidth: width 10 becomes progress 9; event() then refreshes the label and
        // notifies Main.
        sizer.setProgress(width - 1);
        event(R.id.tamano);
    }

    private void setBackground() {
        colour.setBackgroundColor(selectedColor);
    }

    /**
     * Share, save, clear and colour ids change no local state here and only reach main.control.
     */
    private void event(int viewId) {
        if (viewId == R.id.buttonEraser) {
            eraser.setActual(1);
            pen.setActual(0);
            selectedTool = 0;
        } else if (viewId == R.id.buttonPen) {
            eraser.setActual(0);
            pen.setActual(1);
            selectedTool = 1;
        } else if (viewId == R.id.tamano) {
            viewSize.setText((sizer.getProgress() + 1) + "px");
        }

        main.control(viewId);
    }

    private class ControlClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            event(v.getId());
        }
    }
}
