/*
 * Looks up app resources by name in the context's own package. checkResource verifies that a fixed
 * set of string, drawable and string-array names exists, logging each value, and throws on the
 * first missing one. The other methods resolve a single name to an id or a string.
 */
package jp.valdefen.app;

import android.content.Context;

import java.util.ArrayList;

import jp.valdefen.util.Logger;

/*
 * App Global Resource
 */
public class AppResource {

	/*
	 * String ID list for check resource.
	 */
	private static ArrayList<String> stringResIdList = new ArrayList<String>() {
		{
			// Names are matched against the app package under type "string"; the order here is the
			// order in which they are checked and logged.
			add("app_id_basic");
			add("app_name");
			add("item_name");
			add("notification_title");
			add("promo_tag");
			add("valdefen_app_scheme");
			add("valdefen_app_scheme_host");
			add("url_terms");
		}
	};

	/*
	 * Drawable ID list for check resource.
	 */
	private static ArrayList<String> drawableResIdList = new ArrayList<String>() {
		{
			add("ic_notification0");
			add("ic_notification_large");
		}
	};

	/*
	 * String Array ID list for check resource.
	 */
	private static ArrayList<String> stringArrayResIdList = new ArrayList<String>() {
		{
			add("iab_product");
		}
	};

	/*
	 * Check Resources (String, Drawable, String Array).
	 * Throws RuntimeException if a resource is not found.
	 */
	public static void checkResource(Context context) {
		Logger.eLog("AppResource", "--- Check Start ----");
		for (String stringResName : stringResIdList) {
			// getIdentifier yields 0 when no resource of that name and type exists in the package.
			int resId = context.getResources().getIdentifier(stringResName, "string", context.getPackageName());
			if (resId == 0) {
				// Throwing stops the check at the first missing name, so later names and lists go
				// unchecked.
				throw new RuntimeException("Resource Not Found: R.string." + stringResName + ", in " + context.getPackageName() + ". Check valdefen.aar");
			} else {
				Logger.eLog("AppResource", "R.string." + stringResName + " = " + context.getResources().getString(resId));
			}
		}
		for (String drawableResName : drawableResIdList) {
			int resId = context.getResources().getIdentifier(drawableResName, "drawable", context.getPackageName());
			if (resId == 0) {
				throw new RuntimeException("Resource Not Found: R.drawable." + drawableResName + ", in " + context.getPackageName() + ". Check valdefen.aar");
			} else {
				// Drawables are logged by numeric id, not content.
				Logger.eLog("AppResource", "R.drawable." + drawableResName + " = " + resId);
			}
		}
		for (String stringArrayResName : stringArrayResIdList) {
			int resId = context.getResources().getIdentifier(stringArrayResName, "array", context.getPackageName());
			if (resId == 0) {
				throw new RuntimeException("Resource Not Found: R.array." + stringArrayResName + ", in " + context.getPackageName() + ". Check valdefen.aar");
			} else {
				String[] stringArray = context.getResources().getStringArray(resId);
				// i numbers the entries from 0 so each line shows its array index.
				int i = 0;
				for (String s : stringArray) {
					Logger.eLog("AppResource", "R.array." + stringArrayResName + "[" + i + "] = " + s);
					i++;
				}
			}
		}
		Logger.eLog("AppResource", "--- Check End OK ----");
	}

	/*
	 * Get DrawableResourceId
	 */
	public static int getDrawableResourceId(String resId, Context context) {
		// Returns 0 when the name is not found; callers must check before use.
		return context.getResources().getIdentifier(resId, "drawable", context.getPackageName());
	}

	/*
	 * Get StringResourceId
	 */
	public static int getStringResourceId(String resId, Context context) {
		return context.getResources().getIdentifier(resId, "string", context.getPackageName());
	}

	/*
	 * Get string value
	 */
	public static String getString(String resId, Context context) {
		// An unknown name gives id 0, and Resources.getString then throws
		// Resources.NotFoundException rather than returning null.
		return context.getResources().getString(getStringResourceId(resId, context));
	}

}
