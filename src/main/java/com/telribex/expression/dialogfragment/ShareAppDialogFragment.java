/*
 * Dialog with one WeChat button that shares the app as a text message rather than an image. It
 * uses its own layout but reuses sendToWX from ShareDialogFragment to send.
 */
package com.telribex.expression.dialogfragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.telribex.expression.R;

/**
 * 把本应用分享到微信
 */
public class ShareAppDialogFragment extends ShareDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Does not call super.onCreateView, so no "url" argument is needed and no image is loaded.
		v = inflater.inflate(R.layout.dialog_share_app, container, false);
		v.findViewById(R.id.tv_share_wechat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = getString(R.string.share_app_text);
				WXMediaMessage msg = new WXMediaMessage(textObj);
				msg.title = getString(R.string.app_name);
				msg.description = textObj.text;
				sendToWX(msg);
				// Closes the dialog right after handing the request over, without waiting for a
				// result.
				dismiss();
			}
		});
		return v;
	}
}
