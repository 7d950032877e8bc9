/*
 * Finds this toolbar's view in the activity by its view id and installs it as the support action
 * bar.
 */
package com.norteren.app;

public class Toolbar extends ViewGroup {
	public void setupAsActionBar() {
		androidx.appcompat.widget.Toolbar toolbar = easy.activity
				.findViewById(getIntViewId());
		easy.activity.setSupportActionBar(toolbar);
	}
}
