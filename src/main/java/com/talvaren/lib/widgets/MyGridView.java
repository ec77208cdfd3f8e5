/*
 * GridView subclass whose constructors and layout and measure overrides only forward to GridView,
 * so it lays out exactly like a plain GridView.
 */
package com.talvaren.lib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView
{
    public MyGridView(Context context)
    {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    public MyGridView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
    }

    protected void onLayout(boolean flag, int i, int j, int k, int l)
    {
        super.onLayout(flag, i, j, k, l);
    }

    protected void onMeasure(int i, int j)
    {
        super.onMeasure(i, j);
    }
}
