package com.talvaren.lib.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.ElementField;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.widgets.model.CollectModel;

import java.util.HashMap;

public final class RadioCollectView extends CollectView
{
	private String selectedValue;
	private RadioGroup radioGroup;

	public RadioCollectView(Context paramContext, CollectModel paramCollectModel)
	{
		super(paramContext, paramCollectModel);
	}
	protected final View createContent(ViewGroup paramViewGroup)
	{
		int i = 0;
		int payMode = ImageLoadHelper.payMode;
		View localView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(context, "talvaren_layout_collect_radio_view"), paramViewGroup);
		radioGroup = ((RadioGroup)localView.findViewById(ResourceUtils.getId(context, "collect_view_radio_group")));

		if (model.getListValue() != null){
			String[] arrayOfString = (model.getListValue()).split(ElementField.SEPARATOR);

			if (arrayOfString != null)
			{
				int j = arrayOfString.length;

				while (i < j)
				{
					RadioButton radioButton = (RadioButton)LayoutInflater.from(this.context).inflate(ResourceUtils.getLayout(this.context, "talvaren_layout_collect_radiobutton"), null);
					radioButton.setText(arrayOfString[i]);
					RadioGroup.LayoutParams localLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					localLayoutParams.weight = 1.0F;
					radioButton.setLayoutParams(localLayoutParams);
					this.radioGroup.addView(radioButton, i);

					if (i == 0)
					{
						radioButton.setChecked(true);
						this.selectedValue = radioButton.getText().toString();
					}

					i++;
				}

				this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public final void onCheckedChanged(RadioGroup paramAnonymousRadioGroup, int paramAnonymousInt)
					{
						RadioButton localRadioButton = (RadioButton)RadioCollectView.this.findViewById(paramAnonymousInt);
						RadioCollectView.this.selectedValue = localRadioButton.getText().toString();

						HashMap localHashMap = new HashMap();
						localHashMap.put("elementId", new StringBuilder().append(RadioCollectView.this.model.getId()).toString());
						localHashMap.put("elementValue", RadioCollectView.this.selectedValue);
						EventTracker.track("10303", localHashMap);
					}
				});
			}
		}

		return localView;
	}

	public final String getValue()
	{
		return this.selectedValue;
	}
}
