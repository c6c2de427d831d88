/*
 * Feeds a list view with provider rows. The count and items come straight from the supplied list,
 * and getView fills each row's icon and name from the provider at that position, reusing a
 * recycled row when the list view passes one in.
 */
package com.qualevik.identityx.sdk.service;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.identityx.api.IXProvider;
import com.qualevik.identityx.sdk.R;

import java.util.List;

public class ProviderAdapter extends BaseAdapter  {
	
	private Context context;
	private List<IXProvider> items;
	
	public ProviderAdapter(Context context, List<IXProvider> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LinearLayout l = (LinearLayout) view;

		// A new row is inflated only when no recycled row is given; a recycled row must be a
		// LinearLayout or the cast above throws.
		if (l == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			l = (LinearLayout) inflater.inflate(R.layout.list_item_provider, parent, false);
		}

		IXProvider item = (IXProvider) getItem(position);

		if (item != null) {

			ImageView icon = (ImageView)l.findViewById(R.id.icon);
			TextView name = (TextView) l.findViewById(R.id.name);
			
			byte[] logoData = item.getIcon();
			// Missing icon data, or data of 20 bytes or fewer, hides the icon instead of decoding
			// it. Longer data is decoded and shown, which also makes a recycled row's hidden icon
			// visible again.
			if (icon != null && logoData != null && logoData.length > 20) {
				icon.setImageBitmap(BitmapFactory.decodeByteArray(logoData, 0, logoData.length));
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			
			if(name != null) {
				name.setText(item.getName());
			}

		}

		return l;
	}
}
