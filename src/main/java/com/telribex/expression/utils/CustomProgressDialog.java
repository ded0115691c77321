/*
 * Shows a bare progress spinner in a translucent dialog without a title bar while the server is
 * called.
 */
package com.telribex.expression.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

/**
 * 请求服务器时显示的进度框
 */
public class CustomProgressDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(new ProgressBar(getActivity()));
		return dialog;
	}

	public boolean isShowing() {
		// getDialog is null until the fragment has created its dialog, so this reports false
		// rather than throwing.
		return getDialog() != null && getDialog().isShowing();
	}
}
