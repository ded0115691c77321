/*
 * Extends the share dialog with a favorite toggle for stickers. onCreateView builds the parent
 * dialog first and, unless the "type" argument is "old_emoji", shows the mark for the "favorite"
 * argument. Tapping the mark posts favoriteEmoji or cancelFavoriteEmoji for the "id" argument on a
 * background task. A successful reply flips the local flag and icon and broadcasts the new state
 * in-process so that lists can update their data.
 */
package com.telribex.expression.dialogfragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.telribex.expression.R;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;

import java.util.concurrent.Executors;

/**
 * 分享贴图，并可收藏或取消收藏（参数url、id、favorite）；type为"old_emoji"的表情包图片不能收藏
 */
public class ShareEmojiDialogFragment extends ShareDialogFragment {

	private ImageView ivFavorite;
	/**
	 * Current favorite state; it decides which call the next tap makes and flips only after the
	 * server confirms.
	 */
	private boolean favorite;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Must run first because it sets v, which the lookup below reads.
		super.onCreateView(inflater, container, savedInstanceState);
		if (!"old_emoji".equals(getArguments().getString("type"))) {
			favorite = getArguments().getBoolean("favorite");
			ivFavorite = (ImageView) v.findViewById(R.id.iv_share_favorite);
			ivFavorite.setVisibility(View.VISIBLE);
			ivFavorite.setImageResource(favorite ? R.drawable.icon_30 : R.drawable.icon_31);
			ivFavorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					requestServer();
				}
			});
		}
		return v;
	}

	@SuppressLint("NewApi")
	private void requestServer() {
		// Read as an int; a missing key gives 0.
		final int id = getArguments().getInt("id");
		AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				// Arguments are staged in GenerateParams and read back by create in the call
				// below, so these three calls have to stay together.
				GenerateParams.setParams(new String[] { "emojiId" }, new Object[] { id });
				GenerateParams.setDefaultClient();
				// Reads favorite when the task runs: true sends cancelFavoriteEmoji, false sends
				// favoriteEmoji.
				return HttpUtils.postMethod(ExpressionApplication.url, new String[] { "f", "body" },
						new String[] { favorite ? "cancelFavoriteEmoji" : "favoriteEmoji", GenerateParams.create() });
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A null result is treated as a network failure.
				if (result == null) {
					Toast.makeText(ivFavorite.getContext(), R.string.network_exception, Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
				// Any code other than "0", including a missing code, counts as a failed request.
				if (!"0".equals(jsonObj1.getString("code"))) {
					Toast.makeText(ivFavorite.getContext(), R.string.fail_request, Toast.LENGTH_SHORT).show();
				} else if (jsonObj1.getJSONObject("data").getBooleanValue("result")) {
					favorite = !favorite;
					ivFavorite.setImageResource(favorite ? R.drawable.icon_30 : R.drawable.icon_31);
					// Receivers of "favorite_emoji" get the emoji id and the new state, for
					// example id 5 and true after favoriting.
					Intent intent = new Intent("favorite_emoji");
					intent.putExtra("emoji_id", id);
					intent.putExtra("favorite", favorite);
					// Sent through LocalBroadcastManager, so it stays inside this process.
					LocalBroadcastManager.getInstance(ivFavorite.getContext()).sendBroadcast(intent);
				} else {
					Toast.makeText(ivFavorite.getContext(), R.string.option_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// From Honeycomb on, a new cached thread pool runs the task, so it doesn't queue behind
		// other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}
}
