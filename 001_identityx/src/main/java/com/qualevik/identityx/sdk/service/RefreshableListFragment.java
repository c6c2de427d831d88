package com.qualevik.identityx.sdk.service;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualevik.identityx.sdk.internal.common.Refreshable;

/**
 * A list page of the main screen. It keeps ListFragment's own content view, so setEmptyText and
 * setListShown work. refresh() may come from any thread and for pages not yet attached: it does
 * nothing while detached, and subclasses post their view changes to the UI thread.
 */
public abstract class RefreshableListFragment extends ListFragment implements Refreshable {

    private int numberOfItems = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemLongClick((ListView) parent, view, position, id);
                return true;
            }
        });
    }

    /**
     * Called when a row is held down. Does nothing unless overridden.
     */
    public void onListItemLongClick(ListView l, View v, int position, long id) {
    }

    /**
     * Loads the page's content. Called only while the fragment is attached.
     */
    protected abstract void onRefresh();

    @Override
    public void refresh() {
        if (getActivity() == null) {
            return;
        }
        onRefresh();
    }

    /**
     * A page reloads when it is selected.
     */
    @Override
    public void select() {
        refresh();
    }

    @Override
    public int getNumberOfItems() {
        return numberOfItems;
    }

    /**
     * Records the number of items the list shows, as getNumberOfItems reports it.
     */
    protected void setItemCountHeader(int count) {
        numberOfItems = count;
    }
}
