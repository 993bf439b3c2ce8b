package com.valmelia.hap;

/**
 * Loads a URL in the HMI web view; posted to the UI thread by HmiAppManager.
 */
final class LoadUrlTask implements Runnable {
	final HmiAppManager manager;
	final String url;

	LoadUrlTask(HmiAppManager manager, String url) {
		this.manager = manager;
		this.url = url;
	}

	@Override
	public void run() {
		// WebView calls belong on the UI thread, which is why HmiAppManager posts this task there.
		A.getInstance().webView.loadUrl(url);
	}
}
