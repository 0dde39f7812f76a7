/*
 * Looks up localized strings by key in the progress.message.client.prBundle resource, which is
 * loaded on the first lookup. getResource tries a ResourceBundle lookup first, then instantiates
 * the class by name. If both fail, the shared flag makes every later lookup return the key itself.
 * An exception from getTranString also yields the key.
 */
package progress.message.client;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

   static ProgressResources bundle = null;
   static boolean resourceLoadFailed = false;

   static public ProgressResources getResource(String className) {
		  Object o = null;
		  try {
				 o = ResourceBundle.getBundle(className);
		  } catch (Throwable e) {
				 try {
						o = Class.forName(className).newInstance();
				 }
				 catch (Exception ee) {
						resourceLoadFailed = true;
				 }
		  }

		  return (ProgressResources) o;

   }

   final static public String getString(String key) {
		  if (resourceLoadFailed)
				return (key);
		  if (bundle == null) {
				 bundle = getResource("progress.message.client.prBundle");
				 if (resourceLoadFailed)
						return (key);
		  }
		  String str = null;
		  try {
				 str = bundle.getTranString(key);
		  }
		  catch (Exception e) {
				 str = key;
		  }

		  return (str);
   }

}
