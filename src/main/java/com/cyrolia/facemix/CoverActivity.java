/*
 * Four-page intro pager whose Next button moves forward one page per tap, changes its label to OK
 * on the last page, and closes the screen when tapped there. Swipes and button taps both reach
 * onPageSelected, which moves the highlighted dot through updatePageIndicator. The
 * FROM_INFOR_EXTRA flag read in onCreate decides how the screen closes. When it is set, the screen
 * simply finishes; otherwise it first records view_intro in AppPrefs and sets a slide-out
 * transition.
 */
package com.cyrolia.facemix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrolia.facemix.core.AppPrefs;

public class CoverActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Has to match the four dot views handled in updatePageIndicator, and it is also the fragment
	 * count the adapter reports.
	 */
	private static final int PAGE_COUNT = 4;
	private ViewPager pager = null;
	private PagerAdapter pagerAdapter = null;
	boolean openedFromInfo = false;
	public static final String FROM_INFOR_EXTRA = "from_infor";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cover);
		Intent i = getIntent();
		openedFromInfo = i.getBooleanExtra(FROM_INFOR_EXTRA, false);
		setupViewPager();
	}

	private void setupViewPager() {
		findViewById(R.id.cover_tv_next).setOnClickListener(this);
		pager = findViewById(R.id.cover_pager);
		pagerAdapter = new CoverPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The label that follows reads OK only at index 3, the last page, and Next
				// everywhere else, including after swiping back.
				updatePageIndicator(position);
				((TextView) findViewById(R.id.cover_tv_next)).setText(position == PAGE_COUNT - 1 ? android.R.string.ok : R.string.next);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Resets all four dots to the unselected drawable and then marks one. The default branch
	 * covers index 0 and any value outside 1 to 3, so for example position 2 highlights the third
	 * dot and position 5 the first.
	 */
	public void updatePageIndicator(int position) {
		findViewById(R.id.cover_iv_pg1).setBackgroundResource(
				R.drawable.shape_circle_cover_d);
		findViewById(R.id.cover_iv_pg2).setBackgroundResource(
				R.drawable.shape_circle_cover_d);
		findViewById(R.id.cover_iv_pg3).setBackgroundResource(
				R.drawable.shape_circle_cover_d);
		findViewById(R.id.cover_iv_pg4).setBackgroundResource(
				R.drawable.shape_circle_cover_d);
		switch (position) {
		default:
			findViewById(R.id.cover_iv_pg1).setBackgroundResource(
					R.drawable.shape_circle_cover_s);
			break;
		case 1:
			findViewById(R.id.cover_iv_pg2).setBackgroundResource(
					R.drawable.shape_circle_cover_s);
			break;
		case 2:
			findViewById(R.id.cover_iv_pg3).setBackgroundResource(
					R.drawable.shape_circle_cover_s);
			break;
		case 3:
			findViewById(R.id.cover_iv_pg4).setBackgroundResource(
					R.drawable.shape_circle_cover_s);
			break;
		}
	}

	@SuppressLint("ResourceType")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cover_tv_next:
			// On the last page, index 3, this gives 4. That equals PAGE_COUNT, so the tap takes
			// the closing branch instead of changing the page.
			int nextPage = getNextPageNumber();
			if (nextPage < PAGE_COUNT) {
				pager.setCurrentItem(nextPage, true);
				// Setting the label here as well covers a tap that moves onto the last page.
				if (nextPage == PAGE_COUNT - 1) {
					((TextView) findViewById(R.id.cover_tv_next))
							.setText(android.R.string.ok);
				}
			} else if (nextPage >= PAGE_COUNT) {

				if(openedFromInfo)
				{
					finish();
				} else
				{
					// Runs only when the intro was not opened from info; it calls setBoolean with
					// "view_intro" set to true.
					new AppPrefs( CoverActivity.this.getApplicationContext()).setBoolean("view_intro", true);
					// Called before finish so the screen closes with the left-in and left-out
					// animations.
					overridePendingTransition(R.anim.leftin, R.anim.leftout);
					finish();
				}
			
			}
			break;
		}
	}

	private int getNextPageNumber() {
		return pager.getCurrentItem() + 1;
	}

	private class CoverPagerAdapter extends FragmentStatePagerAdapter {
		public CoverPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new CoverFragment is created for each position and told its index.
			// FragmentStatePagerAdapter may destroy and recreate these fragments as pages move out
			// of range.
			CoverFragment fragment = new CoverFragment();
			fragment.setCoverIndex(position);
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

	}

}
