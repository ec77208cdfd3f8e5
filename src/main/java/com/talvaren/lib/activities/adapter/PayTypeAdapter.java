/*
 * Binds a list of PayType models to list rows that show a logo and a name. The row layout is
 * inflated by name through GridPayTypeAdapter.ResourceUtils, and its views are cached in a
 * ViewHolder kept as the row's tag. The logo address is the session's localized "staticurl" string
 * followed by the pay type's logo name, loaded through ImageLoadHelper.
 */
package com.talvaren.lib.activities.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.session.PaySession;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public final class PayTypeAdapter extends BaseAdapter {
	private Context context;
	/**
	 * getView casts each item to PayType, so the list must hold only PayType objects.
	 */
	private List items;
	
	public PayTypeAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {		
		ViewHolder holder;
		if (convertView == null) {
			holder =  new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(GridPayTypeAdapter.ResourceUtils.getLayout(context , "talvaren_paytype_listitem"), null);
			convertView.findViewById(GridPayTypeAdapter.ResourceUtils.getId(context , "pay_type_layout"));
			holder.icon = (NetworkImageView) convertView.findViewById(GridPayTypeAdapter.ResourceUtils.getId(context , "paytype_icon"));
			holder.name = (TextView) convertView.findViewById(GridPayTypeAdapter.ResourceUtils.getId(context , "paytype_name"));
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The address is the prefix joined directly to the logo name, so "img/" and "card.png"
		// give "img/card.png". When the prefix is empty, nothing is set on the icon.
		PayType type = (PayType) items.get(position);
		if (!TextUtils.isEmpty(type.getLogoName())) {
			PaySession session = PaySession.getInstance();
			String staticUrl = session.getLocalizedString("staticurl", context);
			if (!TextUtils.isEmpty(staticUrl)) {
				ImageLoadHelper.loadImage(context, holder.icon, staticUrl + type.getLogoName());
			}
		}
		else {
			holder.icon.setDefaultImageResId(GridPayTypeAdapter.ResourceUtils.getDrawable(context , "talvaren_icon_paytype_default"));
			holder.icon.setImageUrl(null, null);
		}
		holder.name.setText(type.getPayTypeName());
		
		return convertView;
	}
	
	/**
	 * Keeps the row's icon and name views so that a recycled row skips the findViewById lookups.
	 */
	final class ViewHolder {
		public NetworkImageView icon;
		public TextView name;
	}
}
