package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbero.android.variant.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for package, task and view related tasks.
 */
public final class System {

	private System() {
	}

	/**
	 * @param context
	 *            context with the package context's class loader
	 * @param packageName
	 *            the name of application package (not null or empty)
	 * @return application name, or the package name if the application was
	 *         not found
	 */
	public static String getApplicationName(Context context, String packageName) {
		// A null or empty package name is returned unchanged, and so is an unknown package.
		String name = packageName;
		if (packageName != null && packageName.length() != 0) {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(packageName, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			name = (String) (ai != null ? pm.getApplicationLabel(ai)
					: packageName);
		}
		return name;
	}

	/**
	 * @param context the context with the package context's class loader
	 * @param packageName
	 *            the name of application package (not null or empty)
	 * @return application icon (resource id) or 0 if icon was not
	 *            found
	 */
	public static int getApplicationIconId(Context context, String packageName) {
		// Returns 0 for a null, empty or unknown package. It also returns 0 when the application
		// has no icon.
		int iconId = 0;
		if (packageName != null && packageName.length() != 0) {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(packageName, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				return iconId;
			}
			iconId = ai.icon;
		}
		return iconId;
	}

	/**
	 * @param context
	 *            context with the package context's class loader
	 * @return {@link Version} (or version 0 "(Unknown)" if the package was not
	 *         found)
	 */
	public static Version getApplicationVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// With no versionName, the name is "v" plus the code, so code 12 becomes "v12".
			return new Version(
					pi.versionCode,
					pi.versionName != null ? pi.versionName : ("v" + Integer
							.toString(pi.versionCode)));
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return new Version(0, "(Unknown)");
	}

	/**
	 * Unregisters receiver, ignoring any exception
	 * 
	 * @param context
	 *            the context
	 * @param br
	 *            broadcast receiver
	 */
	public static void unregisterReceiverSafely(Context context,
			BroadcastReceiver br) {
		// Null arguments are rejected up front. Any exception from unregisterReceiver itself,
		// including one for a receiver that was never registered, is swallowed.
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		if (br == null)
			throw new IllegalArgumentException("Receiver must not be null");
		try {
			context.unregisterReceiver(br);
		} catch (final Exception e) {
		}
	}

	/**
	 * Creates switchback intent - the one which brings the top activity of the
	 * task started by the given package back to front.
	 * 
	 * @param context
	 *            the context
	 * @param packageName
	 *            the name of application package (not null or empty)
	 * @return switchback intent, or {@code null} if no such task was found
	 */
	public static Intent createSwitchbackIntent(Context context,
			String packageName) {
		Intent switchbackIntent = null;
		if (context == null)
			throw new IllegalArgumentException(
					"Context must not be null or empty");
		if (packageName == null || packageName.length() == 0)
			throw new IllegalArgumentException(
					"Package name must not be null or empty");
		final ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the five most recent tasks are searched.
		final List<ActivityManager.RunningTaskInfo> r = am.getRunningTasks(5);
		if (r != null) {
			ComponentName c = null;
			for (final ActivityManager.RunningTaskInfo t : r) {
				// The first task whose base activity is in the package wins, and its top activity
				// is the one brought back.
				if (t.baseActivity.getPackageName().equals(packageName)) {
					// this is previous activity component
					c = t.topActivity;
					break;
				}
			}
			if (c != null) {
				switchbackIntent = new Intent();
				switchbackIntent.setComponent(c);
				// REORDER_TO_FRONT moves an existing instance of the activity to the front instead
				// of starting a new one.
				switchbackIntent
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
		}
		return switchbackIntent;
	}

	public static List<View> findViewsByClass(View view, Class<?> c) {
		if (view == null)
			throw new IllegalArgumentException("View must not be null");
		if (c == null)
			throw new IllegalArgumentException("View class must not be null");
		final List<View> res = new ArrayList<View>();
		// A ViewGroup is only searched through and never added itself, even when it is an instance
		// of c.
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++)
				res.addAll(findViewsByClass(vg.getChildAt(i), c));
		} else if (c.isInstance(view)) {
			res.add(view);
		}
		return res;
	}

	/**
	 * Sets a list view's height to the total height of its items and
	 * dividers
	 */
	public static void adjustListViewHeight(ListView listView) {
		final ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			// In UNSPECIFIED mode the width is only a hint, so items are not held to the list's
			// width.
			final int listWidth = View.MeasureSpec.makeMeasureSpec(
					listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// Passing a null convertView makes the adapter build a fresh view for every item.
				final View listItem = listAdapter.getView(i, null, listView);
				if (listItem != null) {
					listItem.measure(listWidth, View.MeasureSpec.UNSPECIFIED);
					totalHeight += listItem.getMeasuredHeight();
				}
			}

			final ViewGroup.LayoutParams params = listView.getLayoutParams();
			// There is one divider fewer than the item count. Three items of 50 px with 2 px
			// dividers give 150 + 4 = 154.
			params.height = totalHeight
					+ (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

}
