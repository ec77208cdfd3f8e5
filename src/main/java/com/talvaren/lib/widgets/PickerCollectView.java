/*
 * Collect field shown as a spinner whose options come from splitting the model's list value;
 * getValue gives the selected option.
 */
package com.talvaren.lib.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.ElementField;
import com.talvaren.lib.widgets.model.CollectModel;

public final class PickerCollectView extends CollectView
{
	private Spinner picker;

	public PickerCollectView(Context context, CollectModel model)
	{
		super(context, model);
	}

	protected final View createContent(ViewGroup parent)
	{
		// inflate with a parent attaches the layout and returns the parent, so the lookup below
		// searches the whole parent.
		View view = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(context, "talvaren_layout_collect_picker_view"), parent);
		picker = (Spinner) view.findViewById(ResourceUtils.getId(context, "collect_view_picker"));
		if (model.getListValue() != null)
			picker.setAdapter(new ArrayAdapter<String>(context, ResourceUtils.getLayout(context, "talvaren_selcountry_listitem"), model.getListValue().split(ElementField.SEPARATOR)));
		picker.setEnabled(model.isEnabled());
		return view;
	}

	public final String getValue()
	{
		// null when nothing is selected, as with no list value.
		return (String) picker.getSelectedItem();
	}
}
