/*
 * Builds a bottom-anchored, full-width dialog listing country names and reports a tap to a
 * listener. build() creates the dialog, so it must come before setCancelable,
 * setCanceledOnTouchOutside and show, and setData must come before show for rows to appear. show
 * fills the list and caps its height at five rows. A row tap or the cancel view dismisses the
 * dialog.
 */
package com.talvaren.lib.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;

import java.util.List;

public final class CountrySelectDialog
{

    private Context         context;
    private Dialog          dialog;
    private Display         display;
    private TextView        cancelView;
    private ListView        listView;
    private OnCountrySelectedListener listener;
    private List countries;

    public CountrySelectDialog(Context context)
    {
        this.context = context;
        display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public final CountrySelectDialog build()
    {
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayout(context,"talvaren_select_country_dialog"), null);
        // A minimum width of the full display width, together with bottom-left gravity and zero
        // x/y, puts the sheet flush along the bottom edge.
        view.setMinimumWidth(display.getWidth());
        listView = (ListView)view.findViewById(ResourceUtils.getId(context,"country_list"));
        view.findViewById(ResourceUtils.getId(context,"tv_title"));
        cancelView = (TextView)view.findViewById(ResourceUtils.getId(context,"tv_cancel"));
        cancelView.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                dialog.dismiss();
            }
        }
);
        dialog = new Dialog(context,ResourceUtils.getStyle(context,"SelectCountryDialogStyle"));
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        window.setAttributes(layoutParams);
        return this;
    }

    /**
     * Only turns cancelling on; nothing here turns it back off.
     */
    public final CountrySelectDialog setCancelable()
    {
        dialog.setCancelable(true);
        return this;
    }

    public final CountrySelectDialog setCanceledOnTouchOutside()
    {
        dialog.setCanceledOnTouchOutside(true);
        return this;
    }

    public final CountrySelectDialog setData(List list, OnCountrySelectedListener onCountrySelectedListener)
    {
        countries = list;
        listener = onCountrySelectedListener;
        return this;
    }

    public final void show()
    {
        // With null or empty data, no adapter or click listener is set, but the dialog still
        // shows.
        if (countries != null && countries.size() > 0)
        {
            int count = countries.size();
            // An ArrayAdapter given only a layout id needs that layout's root to be a TextView,
            // which the click handler relies on when it casts the row.
            ArrayAdapter listAdapter = new ArrayAdapter(context, ResourceUtils.getLayout(context,"talvaren_selcountry_listitem"), countries);
            listView.setAdapter(listAdapter);
            // Five or more rows get a fixed height; fewer keep the list's own layout height.
            if (count >= 5)
            {
                // limit the list to five visible rows
                View view = listView.getAdapter().getView(0, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs, so the first row reports its natural
                // height.
                view.measure(0, 0);
                int rowsHeight = 5 * view.getMeasuredHeight();
                android.view.ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                // Five rows plus four dividers (shifting by 2 multiplies by 4); for example, 100
                // px rows and 2 px dividers give 508 px.
                layoutParams.height = rowsHeight + (listView.getDividerHeight() << 2);
                listView.setLayoutParams(layoutParams);
            }
            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                public final void onItemClick(AdapterView parent, View view, int position, long id)
                {
                    // listener comes from setData and must be non-null by the time a row is
                    // tapped.
                    listener.onCountrySelected((String)((TextView)view).getText(), position);
                    dialog.dismiss();
                }
            }
);
        }
        dialog.show();
    }


    public interface OnCountrySelectedListener
    {
        public abstract void onCountrySelected(String name, int position);
    }
}
