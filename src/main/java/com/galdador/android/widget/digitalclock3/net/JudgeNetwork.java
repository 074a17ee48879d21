/*
 * Reports through a singleton whether the device has a connected active network. With no active
 * network, as in airplane mode, getActiveNetworkInfo gives null and the answer is false.
 */
package com.galdador.android.widget.digitalclock3.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class JudgeNetwork {
	private static JudgeNetwork mInstance = null;

	private JudgeNetwork() {
	}

	public static synchronized JudgeNetwork getInstance() {
		if (mInstance == null) {
			mInstance = new JudgeNetwork();
		}
		return mInstance;
	}

	public boolean checkNetwork(Context context) {
		final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = conn.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
