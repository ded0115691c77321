/*
 * Lets the user type feedback text and posts it to the server, then returns to MoreActivity once
 * the reply reports success. A tap on submit checks the text, shows a progress dialog, fills the
 * shared GenerateParams builder and starts an AsyncTaskUtils POST. The reply comes back through
 * TaskCompleted, which closes the dialog and picks a toast. The dialog is kept in a field so that
 * callback can close it, and MobclickAgent session calls are paired in onResume and onPause.
 */
package com.telribex.expression.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;
import com.telribex.expression.more.MoreActivity;
import com.telribex.expression.utils.AsyncTaskUtils;
import com.telribex.expression.utils.CustomProgressDialog;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.LogUtils;

public class Feedback extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted {
	
	private static final String TAG = "Feedback";
	private CustomProgressDialog cpd;
	private EditText etContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initViews();
	}

	private void initViews() {
		etContent = (EditText) findViewById(R.id.et_feedback_content);
	}
	
	/**
	 * One handler serves both the back and submit buttons, chosen by the tapped view's id; any
	 * other id does nothing.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.tv_feedback_back:
			startActivity(new Intent().setClass(this, MoreActivity.class));
			break;

		case R.id.tv_feedback_submit:
			String content = etContent.getText().toString();
			// Only an empty string is refused; text made only of spaces is sent as it is.
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, R.string.content_no_empty, Toast.LENGTH_SHORT).show();
			} else {
				requestServer(content);
			}
			break;
			
		default:
			break;
		}
	}
	
	private void requestServer(String content) {
		cpd = new CustomProgressDialog();
		cpd.show(getSupportFragmentManager(), "progress");
		
		// The builder is filled before create() is called, so the body built below carries this
		// content along with whatever setDefaultClient adds.
		GenerateParams.setParams(new String[]{"content"},
				new String[]{content});
		GenerateParams.setDefaultClient();
		AsyncTaskUtils at = new AsyncTaskUtils(this, 
				ExpressionApplication.url, 
				new String[]{"f", "body"},
				new String[]{"feedBack", GenerateParams.create()},
				0);
		at.requestService(AsyncTaskUtils.POSTREQUEST);
	}

	@Override
	public void TaskCompleted(Object result, int flag) {
		// The dialog is closed before any branch runs, so it goes away on a network failure, an
		// error code and success alike.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		
		if (result == null) {
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		} else {
			LogUtils.v(TAG, "result = " + result);
			JSONObject jsonObj = JSON.parseObject(result.toString());
			if (jsonObj.getIntValue("code") != 0) {
				Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jsonObj2 = jsonObj.getJSONObject("data");
				// Only the string "true" in data.success counts as success; any other value shows
				// the failure toast.
				if (jsonObj2.getString("success").equals("true")) {
					startActivity(new Intent().setClass(this, MoreActivity.class));
					Toast.makeText(this, R.string.submit_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.submit_fail, Toast.LENGTH_SHORT).show();
				}
			}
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
