/*
 * Screen for the more menu. Clicks reach clickListeners, which closes the screen or opens
 * Feedback. onResume and onPause report the screen to MobclickAgent.
 */
package com.telribex.expression.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;
import com.telribex.expression.personal.Feedback;

/**
 * 更多：标题栏带返回，进入意见反馈
 */
public class MoreActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
	}

	/**
	 * Ids other than back and feedback fall through to default and do nothing.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.tv_more_back:
			finish();
			break;
		case R.id.tv_more_feedback:
			startActivity(new Intent().setClass(this, Feedback.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so that analytics sees each visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
