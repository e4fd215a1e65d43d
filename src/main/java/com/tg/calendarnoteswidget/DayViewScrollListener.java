/*
 * Fades the day view's toolbar in and its date header text out as the scroll view moves, and hides
 * or shows the floating action button when scrolling crosses a threshold. Each scroll event reads
 * the current layout heights and compares the new offset with the previous one, which is kept in
 * the activity's pendingCount field, so the button only toggles when the old and new offsets lie
 * on opposite sides of the threshold.
 */
package com.tg.calendarnoteswidget;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Clase para manejar los cambios cuando se hace scroll en el DayView
 */
class DayViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityDayView dayView;

    /**
     * Constructor
     * @param dayView
     */
    DayViewScrollListener(ActivityDayView dayView) {
        this.dayView = dayView;
    }

    /**
     * Cambios cuando se hace un scroll dentro del ScrollView
     */
    @Override
    public void onScrollChanged() {
        int scrollY = dayView.scrollView.getScrollY();

        double intensity = 0;
        // Alpha grows linearly from 0 at the top to 255 once the header has scrolled under the
        // toolbar; with a 400 px header and a 150 px toolbar, scrollY 125 gives 255 / 250 * 125 =
        // 127.5.
        intensity = (255d / (double)(dayView.headerLayout.getHeight() - dayView.toolbar.getHeight())) * scrollY;
        // Clamped to 0..255 so that Color.argb always gets a valid alpha, including on overscroll.
        intensity = intensity <= 255 ? intensity : 255;
        intensity = intensity > 0 ? intensity : 0;

        dayView.toolbar.setTitleTextColor(Color.argb((int)intensity, 255, 255, 255));
        dayView.toolbar.setBackgroundColor(Color.argb((int)intensity, 241, 187, 0));
        // The header texts use the complementary alpha, so they fade out as the toolbar fades in.
        dayView.dayText.setTextColor(Color.argb(255-(int)intensity, 255, 255, 255));
        dayView.monthYearText.setTextColor(Color.argb(255-(int)intensity, 255, 255, 255));

        // With a 112 px button, the threshold is 250 - 56 = 194 px of scroll.
        int showFabAt = (dayView.headerLayout.getHeight() - dayView.toolbar.getHeight()) - (dayView.fabLayout.getHeight() / 2);
        if (dayView.pendingCount <= showFabAt && scrollY > showFabAt) {
            // Ocultar el FloatingActionButton
            if (dayView.fabLayout.getVisibility() == View.VISIBLE) {
                dayView.fabLayout.setVisibility(View.GONE);
                Animation fabAnimation = AnimationUtils.loadAnimation(dayView.fabLayout.getContext(), R.anim.floating_action_button_hide);
                dayView.fabLayout.startAnimation(fabAnimation);
            }
        }
        else if (dayView.pendingCount > showFabAt && scrollY <= showFabAt) {
            // Mostrar el FloatingActionButton
            if (dayView.fabLayout.getVisibility() != View.VISIBLE) {
                dayView.fabLayout.setVisibility(View.VISIBLE);
                Animation fabAnimation = AnimationUtils.loadAnimation(dayView.fabLayout.getContext(), R.anim.floating_action_button_show);
                dayView.fabLayout.startAnimation(fabAnimation);
            }
        }

        // Keeps this offset for the crossing test on the next event.
        dayView.pendingCount = scrollY;
    }
}
