/*
 * Builds a two-tab screen where a TabHost strip and a ViewPager stay in step. Page 0 is
 * NowPlayingContentFragment and page 1 is SongHistoryContentFragment. Choosing a tab moves the
 * pager in onTabChanged, and swiping selects the tab in onPageSelected, which also notifies the
 * OnTabSwipe listener. Tab colours come from the config's accent, text and shade colours, retried
 * every 100 ms while the accent is null. The listener must be set before the view is created,
 * since onCreateView and onPageSelected call it unchecked.
 */
package com.melnetor.m3148f4735;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingFragment extends Fragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener{

	View v;
	private TabHost host;
	private ViewPager viewPager;
	ConfigSingleton config;
	/**
	 * Order matches tab index; index 0 is cast to NowPlayingContentFragment by the cover methods.
	 */
	List<Fragment> fragmentList;
	Timer timer;
	private OnTabSwipe onTabSwipe;

	public interface OnTabSwipe {
		public void onSwipe(boolean enable, long delay, boolean isTabSwipe);
	}

	public void setOnTabSwipeListener(OnTabSwipe l) {
		onTabSwipe = l;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.content_main, container, false);
		config = ConfigSingleton.getInstance();
		// The pager must exist before the tabs, because selecting a tab calls onTabChanged, which
		// moves the pager.
		initViewPager();
		initTabHost();

		// While music plays, the listener is told to enable with a 500 delay and isTabSwipe false.
		if(config.getIsMusicPlaying())
			onTabSwipe.onSwipe(true,500, false);

		String loadTab = null;

		// Only a "loadTab" argument of "SONG HISTORY" changes the start tab. Selecting tab 1 also
		// moves the pager through onTabChanged.
		if (getArguments() != null)
			loadTab = getArguments().getString("loadTab");

		if (loadTab==null) {
			// no tab requested, keep the default one
		} else {
			if (loadTab.equals("SONG HISTORY")) {
				host.setCurrentTab(1);
			}
		}

		return v;
	}


	/**
	 * Works like the poll in NowPlayingContentFragment, but tints the tab strip. All titles get
	 * the accent colour, the selected title gets the text colour, and the strip gets the shade
	 * colour. The selected tab's background is tinted with the accent. It stops on success or on
	 * any exception, such as an unparseable colour.
	 */
	public void callUpdateUITask() {
		final Handler handler = new Handler();
		timer = new Timer();
		TimerTask updateMetadata = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(config.getAccentColor()!=null) {
								for (int i = 0; i < host.getTabWidget().getChildCount(); i++) {
									TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
									tv.setTextColor(Color.parseColor(config.getAccentColor()));
								}
								TextView tv = (TextView) host.getCurrentTabView().findViewById(android.R.id.title);
								tv.setTextColor(Color.parseColor(config.getTextColor()));
								host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
								host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

								timer.cancel();
							}
						} catch (Exception e) {
							timer.cancel();
						}
					}
				});
			}

		};
		timer.schedule(updateMetadata, 0, 100);
	}


	private void initTabHost() {
		host = (TabHost)v.findViewById(R.id.tabHost);
		host.setup();

		//Tab 1
		TabHost.TabSpec tabSpec = host.newTabSpec("NOW PLAYING");
		// Tabs only act as indicators; each gets an empty view, and the pager shows the real
		// pages.
		tabSpec.setContent(new TabContent(getActivity()));
		tabSpec.setIndicator("NOW PLAYING");
		host.addTab(tabSpec);

		//Tab 2
		tabSpec = host.newTabSpec("SONG HISTORY");
		tabSpec.setContent(new TabContent(getActivity()));
		tabSpec.setIndicator("SONG HISTORY");
		host.addTab(tabSpec);


		if( config.getAccentColor()!=null)  {
			for (int i = 0; i < host.getTabWidget().getChildCount(); i++) {
				TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
				tv.setTextColor(Color.parseColor(config.getAccentColor()));
			}
			TextView tv = (TextView) host.getCurrentTabView().findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor(config.getTextColor()));
			host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
			host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
		} else {
            callUpdateUITask();
        }

        // Registered after the tabs are added, so the first selection made by addTab does not
        // reach onTabChanged.
        host.setOnTabChangedListener(this);
	}

	/**
	 * Returns null until onCreateView has built the tabs.
	 */
	public Fragment getCurrentFragment(){
		if(host!=null)
			return fragmentList.get(host.getCurrentTab());
		else
			return null;
	}

	public class TabContent implements TabHost.TabContentFactory {
		Context context;
		public TabContent(Context mContext){
			context = mContext;
		}

		@Override
		public View createTabContent(String tag) {
			View view = new View(context);
			view.setMinimumHeight(0);
			view.setMinimumWidth(0);
			return view;
		}
	}

	private void initViewPager() {
		viewPager = (ViewPager) v.findViewById(R.id.view_pager);
		fragmentList = new ArrayList<>();

		Fragment fragment = new NowPlayingContentFragment();
		fragmentList.add(fragment);

		fragment = new SongHistoryContentFragment();
		fragmentList.add(fragment);

		// The child fragment manager keeps the pages nested inside this fragment.
		MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList);
		viewPager.setAdapter(myFragmentPagerAdapter);
		viewPager.addOnPageChangeListener(this);
	}

	//reload song cover
	public void reloadUI(String URL){
		NowPlayingContentFragment frag = (NowPlayingContentFragment)fragmentList.get(0);
		frag.reloadCover(URL);
	}


	//show song cover
	public void showFragmentCover(boolean animated){
		NowPlayingContentFragment frag = (NowPlayingContentFragment)fragmentList.get(0);
		frag.showCover(animated);
	}

	//hide song cover
	public void hideFragmentCover(){
		NowPlayingContentFragment frag = (NowPlayingContentFragment)fragmentList.get(0);
		frag.hideCoverNoAnimation();
	}

	@Override
	public void onDestroyView() {
		if (timer != null)
			timer.cancel();
		super.onDestroyView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		host.setCurrentTab(position);
		// The listener gets enable true only for page 0, with no delay and isTabSwipe true. This
		// does not loop with onTabChanged, because both TabHost and ViewPager ignore a reselection
		// of the current index.
		onTabSwipe.onSwipe((position == 0), 0, true);

		// Calls onResume on the page-1 fragment from the adapter each time that page is selected.
		if (position == 1) {
			Fragment frag = ((MyFragmentPagerAdapter) viewPager.getAdapter()).getItem(position);
			if (frag != null)
				frag.onResume();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Moves the pager, then recolours the titles and the selected tab background. The strip
		// background is set only during setup or polling.
		int selectedPage = host.getCurrentTab();
		viewPager.setCurrentItem(selectedPage);
		if (config.getAccentColor() == null)
			return; // the colours are applied by callUpdateUITask once they come in

		for(int i=0;i<host.getTabWidget().getChildCount();i++) {
			TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor(config.getAccentColor()));
		}
		TextView tv = (TextView) host.getCurrentTabView().findViewById(android.R.id.title);
		tv.setTextColor(Color.parseColor(config.getTextColor()));
		host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
	}

}
