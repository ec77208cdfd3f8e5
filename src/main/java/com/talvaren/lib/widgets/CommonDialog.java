/*
 * Centered modal dialog with a title, a message and up to two buttons, built from a layout and a
 * dialog style looked up by name through ResourceUtils. The constructor inflates and caches the
 * views and sizes the window, and the setters fill them in before show.
 */
package com.talvaren.lib.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;

public final class CommonDialog extends Dialog
{
    private Context       context;
    private View          contentView;
    private TextView      titleView;
    private TextView      messageView;
    private Button        positiveButton;
    private Button        negativeButton;
	
    public CommonDialog(Context paramContext)
    {
       this(paramContext, ResourceUtils.getStyle(paramContext, "talvaren_dialog"));
       
    }
    
    private CommonDialog(Context paramContext, int paramInt)
    {
        super(paramContext, paramInt);
        context = paramContext;
        contentView = LayoutInflater.from(context).inflate(ResourceUtils.getLayout(context, "talvaren_layout_common_dialog"),null);
        android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, layoutParams);
        titleView = (TextView) contentView.findViewById(ResourceUtils.getId(context, "text_title"));
        messageView = (TextView) contentView.findViewById(ResourceUtils.getId(context, "dialog_message"));
        positiveButton = (Button) contentView.findViewById(ResourceUtils.getId(context, "positive_button"));
        negativeButton = (Button) contentView.findViewById(ResourceUtils.getId(context, "negative_button"));
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The window is the screen width less a named dimension resource; for example, a 1080 px
        // screen and a 200 px offset give an 880 px wide dialog.
        int i = displayMetrics.widthPixels - context.getResources().getDimensionPixelOffset(ResourceUtils.getDimen(context, "talvaren_px_160"));
        Window window = getWindow();
        android.view.WindowManager.LayoutParams layoutParams1 = window.getAttributes();
        // The attributes are changed on the object from getWindow() and written back with
        // setAttributes, so the width and the zero y offset take effect.
        window.setGravity(Gravity.CENTER);
        layoutParams1.y = 0;
        layoutParams1.width = i;
        window.setAttributes(layoutParams1);
        return;
    }

    public final void setMessage(String paramString)
    {
        messageView.setText(paramString);
    }

    /**
     * An overload for String, not an override of Dialog.setTitle(CharSequence). Empty or null text
     * leaves the title view untouched, so an earlier title stays.
     */
    public final void setTitle(String paramString)
    {
        if (!TextUtils.isEmpty(paramString))
        {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(paramString);
        }
    }

    /**
     * Setting a button is what makes it visible; a button that is never set keeps the visibility
     * its layout gives it.
     */
    public final void setPositiveButton(String paramString,android.view.View.OnClickListener paramOnClickListener) {
        positiveButton.setText(paramString);
        positiveButton.setOnClickListener(paramOnClickListener);
        positiveButton.setVisibility(View.VISIBLE);
    }

    public final void setNegativeButton(String paramString,android.view.View.OnClickListener paramOnClickListener)
    {
    	negativeButton.setText(paramString);
        negativeButton.setOnClickListener(paramOnClickListener);
        negativeButton.setVisibility(View.VISIBLE);
    }
}
