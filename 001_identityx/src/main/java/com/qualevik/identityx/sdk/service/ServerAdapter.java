/*
 * Lists server configurations by name and marks in bold the one whose device gateway matches the
 * gateway the shared service uses now. Count and items come from the supplied list, with a null
 * list acting as empty, and rows are reused when the list view passes one in.
 */
package com.qualevik.identityx.sdk.service;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.ServerConfiguration;

import java.util.List;

public class ServerAdapter extends BaseAdapter {

	private Context context;
	private List<ServerConfiguration> configurations;

	public ServerAdapter(Context context, List<ServerConfiguration> configurations) {
		this.context = context;
		this.configurations = configurations;
	}

	@Override
	public int getCount() {
		if (configurations == null) {
			return 0;
		} else {
			return configurations.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (configurations != null) {
			return configurations.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LinearLayout l = (LinearLayout) view;

		if (l == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			l = (LinearLayout) inflater.inflate(R.layout.list_item_server, parent, false);
		}

		ServerConfiguration configuration = (ServerConfiguration) getItem(position);

		if (configuration != null) {
			
			TextView name = (TextView) l.findViewById(R.id.name);

			if(name != null) {
				IXService service = IXService.getInstance(context);
				
				// The match ignores letter case. A non-matching server gets normal weight
				// explicitly, so a recycled row that was bold for the current server is reset.
				if (configuration.getDeviceGateway().equalsIgnoreCase(service.getDeviceGateway())) {
					name.setTypeface(null, Typeface.BOLD);
				} else {
					name.setTypeface(null, Typeface.NORMAL);
				}

				name.setText(configuration.getName());
			}

		}

		return l;
	}
}
