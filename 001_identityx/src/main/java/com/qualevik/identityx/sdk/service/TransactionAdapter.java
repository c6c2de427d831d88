/*
 * Adapts a list of transactions to list rows. getCount and getItem read the list and tolerate a
 * null one, and getView fills one row, reusing a recycled row when it is given one. Each field of
 * the row is optional, so the same adapter serves layouts that lack some of the ids.
 * addTransactions grows the shown list in place and tells the list view to redraw.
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

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.DateTime;
import com.qualevik.identityx.sdk.R;

import java.util.Date;
import java.util.List;

/**
 * Shows each IXTransaction as one row of the given layout: provider icon and name, description,
 * result and date (processed, or else created). A null list behaves as an empty one.
 */
public class TransactionAdapter extends BaseAdapter {

	private Context context;
	private List<IXTransaction> items;
	private int rowLayout;

	public TransactionAdapter(Context context, List<IXTransaction> items, int rowLayout) {
		this.context = context;
		this.items = items;
		this.rowLayout = rowLayout;
	}

	/**
	 * Appends a page of transactions to the list shown.
	 */
	public void addTransactions(List<IXTransaction> transactions) {
		// This needs a non-null, modifiable list from the constructor. The constructor kept the
		// caller's list itself, so the caller's list grows too.
		items.addAll(transactions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (items == null ? 0 : items.size());
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused without inflating it again; the root of rowLayout must be a
		// LinearLayout or this cast fails.
		LinearLayout l = (LinearLayout) view;

		if (l == null) {
			l = (LinearLayout) LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}

		IXTransaction item = (IXTransaction) getItem(position);

		if (item != null) {
			ImageView icon = (ImageView) l.findViewById(R.id.icon);
			TextView name = (TextView) l.findViewById(R.id.name);
			TextView description = (TextView) l.findViewById(R.id.description);
			TextView result = (TextView) l.findViewById(R.id.result);
			TextView date = (TextView) l.findViewById(R.id.date);

			if (icon != null) {
				// As in ProviderAdapter, logo data of 20 bytes or less hides the icon.
				byte[] logoData = item.getServiceProviderIcon();
				if (logoData != null && logoData.length > 20) {
					icon.setImageBitmap(BitmapFactory.decodeByteArray(logoData, 0, logoData.length));
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}
			}
			if (name != null) {
				name.setText(item.getServiceProviderName());
			}
			if (description != null) {
				description.setText(item.getTransactionDescription());
			}
			if (result != null) {
				String text = item.getVerificationResult();
				result.setText(text);
				// Visibility is set both ways because rows are recycled; a null or empty result
				// hides the view.
				result.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
			}
			if (date != null) {
				Date time = item.getProcessedTime();
				// For example, a pending transaction with no processed time shows its creation
				// time. With neither time, the text is cleared to empty, so a recycled row keeps
				// no stale date.
				if (time == null) {
					time = item.getCreationTime();
				}
				date.setText(time == null ? "" : DateTime.getFormattedTimeAndDate(time));
			}
		}

		return l;
	}
}
