// Stand-in for Simple Facebook (social sign-in library): answers to a publish; only onComplete is
// required.
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener {

	public abstract void onComplete(String postId);

	public void onThinking() {
	}

	public void onException(Throwable throwable) {
	}

	public void onFail(String reason) {
	}
}
