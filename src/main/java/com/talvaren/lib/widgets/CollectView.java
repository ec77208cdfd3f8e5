package com.talvaren.lib.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.widgets.model.CollectModel;

public class CollectView extends LinearLayout
{

    protected Context context;
    private TextView iconView;
    private LinearLayout contentLayout;
    protected CollectModel model;
    protected View focusLine;

    protected View createContent(ViewGroup viewgroup)
    {
        return null;
    }

    private CollectView(Context context1)
    {
        super(context1);
        context = context1;
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -1));
        LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(context1, "talvaren_layout_collect_view"), this);
        iconView = (TextView)findViewById(ResourceUtils.getId(context1, "input_left_icon"));
        contentLayout = (LinearLayout)findViewById(ResourceUtils.getId(context1, "collect_view_layout"));
        findViewById(ResourceUtils.getId(context1, "layout_collect_view_ll"));
        focusLine = findViewById(ResourceUtils.getId(context, "focus_state_line"));
    }

    public CollectView(Context context1, CollectModel collectmodel)
    {
        this(context1);
        model = collectmodel;
        createContent(contentLayout);
        refresh();
    }

    public final void refresh()
    {
        byte byte0;
        if (model.isShown())
        {
            byte0 = 0;
        } else
        {
            byte0 = 8;
        }
        setVisibility(byte0);
        iconView.setText(model.getTitle());
        focusLine.setEnabled(model.isEnabled());
    }

    public final CollectModel getModel()
    {
        return model;
    }

    public String getValue()
    {
        return null;
    }
}
