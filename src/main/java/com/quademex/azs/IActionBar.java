/*
 * Contract a tab fragment fulfils so the hosting activity can read its title, toolbar buttons,
 * drawer availability and drawer menu adapter.
 */
package com.quademex.azs;

import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

public interface IActionBar {
    String getTitle();

    boolean leftButtonEnabled();

    boolean rightButtonEnabled();

    void rightButtonPressed();

    void leftButtonPressed();

    Drawable getRightButtonIcon();

    boolean rightDrawerEnabled();

    boolean leftDrawerEnabled();

    ArrayAdapter<?> getMenuAdapter();
}
