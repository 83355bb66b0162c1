package com.zaldelin.tucky.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.fragments.TutorialPageFragment;
import com.zaldelin.tucky.utils.GaTracker;

/**
 * Swipeable tutorial with one page per PAGES entry, where a close control appears on the last
 * page. In startup mode, closing leads home and Back on the first page does nothing.
 */
public class TutorialActivity extends FragmentActivity {

    /**
     * Callers set this to true only right after sign-in; settings passes false.
     */
    public static final String EXTRA_STARTUP_TUTORIAL = "com.e-takescare.tucky.STARTUP_TUTORIAL";

    /**
     * Layouts of the tutorial pages, in display order.
     */
    private static final int[] PAGES = {
            R.layout.fragment_tutorial_page_led,
            R.layout.fragment_tutorial_page_adh,
            R.layout.fragment_tutorial_page_temperature,
            R.layout.fragment_tutorial_page_cloud
    };

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * Whether the tutorial is shown right after login, in which case it leads to the home screen.
     */
    private boolean mStartupTutorial = false;
    private TextView mCloseTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mStartupTutorial = getIntent().getBooleanExtra(EXTRA_STARTUP_TUTORIAL, false);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.ui_tutorial);
        mPager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Fades the close control in while swiping from the second-to-last page toward the
                // last. With four pages that is position 2, and positionOffset goes from 0 to 1,
                // giving alpha 0 to 1.
                if(position == PAGES.length - 2)
                {
                    mCloseTutorial.setVisibility(View.VISIBLE);
                    mCloseTutorial.setAlpha(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // After a page settles, the control is visible only on the last page (index 3 of
                // 4).
                if(position == PAGES.length - 1)
                {
                    mCloseTutorial.setVisibility(View.VISIBLE);
                    mCloseTutorial.setAlpha(1);
                }
                else
                {
                    mCloseTutorial.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mCloseTutorial = findViewById(R.id.ui_tutorial_close);
        mCloseTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Startup mode replaces the whole task with home, so Back cannot reach the
                // tutorial or login. Otherwise the tutorial just closes, back to settings.
                if(mStartupTutorial)
                {
                    Intent loginIntent = new Intent(TutorialActivity.this, HomeActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                }
                else
                {
                    finish();
                }
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // The dots follow the pager; true refreshes them when the adapter changes.
        tabLayout.setupWithViewPager(mPager, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        GaTracker.getInstance().setScreen("tutorial");

    }

    @Override
    public void onBackPressed() {
        // On the first page of the startup tutorial, Back is ignored.
        if (mPager.getCurrentItem() == 0) {
            // On the first step, let the system handle Back unless this is the startup tutorial.
            if(!mStartupTutorial)
                super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * A pager adapter that provides one TutorialPageFragment per entry of PAGES, in sequence.
     */
    public class TutorialAdapter extends FragmentStatePagerAdapter {
        TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            // The ARG_PAGE_LAYOUT_ID argument carries a layout resource id, not a page index.
            args.putInt(TutorialPageFragment.ARG_PAGE_LAYOUT_ID, PAGES[position]);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Empty titles keep the tab dots free of text.
            return "";
        }
    }
}
