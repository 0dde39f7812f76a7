package progress.message.zclient;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {
	static ProgressResources bundle = null;
	static boolean bundleUnavailable = false;
	public static ProgressResources getResource(String name) {
		// This local variable shadows the static field, so getResource never caches the bundle
		// itself.
		Object bundle = null;
		try {
			bundle = ResourceBundle.getBundle(name);
		} catch (Throwable e) {
			try {
				// Used only when ResourceBundle lookup throws; the name is then treated as a class
				// to instantiate.
				bundle = Class.forName(name).newInstance();
			}
			catch (java.lang.Exception new_e) {
				// The flag is never cleared, so from now on getString returns every key
				// untranslated.
				bundleUnavailable = true;
			}
		}
		return (ProgressResources) bundle;
	}
	/*
	 * retrieve the string based on the key from the resource controller for the cli 
	 * 
	 */
	// will return key back when there is no translation
	// key will be the default english language of the cli
	public static final String getString(String key) {
		if (bundleUnavailable) {
			return key;
		}
		if (bundle == null) {
			bundle = getResource("progress.message.zclient.prBundle");
			if (bundleUnavailable) {
				return key;
			}
		}
		String tran_val = key;
		try {
			// Any lookup exception falls back to the key itself.
			tran_val = bundle.getTranString(key);
		} catch (Exception e) {
			// should not get here, return original key
			return key;
		}
		return(tran_val);
	}
}
