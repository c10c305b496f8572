/*
 * Holds, for one class in a preference activity hierarchy, its PreferencesXml annotation and, only
 * when annotated, the public addPreferencesFromResource(int) used to load it. An unannotated class
 * leaves both null.
 */
package fennevio.lib.misc.app.helper;

import fennevio.lib.misc.annotations.PreferencesXml;

import java.lang.reflect.Method;

final class PreferencesXmlInfo {

	final Class targetClass;
	final PreferencesXml annotation;
	final Method addPreferencesMethod;

	PreferencesXmlInfo(final Class targetClass) {
		this.targetClass = targetClass;
		this.annotation = (PreferencesXml) targetClass.getAnnotation(PreferencesXml.class);
		Method addMethod = null;
		if (this.annotation != null) {
			try {
                // getMethod also finds inherited public methods, so for PreferenceActivity
                // subclasses the framework's method satisfies it.
                addMethod = targetClass.getMethod("addPreferencesFromResource", Integer.TYPE);
                addMethod.setAccessible(true);
            }catch (NoSuchMethodException e) {
				throw new RuntimeException("Can't find addPreferencesFromResource form " + targetClass.getName());
		}
		}
		this.addPreferencesMethod = addMethod;
	}

}
