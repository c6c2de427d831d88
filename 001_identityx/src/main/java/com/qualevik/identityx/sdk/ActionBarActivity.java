/*
 * Base activity that shows fragment pages in a ViewPager and keeps the action bar tabs, a
 * drop-down list and the window title in step with the current page. Subclasses call addPage in
 * order, and each call appends to the parallel fragments and titles lists, the drop-down adapter
 * and, in tab mode, the tab bar, so a page's index is the same in all of them. Swipes, tab taps
 * and drop-down picks all reach selectPage. selectPage moves the pager, updates the title and
 * tells a Refreshable fragment it was selected. refresh and refreshPage pass refresh requests on
 * to Refreshable fragments.
 */
package com.qualevik.identityx.sdk;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ArrayAdapter;

import com.qualevik.identityx.sdk.internal.common.Refreshable;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ActionBarActivity extends FragmentActivity implements ActionBar.TabListener {

    /**
     * Serves the outer activity's fragments and titles lists, so it holds no pages of its own and
     * sees pages from addPage only after notifyDataSetChanged.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Calls refresh on every Refreshable page, whether it is shown or not; other fragments are
         * skipped.
         */
        public void refresh() {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                Fragment fragment = iterator.next();
                if (fragment instanceof Refreshable) {
                    ((Refreshable)fragment).refresh();
                }
            }
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions come from getCount, and titles grows together with fragments in addPage,
            // so every position the pager asks for has a title.
            return titles.get(position);
        }
    }

    /**
     * Parallel lists: index i in fragments, titles, the drop-down adapter and the tab bar all
     * refer to the same page.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ArrayList<String> titles = new ArrayList<String>();

    protected ViewPager view_pager;
    protected PagerAdapter pager_adapter;
    protected ArrayAdapter<String> list_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        // Created before any addPage call can run, since addPage calls notifyDataSetChanged on it.
        pager_adapter = new PagerAdapter(getSupportFragmentManager());

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            // Tabs mode is the default, and addPage only creates tabs while the bar is in this
            // mode, so pages added after a switch through setNavigationMode get no tab.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        view_pager = (ViewPager)findViewById(R.id.pager);
        if (view_pager != null) {
            view_pager.setAdapter(pager_adapter);
            view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // In tab or list mode, selecting the navigation item leads back through
                    // onTabSelected or onNavigationItemSelected to selectPage; standard mode has
                    // no such callback, so selectPage is called directly.
                    if ((actionBar != null) && (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD)) {
                        actionBar.setSelectedNavigationItem(position);
                    } else {
                        selectPage(position);
                    }
                    // Changes the title only in standard mode, where no tab or list shows the page
                    // name.
                    onSetActionBarTitle(position);
                }
            });

            // Gets one entry per page from addPage, in page order, so an item position is also a
            // page index.
            list_adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
            list_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            if (actionBar != null) {
                actionBar.setListNavigationCallbacks(list_adapter, new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                        selectPage(itemPosition);
                        return(true);
                    }
                });
            }
        }
    }

    /**
     * Example: in standard mode, position 1 sets the window title to titles.get(1); in tab and
     * list modes the title is left alone.
     */
    protected void onSetActionBarTitle(int position) {
        ActionBar actionBar = getActionBar();
        if ((actionBar != null) && (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD)) {
            setTitle(titles.get(position));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Relies on pager_adapter from onCreate, so it must not be called before onCreate.
     */
    public void refresh() {
        pager_adapter.refresh();
    }

    /**
     * Refreshes only the visible page; the size check makes an empty page list a no-op, e.g. index
     * 0 with no pages added.
     */
    public void refreshPage() {
        if (view_pager != null) {
            int current_page = view_pager.getCurrentItem();
            if (current_page < fragments.size()) {
                Fragment fragment = fragments.get(current_page);
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }
    }

    /**
     * item must be a valid page index, because fragments.get throws otherwise. The order is: move
     * the pager, update the title, then notify the fragment through select.
     */
    public void selectPage(int item) {
        if (view_pager != null) {
            view_pager.setCurrentItem(item);
            onSetActionBarTitle(item);
            Fragment fragment = fragments.get(item);
            if (fragment instanceof Refreshable) {
                ((Refreshable) fragment).select();
            }
        }
    }

    /**
     * Returns 0 when the layout has no pager view, the same value as the first page.
     */
    public int getPage() {
        if (view_pager != null) {
            return(view_pager.getCurrentItem());
        }
        return(0);
    }

    public void setNavigationMode(int mode) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(mode);
        }
    }

    public void setDisplayOptions(int options) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(options);
        }
    }

    /**
     * Returns the activity's own list, so changes made by a caller also change the titles the
     * pager adapter reports.
     */
    public ArrayList<String> getPageTitles() {
        return(titles);
    }

    /**
     * Appends the page at index fragments.size(). The tab added here gets the same position, since
     * tabs are only added here and in page order. notifyDataSetChanged comes last so the pager
     * sees the new count.
     */
    public void addPage(int title_res, Fragment fragment) {
        ActionBar actionBar = getActionBar();
        String title = getResources().getString(title_res);
        fragments.add(fragment);
        titles.add(title);
        list_adapter.add(title);
        if ((actionBar != null) && (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)) {
            actionBar.addTab(
                    actionBar.newTab()
                        .setText(title)
                        .setTabListener(this));
        }
        pager_adapter.notifyDataSetChanged();
    }

    /**
     * A tab's position equals its page index because addPage adds tabs in page order.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        selectPage(tab.getPosition());
    }

    /**
     * Unselecting a tab needs no action; only selection moves the pager.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
