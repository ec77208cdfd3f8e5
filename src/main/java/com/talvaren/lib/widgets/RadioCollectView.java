/*
 * Collection row that turns the model's separator-joined list value into a row of equally weighted
 * radio buttons. The checked button's text is kept as the collected value, and each change is
 * reported to EventTracker.
 */
package com.talvaren.lib.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.ElementField;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.widgets.model.CollectModel;

import java.util.HashMap;

public final class RadioCollectView extends CollectView
{
	/**
	 * No initializers: both fields are assigned in createContent, which runs from the superclass
	 * constructor, and an initializer would overwrite them afterwards.
	 */
	private String selectedValue;
	private RadioGroup radioGroup;

	public RadioCollectView(Context context, CollectModel model)
	{
		super(context, model);
	}
	protected final View createContent(ViewGroup parent)
	{
		int i = 0;
		// Inflating with a parent attaches the layout and returns the parent, so the lookups below
		// search the whole content area.
		View view = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(context, "talvaren_layout_collect_radio_view"), parent);
		radioGroup = ((RadioGroup)view.findViewById(ResourceUtils.getId(context, "collect_view_radio_group")));

		if (model.getListValue() != null){
			// split takes a regular expression; an empty list value yields one button with empty
			// text.
			String[] values = (model.getListValue()).split(ElementField.SEPARATOR);

			if (values != null)
			{
				int j = values.length;

				while (i < j)
				{
					RadioButton radioButton = (RadioButton)LayoutInflater.from(this.context).inflate(ResourceUtils.getLayout(this.context, "talvaren_layout_collect_radiobutton"), null);
					radioButton.setText(values[i]);
					RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.weight = 1.0F;
					radioButton.setLayoutParams(layoutParams);
					this.radioGroup.addView(radioButton, i);

					// The first button is checked before the listener is attached, so this default
					// never fires a tracking event.
					if (i == 0)
					{
						radioButton.setChecked(true);
						this.selectedValue = radioButton.getText().toString();
					}

					i++;
				}

				this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public final void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// The button is looked up by id in this view's tree, so selectedValue
						// follows each user change.
						RadioButton checkedButton = (RadioButton)RadioCollectView.this.findViewById(checkedId);
						RadioCollectView.this.selectedValue = checkedButton.getText().toString();

						HashMap params = new HashMap();
						// Sends the element id as a string and the selected text with event code
						// "10303".
						params.put("elementId", new StringBuilder().append(RadioCollectView.this.model.getId()).toString());
						params.put("elementValue", RadioCollectView.this.selectedValue);
						EventTracker.track("10303", params);
					}
				});
			}
		}

		return view;
	}

	/**
	 * Null when the model has no list value, since no button was ever checked.
	 */
	public final String getValue()
	{
		return this.selectedValue;
	}
}
