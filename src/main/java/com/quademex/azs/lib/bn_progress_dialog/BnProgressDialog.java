/*
 * Shows a modal dialog holding only a spinning progress bar. The bar is tinted with the app's
 * accent color and framed by a rounded, outlined background.
 */
package com.quademex.azs.lib.bn_progress_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quademex.azs.R;

public class BnProgressDialog extends Dialog {

    BnProgressDialog(Context context) {
        super(context, R.style.NewDialog);
    }

    /**
     * Builds, shows and returns the dialog in one call, so the caller keeps the instance to
     * dismiss it later. The MULTIPLY filter tints the indeterminate spinner's drawable. The same
     * 20-pixel padding on every side keeps the spinner inside the rounded frame.
     */
    public static BnProgressDialog show(Context context) {
        final BnProgressDialog dialog = new BnProgressDialog(context);
        final ProgressBar pb = new ProgressBar(context);
        Drawable progressDrawable = pb.getIndeterminateDrawable();
        Resources resources = context.getResources();
        progressDrawable.setColorFilter(resources.getColor(R.color.bn_color2), PorterDuff.Mode.MULTIPLY);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(20);
        shape.setStroke(2, resources.getColor(R.color.bn_color2));
        shape.setColor(resources.getColor(R.color.bn_progress_circle_bg_color));
        pb.setBackground(shape);
        int pad = 20;
        pb.setPadding(pad, pad, pad, pad);

        final ViewGroup.LayoutParams pbParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(pb, pbParams);
        dialog.show();
        return dialog;
    }
}
