/*
 * Help screen that shows using_tips and closes when the back view is clicked; like MoreActivity,
 * it reports resume and pause to MobclickAgent.
 */
package com.telribex.expression.personal;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;

/**
 * 使用帮助；返回时回到打开它的页面（extra "flag"）
 */
public class UsingTips extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.using_tips);
	}

	public void clickListeners(View v) {
		// Any other clicked view is ignored.
		if (v.getId() == R.id.tv_using_tips_back) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
