/*
 * Shows the picture named by the "url" argument and shares it to a WeChat chat when the button is
 * tapped. onCreateView stores the inflated root in v so that subclasses can call it first and then
 * find their own views. sendToWX is the common send path they reuse.
 */
package com.telribex.expression.dialogfragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.telribex.expression.R;
import com.telribex.expression.utils.ImageLoaderUtils;

/**
 * 显示参数url对应的表情，并分享到微信
 */
public class ShareDialogFragment extends DialogFragment {

	static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Set by onCreateView; null until it has run.
	 */
	protected View v;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.dialog_share, container, false);
		// The arguments must hold "url"; without arguments or without the key this throws.
		String arg = getArguments().getString("url");
		// 已下载表情的file://地址经过Uri.encode，显示和分享前还原成真实的文件路径
		final String url = arg.startsWith("file://") ? Uri.decode(arg) : arg;
		new ImageLoaderUtils(getActivity()).displayImage(url,
				(ImageView) v.findViewById(R.id.iv_share_img), -1);
		v.findViewById(R.id.tv_share_wechat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				WXImageObject imgObj = new WXImageObject();
				imgObj.imageUrl = url;
				sendToWX(new WXMediaMessage(imgObj));
				dismiss();
			}
		});
		return v;
	}

	/**
	 * 通过MainActivity注册的微信appId发送给微信好友
	 */
	protected void sendToWX(WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// WXSceneSession sends to a single chat rather than to moments or favorites.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		// A new API object is created for each send, using the id in WX_APP_ID.
		WXAPIFactory.createWXAPI(getActivity(), WX_APP_ID, true).sendReq(req);
	}
}
