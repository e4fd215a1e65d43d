/*
 * Builds its view in code: a preview strip, then four label-and-slider pairs, each slider running
 * from 0 to 255 and set from one channel of the given colour. The sliders are the only state.
 * Every slider change rebuilds the colour from all four and repaints the preview, and getColor
 * reads the same sliders. Callers add the buttons and read getColor when the positive button is
 * pressed.
 */
package com.tg.calendarnoteswidget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour with sliders for transparency, red, green and blue over a preview of the colour.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Index 0 is alpha, then red, green and blue, in the same order in names, values and getColor.
     */
    private final SeekBar[] sliders = new SeekBar[4];
    private final TextView[] labels = new TextView[4];
    private final View preview;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels. The preview is three times that, 48 dp, tall.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        int[] names = { R.string.colorAlpha, R.string.colorRed, R.string.colorGreen, R.string.colorBlue };
        int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
        for (int i = 0; i < 4; i++) {
            labels[i] = new TextView(context);
            labels[i].setText(names[i]);
            layout.addView(labels[i]);
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            // The progress is set before the listener is attached, so setting the start values
            // triggers no repaint; the preview is painted once after the loop.
            sliders[i].setProgress(values[i]);
            sliders[i].setOnSeekBarChangeListener(this);
            layout.addView(sliders[i]);
        }
        preview.setBackgroundColor(color);
        setView(layout);
    }

    /** Shows or hides the transparency slider; a hidden slider keeps the alpha given. */
    public void setAlphaSliderVisible(boolean visible) {
        labels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
        sliders[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        // For example, sliders at 255, 151, 191 and 13 give 0xff97bf0d.
        return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
