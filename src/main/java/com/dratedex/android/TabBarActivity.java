package com.dratedex.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.dratedex.android.fragments.AdviseFragment;
import com.dratedex.android.fragments.MyListFragment;
import com.dratedex.android.fragments.OnMapFragment;
import com.dratedex.android.fragments.SettingsFragment;

/**
 * The main screen: tabs Advise (0), My list (1), Map (2) and Settings (3). The pager adapter keeps
 * the default behaviour, so each fragment learns through setUserVisibleHint when its page shows.
 */
public class TabBarActivity extends AppCompatActivity implements AdviseFragment.OnAdviseEventSelectedListener,
        MyListFragment.OnMyListEventItemSelectedListener, OnMapFragment.OnMapItemSelectedListener {

    private static final int[] TAB_TITLES = {R.string.tab_advise, R.string.tab_my_list, R.string.tab_map, R.string.tab_settings};

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_bar);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return AdviseFragment.newInstance();
                    case 1:
                        return MyListFragment.newInstance();
                    case 2:
                        return OnMapFragment.newInstance();
                    default:
                        return SettingsFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);

        selectTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectTab(intent);
    }

    private void selectTab(Intent intent) {
        viewPager.setCurrentItem(intent.getIntExtra(AdviseFirebaseMessagingService.TAB_SELECTED, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != AdviseFragment.REQUEST_LOCATION_PERMISSION) return;

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AdviseFragment) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((AdviseFragment) fragment).setLocationAllowed();
                } else {
                    ((AdviseFragment) fragment).setLocationNotAllowed();
                }
            }
        }
    }

    /**
     * The Advise counter shows as the action bar's subtitle, e.g. "3/12".
     */
    @Override
    public void adviseEventSelected(String position, String totalCount) {
        getSupportActionBar().setSubtitle(position + "/" + totalCount);
    }

    @Override
    public void MyListEventItemSelected() {
    }

    @Override
    public void OnMapItemSelected(LatLng location) {
    }
}
