/*
 * Web view whose constructors all pass the caller's context through getFixedContext before it
 * reaches WebView, so the view is built on a context made with a fresh Configuration rather than
 * on the caller's context itself.
 */
package com.quademex.azs.lib.ui.bn_webview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Компонент веб страница с контекстом на пустой конфигурации
 */

public class BnWebView extends WebView {
    public BnWebView(Context context) {
        super(getFixedContext(context));
    }

    public BnWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public BnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    public BnWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Получение контекста с общей конфигурацией
     * @return Контекст с новой конфигурацией
     */
    public static Context getFixedContext(Context context) {
        // Returns a new context on each call; getContext() on the view then gives this derived
        // context, not the one passed in.
        return context.createConfigurationContext(new Configuration());
    }
}
