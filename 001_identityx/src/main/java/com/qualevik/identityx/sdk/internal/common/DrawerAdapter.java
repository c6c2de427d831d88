/*
 * Provides drawer labels through an ArrayAdapter whose getItemId returns the caller's id for each
 * position rather than the position. The ids list must be at least as long as the items list.
 */
package com.qualevik.identityx.sdk.internal.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<String> {

	private List<Integer> itemIds;
	
	public DrawerAdapter(Context context, int resourceId, List<String> items, List<Integer> ids) {
		super(context, resourceId, items);
		itemIds = ids;
	}
		
	public long getItemId(int position) {
		return itemIds.get(position).intValue();
	}

}
