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
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;
import com.telribex.expression.R;
import com.telribex.expression.more.MoreActivity;

/**
 * Holds two tabs, downloaded and liked, and passes refresh calls on to them.
 */
public class Personal extends Fragment {
	
	private View v;
	private Context mContext;
	private static final String[] CONTENT = new String[] { "已下载","我的喜欢"};
	private Fragment[] fms;
	private TextView tvMore;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.personal, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		return v;
	}

	private void initViews() {
		// The adapter is built from the activity's fragment manager, not the child manager, and
		// reads fms only when a page is asked for, after fms is filled below; a page the manager
		// kept from before takes its place in fms.
		FragmentPagerAdapter adapter = new PersonalAdapter(getActivity().getSupportFragmentManager());
		ViewPager pager = (ViewPager) v.findViewById(R.id.vp_personal);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator)v.findViewById(R.id.tpi_personal);
		indicator.setViewPager(pager);
		// The order of fms must follow CONTENT: index 0 is Downloaded and index 1 is ILiked, and
		// the refresh methods rely on that.
		fms = new Fragment[CONTENT.length];
		fms[0] = new Downloaded();
		fms[1] = new ILiked();
		tvMore = (TextView) v.findViewById(R.id.tv_personal_more);
	}
	
	private void setListeners() {
		tvMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mContext, MoreActivity.class));
			}
		});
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
		public Object instantiateItem(ViewGroup container, int position) {
			// A re-created screen gets back the pages the fragment manager kept, so fms follows
			// the page that is shown and the refresh calls reach it.
			fms[position] = (Fragment) super.instantiateItem(container, position);
			return fms[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
	
	public void refreshDownload() {
		// The downloaded tab reloads by calling its onResume directly.
		fms[0].onResume();
	}
	
	public void refreshILike(String flag, int...id) {
		((ILiked) fms[1]).refreshILike(flag, id);
	}
	
}
