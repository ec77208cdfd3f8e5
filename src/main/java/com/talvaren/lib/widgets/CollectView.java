/*
 * Base row for a data-collection form. It inflates a layout holding a title view, a content area
 * and a focus line, and lets a subclass build the content area through createContent. It mirrors
 * its CollectModel's shown, title and enabled state through refresh.
 */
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

    private CollectView(Context context)
    {
        super(context);
        this.context = context;
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(context, "talvaren_layout_collect_view"), this);
        iconView = (TextView)findViewById(ResourceUtils.getId(context, "input_left_icon"));
        contentLayout = (LinearLayout)findViewById(ResourceUtils.getId(context, "collect_view_layout"));
        findViewById(ResourceUtils.getId(context, "layout_collect_view_ll"));
        focusLine = findViewById(ResourceUtils.getId(context, "focus_state_line"));
    }

    public CollectView(Context context, CollectModel model)
    {
        this(context);
        this.model = model;
        // Runs inside the superclass constructor, before a subclass's field initializers and
        // constructor body, so subclass fields set here keep their values only if they have no
        // initializer. The return value is ignored.
        createContent(contentLayout);
        refresh();
    }

    /**
     * model must be non-null; a hidden model uses GONE so the row takes no space.
     */
    public final void refresh()
    {
        int visibility;
        if (model.isShown())
        {
            visibility = View.VISIBLE;
        } else
        {
            visibility = View.GONE;
        }
        setVisibility(visibility);
        iconView.setText(model.getTitle());
        focusLine.setEnabled(model.isEnabled());
    }

    public final CollectModel getModel()
    {
        return model;
    }

    /**
     * Returns null here; subclasses override it to report the collected value.
     */
    public String getValue()
    {
        return null;
    }
}
