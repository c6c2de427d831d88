/*
 * Supplies the spinner rows for a list of string labels. getView builds the label for the closed
 * spinner, and getDropDownView builds each row of the open list; both fill a TextView with
 * getItem(position). Both observer methods have empty bodies, so no DataSetObserver is ever
 * attached and item changes trigger no observer callbacks.
 */
package com.qualevik.identityx.sdk;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Spinner adapter of page labels that ignores data set observers. */
public class PageSpinnerAdapter extends ArrayAdapter<String> {
	public PageSpinnerAdapter(Context context, int resource) {
		super(context, resource);
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in. A recycled view is reused as
        // it is, and the cast below relies on it being a TextView inflated here.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView tv = (TextView) convertView;
        tv.setText(getItem(position));
        return tv;
    }

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
    }

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) View.inflate(getContext(), android.R.layout.simple_spinner_item, null);
        tv.setText(getItem(position));
		return tv;
	}
}
