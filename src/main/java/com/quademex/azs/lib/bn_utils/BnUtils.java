/*
 * Static helpers used across the app's screens: a cached font, lookup of string resource ids by
 * name, plural word forms chosen by the 1 / 2–4 / 5+ and 11–20 rule, reading streams and assets,
 * and alert dialogs. Each dialog method builds an AlertDialog, shows it, and then passes it to
 * makePrettyDialog, which restyles the views that now exist with the cached font, app colors and
 * icons. The HTTP error path sends token timeouts to a logout dialog whose OK button posts a
 * logout notification. The dialog methods cast the Context to Activity, so callers must pass an
 * Activity.
 */
package com.quademex.azs.lib.bn_utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.R;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class BnUtils {

    /**
     * Process-wide cache filled on the first regularFont call; every later call returns this same
     * Typeface whatever Context is passed.
     */
    private static Typeface mFont;

    /**
     * Loads the font from the APK assets only once; if the asset is absent, createFromAsset throws
     * on that first call.
     */
    public static Typeface regularFont(Context context) {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "NeoSansPro-Regular.otf");
        }
        return mFont;
    }

    /*
	 * Возвращает ID ресурса по его имени
	 *
	 * @param resourceName имя ресурса
	 * @param resourceClass класс ресурсов
	 */
    public static int getResourceId(String resourceName, Class<?> resourceClass) {
        try {
            // Reads a static int field of the given generated resource class, such as R.string, so
            // the name must match the resource key exactly and be declared in that class itself.
            Field idField = resourceClass.getDeclaredField(resourceName);
            // The field is static, so the object passed to getInt is ignored.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unknown name, prints the trace and yields -1, which
            // Context.getString then rejects with Resources.NotFoundException.
            return -1;
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream; neither stream is closed here, and an error
     * silently stops the copy, leaving the output with whatever was already written.
     */
    private static void copyStream(InputStream input, OutputStream output) {
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = input.read(buffer, 0, bufferSize)) != -1){
                output.write(buffer, 0, len);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes with the platform default charset and returns the text read so far if copying fails;
     * the caller still owns and must close the input stream.
     */
    public static String convertStreamToString(InputStream stream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyStream(stream, bytes);

        String result = bytes.toString();
        try {
            bytes.close();
        } catch (IOException e) {}

        return result;
    }

    public static final String NOTIFICATION_CONTROL_PANEL_DASHBOARD = "kNotificationControlPanelDashboard";

    public static final String NOTIFICATION_CONTROL_PANEL_VERIFY_SKIP = "kNotificationControlPanelVerifySkip";

    /**
     * Picks the plural form from the integer part of n and appends it to n printed with two
     * decimals. Keys are word plus "_single", "_two" and "_multiple"; all of them must exist,
     * because "_two" is always fetched first as the default. Examples: 21.5 gives 21, last digit
     * 1, so "_single"; 3.7 gives 3, so "_two"; 105 gives 5, so "_multiple".
     */
    public static String humanize(Context context, float n, String word) {

        int _n = (int)n;

        String desc = context.getString(getResourceId(word + "_two", R.string.class));

        // abs keeps negative counts in the same ranges, so -12 becomes 12 and takes "_multiple".
        _n = Math.abs(_n % 100);

        // Remainders 11 to 20 always take the multiple form and override the last-digit rule, so
        // 111 gives "_multiple" even though it ends in 1.
        if (_n >= 11 && _n <= 20) {
            desc = context.getString(getResourceId(word + "_multiple", R.string.class));
        } else {

            _n = _n % 10;
            if (_n == 0) {
                desc = context.getString(getResourceId(word + "_multiple", R.string.class));
            } else if (_n > 4) {
                desc = context.getString(getResourceId(word + "_multiple", R.string.class));
            } else if (_n == 1) {
                desc = context.getString(getResourceId(word + "_single", R.string.class));
            }
        }

        // %.2f follows the default locale, so the decimal separator may be a comma.
        String format = "%.2f";
        return String.format(format, n) + " " + desc;
    }

    /**
     * Returns only n formatted with two decimals; the plural keys must still resolve, because
     * getString runs for them.
     */
    public static String humanizeVal(Context context, float n, String word) {

        int _n = (int)n;

        String desc = context.getString(getResourceId(word + "_two", R.string.class));

        _n = _n % 100;

        if (_n >= 11 && _n <= 20) {
            desc = context.getString(getResourceId(word + "_multiple", R.string.class));
        } else {

            _n = _n % 10;
            if (_n == 0) {
                desc = context.getString(getResourceId(word + "_multiple", R.string.class));
            } else if (_n > 4) {
                desc = context.getString(getResourceId(word + "_multiple", R.string.class));
            } else if (_n == 1) {
                desc = context.getString(getResourceId(word + "_single", R.string.class));
            }
        }

        String format = "%.2f";
        return String.format(format, n);
    }

    /**
     * Uses the same plural choice as humanize, but returns only a leading space and the word,
     * without the number.
     */
    public static String humanizeUnit(Context context, float n, String word) {

        int _n = (int)n;

        String desc = context.getString(getResourceId(word + "_two", R.string.class));

        _n = Math.abs(_n % 100);

        if (_n >= 11 && _n <= 20) {
            desc = context.getString(getResourceId(word + "_multiple", R.string.class));
        } else {

            _n = _n % 10;
            if (_n == 0) {
                desc = context.getString(getResourceId(word + "_multiple", R.string.class));
            } else if (_n > 4) {
                desc = context.getString(getResourceId(word + "_multiple", R.string.class));
            } else if (_n == 1) {
                desc = context.getString(getResourceId(word + "_single", R.string.class));
            }
        }

        return " " + desc;
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view nothing happens.
     */
    public static void hideKeyboard(Activity activity) {

        InputMethodManager inputManager = (InputMethodManager)
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View focusedView = activity.getCurrentFocus();

        if(null != focusedView) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Styles only those tabs that contain the standard android.R.id.title TextView; custom tab
     * views without it keep their look and background.
     */
    public static void stylizeFragmentTabHost(Context context, FragmentTabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();
        for(int i = 0; i < tabWidget.getChildCount(); ++i) {
            View tab = tabWidget.getChildAt(i);
            TextView tv = (TextView)tab.findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTypeface(BnUtils.regularFont(context));
                tab.setBackgroundResource(R.drawable.tab_indicator_ab_bn);
            }
        }
    }

    /**
     * A title of bn_success gets the platform info icon; any other title gets the theme's alert
     * icon. An empty title string is skipped, so no title is set. Nothing is shown while the
     * Activity is finishing.
     */
    public static void showAlertDialog(Context context, int messageTitleId, String message) {

        TypedValue typedValue = new TypedValue();
        if (messageTitleId == R.string.bn_success) {
            typedValue.resourceId = android.R.drawable.ic_dialog_info;
        } else {
            context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        }

        if (!((Activity) context).isFinishing()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            if (!TextUtils.isEmpty(context.getString(messageTitleId))) {
                builder.setTitle(messageTitleId);
            }

            builder.setMessage(message)
                    .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.setIcon(typedValue.resourceId);
            android.app.AlertDialog alert = builder.create();

            alert.show();
            // Runs after show() because the dialog's title, message and buttons exist only once it
            // has been shown.
            makePrettyDialog(alert);
        }
    }

    /**
     * Both token-timeout codes end in the forced logout dialog instead of an error message. The
     * internal-error and overload codes get their own texts, and any other code gets the generic
     * HTTP error text.
     */
    public static void showHttpError(Context context, int error) {

        if (error == BnRequestTask.ACCESS_TOKEN_TIMED_OUT) {
            showForceLogoutDialog(context);
            return;
        } else if (error == BnRequestTask.AUTH_TOKEN_TIMED_OUT) {
            showForceLogoutDialog(context);
            return;
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);

        String errorString = context.getString(R.string.bn_http_error);
        switch (error) {
            case BnRequestTask.REQUEST_FAILED_INTERNAL_ERROR:
                errorString = context.getString(R.string.bn_http_error_500);
                break;
            case BnRequestTask.REQUEST_FAILED_OVERLOAD:
                errorString = context.getString(R.string.bn_http_error_503);
                break;
            default:
                break;
        }

        if (!((Activity)context).isFinishing()) {

            AlertDialog alert = new AlertDialog
                .Builder(context)
                .setTitle(R.string.bn_error)
                .setMessage(errorString)
                .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                    }})
                .setIcon(typedValue.resourceId)
                .create();

            alert.show();
            makePrettyDialog(alert);
        }
    }

    /**
     * Shows a fixed error dialog; only pressing OK posts the logout notification, with a null
     * payload, so dismissing it with Back posts nothing.
     */
    public static void showForceLogoutDialog(Context context) {

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);

        if (!((Activity)context).isFinishing()) {

            AlertDialog alert = new AlertDialog
                .Builder(context)
                .setTitle(R.string.bn_error)
                .setMessage(R.string.bn_http_error_password_changed)
                .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        BnObservingService.getInstance().postNotification("kNotificationUserLogout", null);
                    }})
                .setIcon(typedValue.resourceId)
                .create();

            alert.show();
            makePrettyDialog(alert);
        }
    }

    public static void showAlertDialog(Context context, int messageTitleId, int messageId) {
        showAlertDialog(context, messageTitleId, context.getString(messageId));
    }

    /**
     * Inserts the second string into the format with every asterisk removed, for example format
     * "Fill in %s" with "Phone*" gives "Fill in Phone".
     */
    public static String makeFormattedString(Context context, int formatId, int stringId) {
        return String.format(context.getResources().getString(formatId), context.getResources().getString(stringId).replace("*", ""));
    }

    /**
     * True for anything Double.parseDouble accepts, including "NaN", "1e3" and surrounding spaces;
     * a null argument throws NullPointerException instead of returning false.
     */
    public static boolean isNumeric(String str) {
        try
        {
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Finds the platform's internal dialog views by resource name, so each part is restyled only
     * when this platform version provides it, and missing views are skipped. Must be called after
     * show().
     */
    public static void makePrettyDialog(AlertDialog dialog) {
        Context context = dialog.getContext();

        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if(divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(R.color.bn_color2));
        }

        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = (TextView)dialog.findViewById(titleId);
        if(title != null) {
            title.setTextColor(context.getResources().getColor(R.color.bn_color1));
            title.setTypeface(regularFont(context));
            // The icon follows the title text: the bn_success and bn_error titles get the app's
            // own drawables, replacing the icon set by the builder.
            if (title.getText().toString().equals(context.getString(R.string.bn_success))) {
                dialog.setIcon(R.drawable.success);
            } else if (title.getText().toString().equals(context.getString(R.string.bn_error))) {
                dialog.setIcon(R.drawable.error);
            }
        }

        int textViewId = context.getResources().getIdentifier("alertMessage", "id", "android");
        TextView textView = (TextView)dialog.findViewById(textViewId);
        if (textView != null) {
            textView.setTypeface(regularFont(context));
        }

        // getButton returns null for buttons that were never configured, as the negative button is
        // in this file's dialogs.
        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (buttonPositive != null) {
            buttonPositive.setTypeface(regularFont(context));
            buttonPositive.setBackgroundResource(R.drawable.bn_dialog_button);
        }

        Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (buttonNegative != null) {
            buttonNegative.setTypeface(regularFont(context));
            buttonNegative.setBackgroundResource(R.drawable.bn_dialog_button);
        }
    }

    public static void setValue(EditText view, String value) {

        // A null value leaves the current text in place.
        if (value != null) {
            view.setText(value);
        }
    }

    /**
     * Selects the first adapter item equal to value. Items must be Strings or the cast fails, and
     * a null or unmatched value keeps the current selection.
     */
    public static void setValue(Spinner view, String value) {

        for(int i = 0; i < view.getAdapter().getCount(); i ++) {
            if (((String)view.getAdapter().getItem(i)).equals(value)) {
                view.setSelection(i);
                break;
            }
        }
    }

    /**
     * Copies the asset of the same name into the app's private files directory, replacing any
     * earlier copy, then offers a chooser of PDF viewers; if no viewer exists, an error dialog is
     * shown instead.
     */
    public static void openPdf(Context context, String fileName) {

        AssetManager assetManager = context.getAssets();
        File file = new File(context.getFilesDir(), fileName);

        try{

            InputStream in = assetManager.open(fileName);
            OutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
        }

        // A failed copy is ignored and the viewer is still launched on whatever file is there.
        // The file is private: the viewer reads it through the app's FileProvider with a read grant.
        Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intentChooser = Intent.createChooser(intent, context.getString(R.string.control_panel_register_open_file));

        try {
            context.startActivity(intentChooser);
        } catch (ActivityNotFoundException e) {
            showAlertDialog(context, R.string.bn_error, R.string.control_panel_register_error_pdf_reader_not_found);
        }
    }

    /**
     * Reads the asset one byte at a time and decodes it with the default charset. Returns null if
     * the asset cannot be opened, and the bytes read so far if reading fails midway.
     */
    public static String readFromFile(Context context, String name) {

        try {
            InputStream in = context.getResources().getAssets().open(name);

            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

            try {
                int nextByte = in.read();
                while (nextByte != -1) {
                    arrayOutputStream.write(nextByte);
                    nextByte = in.read();
                }
                in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return arrayOutputStream.toString();

        } catch (IOException e) { }

        return null;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; without a dialer app an error dialog is shown.
     */
    public static void makeCall(Context context, String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            showAlertDialog(context, R.string.bn_error, R.string.bn_fail_phone_call);
        }
    }
}
