/*
 * Non-cancelable progress dialog that swaps ProgressDialog's own content for a custom layout
 * showing a fixed title and a message. The message is kept in a field so it can be set before the
 * dialog is on screen and applied when show runs.
 */
package com.talvaren.lib.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;

public final class LoadingDialog extends ProgressDialog
{
    private Context context;
    private String  message;

    public LoadingDialog(Context paramContext)
    {
        super(paramContext, ResourceUtils.getStyle(paramContext, "talvaren_loading_dialog"));
        message = "";
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        context = paramContext;
       
    }

    /**
     * Only stores the text; it appears on the next show.
     */
    public final void setMessageText(String paramString)
    {
        message = paramString;
    }

    /**
     * Updates the view at once only while showing, because show installs the custom layout; a null
     * argument throws from toString.
     */
    public final void setMessage(CharSequence paramCharSequence)
    {
        message = paramCharSequence.toString();
        if (isShowing())
            ((TextView)findViewById(ResourceUtils.getId(context, "dialog_msg"))).setText(message);
    }

    public final void dismiss()
    {
        try
        {
            super.dismiss();
            return;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    public final void show()
    {
        try
        {
            // ProgressDialog builds its own content during the first show, so the custom layout is
            // set afterwards to replace it.
            super.show();
            
        }catch (Exception localException){
           localException.printStackTrace();
      
        }
        // Runs even when super.show() threw, since that exception is only printed.
        setContentView(ResourceUtils.getLayout(context, "talvaren_loading_dialog"));
        ((TextView)findViewById(ResourceUtils.getId(context, "dialog_msg"))).setText(message);
        ((TextView)findViewById(ResourceUtils.getId(context, "dialog_msg_title"))).setText( ResourceUtils.getStringValue(context, "talvaren_master_title"));
        return;
       
    }
}
