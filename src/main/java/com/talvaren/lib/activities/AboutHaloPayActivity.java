/*
 * Shows a static about screen inside the base activity's content container: createContentView
 * inflates its layout into the supplied group, then configures the shared title bar with a back
 * arrow that goes back, a visible right icon and a localized title.
 */
package com.talvaren.lib.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;

public class AboutHaloPayActivity extends TalvaRenBaseActivity {

    static {
        AboutHaloPayActivity.class.getSimpleName();
    }

    private View rootView;

    @Override
    protected final View createContentView(ViewGroup viewGroup) {
        final AboutHaloPayActivity activity = this;
        // Because a parent group is passed, inflate attaches the layout to it and returns that
        // parent, so rootView is the content container rather than the about layout itself.
        rootView = LayoutInflater.from(activity).inflate(GridPayTypeAdapter.ResourceUtils.getLayout(activity, "talvaren_layout_about_halopay_activity"), viewGroup);
        titleBar.getLeftImage().setVisibility(View.VISIBLE);
        titleBar.getLeftImage().setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                activity.onBackPressed();
            }
        });
        titleBar.getRightImage().setVisibility(View.VISIBLE);
        titleBar.setTitle(activity.getString(GridPayTypeAdapter.ResourceUtils.getString(activity, "talvaren_about_halopay")));
        return rootView;
    }
}
