/*
 * Hosts two tabbed pages in a ViewPager with a TabPageIndicator, titled from CONTENT, plus header
 * buttons for the more screen and for sharing the app. The page fragments are created once in
 * initViews and kept in fms, which the adapter returns by position, so tab index and fms index
 * always match. refreshDownload and refreshILike reach the first and second page directly through
 * the same array.
 */
package com.telribex.expression.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TabPageIndicator;
import com.telribex.expression.R;
import com.telribex.expression.dialogfragment.ShareAppDialogFragment;
import com.telribex.expression.more.MoreActivity;

public class Mine extends Fragment {

	/**
	 * Tab titles; the length of this array sets both the page count and the size of fms.
	 */
	private static final String[] CONTENT = new String[] { "我的贴图", "我的主题" };

	private View v;
	
	private Context mContext;
	
	private Fragment[] fms;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_mine, container, false);
		mContext = this.getActivity();
		initViews();
		setListeners();
		return v;
	}

	private void initViews() {
		// The adapter reads fms only when the pager asks for a page, so fms must be filled before
		// any page is created.
		FragmentPagerAdapter adapter = new PersonalAdapter(getActivity().getSupportFragmentManager());
		ViewPager pager = (ViewPager) v.findViewById(R.id.vp_personal);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) v.findViewById(R.id.tpi_personal);
		indicator.setViewPager(pager);
		
		// Index 0 holds MyTexture and index 1 holds MyTheme; getItem, refreshDownload and
		// refreshILike all rely on this order.
		fms = new Fragment[CONTENT.length];
		fms[0] = new MyTexture();
		fms[1] = new MyTheme();
		
	}

	private void setListeners() {
		v.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MoreActivity.class));
			}
		});
		
		v.findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ShareAppDialogFragment dialogFragment = new ShareAppDialogFragment();
				dialogFragment.show(getActivity().getSupportFragmentManager(), "share_app");
			}
		});
	}
	
	/**
	 * Calls onResume on the first page directly, outside the lifecycle. fms is null until
	 * initViews has run, so callers must wait until onCreateView has finished.
	 */
	public void refreshDownload() {
		fms[0].onResume();
	}
	
	/**
	 * Passes the flag and any number of ids to the second page, cast to ILiked.
	 */
	public void refreshILike(String flag, int...id) {
		((ILiked) fms[1]).refreshILike(flag, id);
	}

	private class PersonalAdapter extends FragmentPagerAdapter {
		public PersonalAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fms[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT; for example, position 3 with two titles
			// gives index 1.
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
	
}
