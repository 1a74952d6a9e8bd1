/*
 * Builds each screen in a fixed order: onCreate lets the subclass set its layout through the
 * setContentView() hook, and only then looks up the toolbar in that layout. onPostCreate then
 * colours the toolbar with the theme's colorPrimary, picks black or white to contrast with it, and
 * queues onDelayedAdLoad behind the current main-thread work. Retained objects across
 * configuration changes go only through onRetainCustomNonConfigurationInstance.
 */
package com.valvotia.blackpinksong;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, puts the toolbar in
 * place of the action bar and hands the subclass the toolbar's colours once the screen is built.
 */
public abstract class AndromoActivity extends Activity {

	// Checks the name of the theme an activity runs with
	public static class ThemeChecker {
		private String themeName;

		public boolean check(Activity activity, String name) {
			// The theme name is read once and kept for every later call, even with another
			// activity; it is set to "" first so a failed lookup is not retried.
			if (themeName == null) {
				themeName = "";
				try {
					ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
					int themeId = info.getThemeResource();
					if (themeId != 0) {
						themeName = activity.getResources().getResourceEntryName(themeId).toLowerCase();
					}
				}
				catch (PackageManager.NameNotFoundException | RuntimeException e) {
					themeName = "";
				}
			}
			// The match is a case-insensitive substring test, so an empty name always matches.
			return themeName.contains(name.toLowerCase());
		}
	}

	private Toolbar toolbar;

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	// Sets the screen's layout
	protected abstract void setContentView();

	protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {
			// This must follow setContentView(), since findViewById searches the layout that hook
			// set; a layout without R.id.toolbar leaves toolbar null and skips the colouring in
			// onPostCreate.
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);

				ActionBar actionBar = getActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The subclass has built its views by now
		if (toolbar != null) {
			int toolbarColor = ThemeUtil.getColor(this, R.attr.colorPrimary);
			toolbar.setBackgroundColor(toolbarColor);

			// Weighted brightness in 0..1; pure red (255,0,0) gives 0.299, which is not above 0.5,
			// so the contrast colour is white.
			double luminance = (0.299 * Color.red(toolbarColor) + 0.587 * Color.green(toolbarColor) + 0.114 * Color.blue(toolbarColor)) / 255;
			onToolbarSwatchReady(toolbarColor, luminance > 0.5 ? Color.BLACK : Color.WHITE);
		}

		// Posting delays the call until the current main-thread message is done, and the
		// isFinishing() check skips it for a screen already closing.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);

		if (toolbar != null) {
			toolbar.setTitle(titleId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
