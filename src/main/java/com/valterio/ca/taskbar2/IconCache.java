/*
 * Keeps the package manager and the launcher large icon density, both fixed in the constructor.
 * Every public lookup ends in the same fallback chain: first the resource at that density, then,
 * for activities, the package manager's own icon, then the system default app icon. Nothing is
 * stored between calls.
 */
package com.valterio.ca.taskbar2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Loads activity and resource icons at the launcher icon density. Never returns null: a failed
 * lookup gives the default app icon.
 */
public class IconCache {

	private final Context mContext;
	private final PackageManager mPackageManager;
	private final int mIconDpi;

	public IconCache(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mIconDpi = am.getLauncherLargeIconDensity();
	}

	private Drawable getDefaultIcon() {
		return mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
	}

	// The drawable at launcher density, or null when it cannot be loaded.
	private Drawable loadIcon(Resources resources, int iconId) {
		try {
			// getDrawableForDensity exists only from API 15, so older devices get the drawable at
			// the resources' own density.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				return resources.getDrawableForDensity(iconId, mIconDpi);
			return resources.getDrawable(iconId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	public Drawable getFullResIcon(Resources resources, int iconId) {
		Drawable d = loadIcon(resources, iconId);
		return d != null ? d : getDefaultIcon();
	}

	public Drawable getFullResIcon(ResolveInfo info) {
		return getFullResIcon(info.activityInfo);
	}

	public Drawable getFullResIcon(ActivityInfo info) {
		Drawable d = null;
		try {
			// The app's own Resources are needed, since the icon id refers to that package and not
			// to this one.
			Resources resources = mPackageManager.getResourcesForApplication(info.applicationInfo);
			int iconId = info.getIconResource();
			// An icon id of 0 means the activity names no icon resource, so the density lookup is
			// skipped.
			if (iconId != 0)
				d = loadIcon(resources, iconId);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Also reached when the package cannot be found or the density load failed, since loadIcon
		// on ActivityInfo may still find an icon, for instance the application's.
		if (d == null)
			d = info.loadIcon(mPackageManager);
		return d != null ? d : getDefaultIcon();
	}
}
