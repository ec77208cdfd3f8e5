/*
 * Collect field shown as a text input with a clear button; the model sets its text, hint, enabled
 * state, input type and length limit, and getValue reads back what the user typed.
 */
package com.talvaren.lib.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.widgets.model.CollectModel;

public final class TextCollectView extends CollectView
{
	private EditText inputView;
	private OnClearListener clearListener;

	public TextCollectView(Context context, CollectModel model, OnClearListener clearListener)
	{
		super(context, model);
		this.clearListener = clearListener;
	}

	protected final View createContent(ViewGroup parent)
	{
		// The two-argument inflate attaches to parent and returns it, so the lookups search
		// parent.
		View view = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayout(context, "talvaren_layout_collect_text_view"), parent);
		inputView = (EditText) view.findViewById(ResourceUtils.getId(context, "collect_view_input"));
		inputView.setText(model.getValue());
		inputView.setHint(model.getPrompt());
		inputView.setEnabled(model.isEnabled());
		// 0 keeps the input type set by the layout.
		if (model.getKeyboardType() != 0)
			inputView.setInputType(model.getKeyboardType());
		if (model.getMaxLength() > 0)
			inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(model.getMaxLength()) });
		View clearView = view.findViewById(ResourceUtils.getId(context, "collect_view_clear"));
		// A field that cannot be edited has no clear button.
		clearView.setVisibility(model.isEnabled() ? View.VISIBLE : View.GONE);
		clearView.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				inputView.setText("");
				// The listener hears of the clear only after the text is emptied.
				if (clearListener != null)
					clearListener.onClear();
			}
		});
		return view;
	}

	public final void selectByDefault()
	{
		focusLine.setSelected(true);
	}

	public final EditText getInputView()
	{
		return inputView;
	}

	public final String getValue()
	{
		return inputView.getText().toString();
	}

	public interface OnClearListener
	{
		void onClear();
	}
}
