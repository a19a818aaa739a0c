/*
 * Shows a tabbed screen of four news lists, each a NewsListFragment built with its own category
 * key ("news", "editorial", "yojana", "big-picture") and a tab label taken from string resources.
 * onCreate fills the adapter's two parallel lists, fragments and titles, entry by entry in the
 * same order, then hands the adapter to the ViewPager, whose TabLayout draws one tab per page. The
 * toolbar's up arrow acts as back.
 */
package com.evsario.insight.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.activity.BaseActivity;
import app.ui.fragment.NewsListFragment;

import com.google.android.material.tabs.TabLayout;
import com.evsario.insight.R;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity {
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public NewsPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        // The tabs are linked before the adapter is set; the TabLayout picks up the adapter when
        // setAdapter runs below and builds its tabs then.
        tabLayout.setupWithViewPager(viewPager);
        // Keeps two pages on each side of the current one alive, so with four tabs at most one
        // page has its view torn down, e.g. page 3 while page 0 is shown.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());
        // Each fragments entry is followed by its title so that index i in both lists describes
        // the same page.
        pagerAdapter.fragments.add(NewsListFragment.newInstance("news"));
        pagerAdapter.titles.add(getString(R.string.label_in_news));
        pagerAdapter.fragments.add(NewsListFragment.newInstance("editorial"));
        pagerAdapter.titles.add(getString(R.string.label_editorial));
        pagerAdapter.fragments.add(NewsListFragment.newInstance("yojana"));
        pagerAdapter.titles.add(getString(R.string.label_magazine));
        pagerAdapter.fragments.add(NewsListFragment.newInstance("big-picture"));
        pagerAdapter.titles.add(getString(R.string.label_rstv));

        viewPager.setAdapter(pagerAdapter);
    }

    public static class NewsPagerAdapter extends FragmentPagerAdapter {

        public ArrayList<Fragment> fragments = new ArrayList<>();
        public ArrayList<String> titles = new ArrayList<>();

        public NewsPagerAdapter(FragmentManager fm) {
            // Only the visible page's fragment is moved to the resumed state; the neighbours kept
            // alive stay merely started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        // Number of pages
        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        // Tab title of the page at the given position
        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the end of titles falls back to "Unknown" instead of throwing.
            if (titles != null && titles.size() > position) {
                return titles.get(position);
            } else {
                return "Unknown";
            }
        }

        // Fragment of the page at the given position
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the back dispatcher, so it behaves like the system
        // back button.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
