/*
 * Reflection helpers behind the annotation-based setup of the base activities. Content layouts and
 * preference XML are applied walking from the top of the hierarchy down to the concrete class.
 * View and preference field bindings walk from the concrete class upward, stopping before a given
 * class. Runtime exceptions pass through unchanged, while checked reflection exceptions are
 * wrapped in RuntimeException.
 */
package fennevio.lib.misc.app.helper;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import fennevio.lib.misc.annotations.PreferenceBind;
import fennevio.lib.misc.annotations.ViewBind;
import fennevio.lib.misc.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Stack;

public final class ActivityHelper {

    /**
     * till is an exclusive stop, with null meaning Activity. Example: MyActivity extends
     * ExActivity with till ExActivity scans only MyActivity's fields. If till is not a superclass,
     * the walk ends after Object.
     */
    public static void applyViewBindings(/* @NotNull */final Activity activity, final Class till) {
        if (activity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of fennevio/lib/misc/app/helper/ActivityHelper.applyViewBindings must not be null");
        }
        Class startClass = activity.getClass();
        final Class until = (till == null) ? Activity.class : till;
        while (startClass != null && !startClass.equals(until)) {
	        try {
		        
        	for (final Field field : startClass.getDeclaredFields()) {
       					final ViewBind bindAnn = field.getAnnotation(ViewBind.class);
       					if (bindAnn != null) {
       						
       						// Lets private fields be written.
       						field.setAccessible(true);
       						
       						final View view = activity.findViewById(bindAnn.viewId());
       						// A view that is not found leaves the field unchanged and raises no
       						// error, unlike a required PreferenceBind.
       						if (view != null) {
       							// Buttons get the listener even without clickable. The cast needs
       							// the activity to implement View.OnClickListener, otherwise it
       							// throws ClassCastException.
       							if (bindAnn.clickable() || Button.class.isAssignableFrom(view.getClass())) {
       								view.setOnClickListener((View.OnClickListener) activity);
       							}
       							field.set(activity, view);
       						}
       					}
                		
                	
       		}}catch (Exception e) {
	        	// A runtime exception stops the walk for the remaining fields and classes.
	        	if (e instanceof RuntimeException) {
	        		throw (RuntimeException) e;
	        		}
	        		throw new RuntimeException(e);
       		}
	        
	      
            startClass = startClass.getSuperclass();
        }
    }

    /**
     * Always stops at Activity. Each annotated class causes one setContentView call, top class
     * first, so with two annotated classes the subclass's layout is the one left in place.
     */
    public static void applyContentLayout(final Activity activity) {
        Class currentClass = activity.getClass();
        final Stack<ContentLayoutInfo> classStack = new Stack<ContentLayoutInfo>();
        while (currentClass != null && !currentClass.equals(Activity.class)) {
            // Every class is pushed; ContentLayoutInfo looks up the method only for annotated
            // ones.
            classStack.push(new ContentLayoutInfo(currentClass));
            currentClass = currentClass.getSuperclass();
        }
        try {
            // superclasses first, so the most derived layout is applied last
            while (!classStack.empty()) {
                final ContentLayoutInfo classInfo = classStack.pop();
            	if (classInfo.annotation != null){
            		// The call dispatches to the activity's override, so each applied layout also
            		// runs the view bindings. An exception from setContentView arrives wrapped in
            		// InvocationTargetException and is wrapped again below.
            		classInfo.setContentViewMethod.invoke(activity, classInfo.annotation.layoutResId());
            	} 
            }
        }catch (Exception e) {
        	if (e instanceof RuntimeException) {
        		throw (RuntimeException) e;
        	}
        	throw new RuntimeException("Applying ContentLayout failed",e);
        }
    }

    /**
     * Same walk as the view bindings, but the default stop is PreferenceActivity and the key comes
     * from a string resource.
     */
    public static void applyPreferenceBindings(final PreferenceActivity activity, final Class till) {
        if (activity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of fennevio/lib/misc/app/helper/ActivityHelper.applyPreferenceBindings must not be null");
        }
        Class startClass = activity.getClass();
        final Class until = (till == null) ? PreferenceActivity.class : till;
        while (startClass != null && !startClass.equals(until)) {
	        try {
        	for (final Field field : startClass.getDeclaredFields()) {
        		
        		

        				
        					final PreferenceBind bindAnn = field.getAnnotation(PreferenceBind.class);
        					if (bindAnn != null) {
            					final String prefName = activity.getString(bindAnn.key());
            					
            					
            					final Preference preference = activity.findPreference(prefName);
            					
            					
        						// A missing required preference aborts the remaining fields; an
        						// absent optional one sets the field to null.
        						if (bindAnn.required() && preference == null) {
        							throw new NullPointerException("Field " + field.getName() + " can't be initialized");
        						}
                                  
        						
        						field.setAccessible(true);
        						field.set(activity, preference);
        						// The listener casts need the activity to implement the matching
        						// Preference listener interfaces. An absent optional preference gets none.
        						if (bindAnn.clickListener() && preference != null)
        							preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        						if (bindAnn.changeListener() && preference != null)
        							preference.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) activity);
        					}
    
                        
                    }
        	} catch (Exception e) {
	        	if (e instanceof RuntimeException) {
	        		throw (RuntimeException) e;
	        		}
	        		throw new RuntimeException(e);
       		}
        	
        	
            startClass = startClass.getSuperclass();
        }
    }

    /**
     * Counts annotated classes first: with none nothing happens, and with more than one the method
     * throws before any XML loads.
     */
    public static void applyPreferencesXml(final PreferenceActivity activity) {
        Class currentClass = activity.getClass();
        final Stack<PreferencesXmlInfo> classStack = new Stack<PreferencesXmlInfo>();
        int level = 0;
        while (currentClass != null && !currentClass.equals(PreferenceActivity.class)) {
            final PreferencesXmlInfo classInfo = new PreferencesXmlInfo(currentClass);
            if (classInfo.annotation != null) {
                ++level;
            }
            classStack.push(classInfo);
            currentClass = currentClass.getSuperclass();
        }
        if (level > 0) {
        	try{
            if (level > 1) {
                throw new RuntimeException("PreferenceXml ann defined for more that one class in hierarchy of " + activity.getClass().getName());
            }
           
            while (!classStack.empty()) {
                final PreferencesXmlInfo classInfo = classStack.pop();
                if (classInfo.annotation != null) {
                    // The name comes from sharedPrefsName if given, otherwise from the title
                    // string if titleResId is nonzero, otherwise the manager's name is left
                    // unchanged. It is set before the resource loads.
                    String sharedPreferencesName = null;
                    if (!StringUtils.isEmpty(classInfo.annotation.sharedPrefsName())) {
                        sharedPreferencesName = classInfo.annotation.sharedPrefsName();
                    } else if (classInfo.annotation.titleResId() != 0) {
                        sharedPreferencesName = activity.getString(classInfo.annotation.titleResId());
                    }
                    if (!StringUtils.isEmpty(sharedPreferencesName)) {
                        final PreferenceManager preferenceManager = activity.getPreferenceManager();
                        
                        
                        if (preferenceManager != null) {
                            preferenceManager.setSharedPreferencesName(sharedPreferencesName);
                        }
                    }
                    
                    // Dispatches to the activity's override, so preference bindings run after the
                    // load.
                    classInfo.addPreferencesMethod.invoke(activity, classInfo.annotation.layoutResId());
                } 
            }
        	} catch (Exception e) {
	        	if (e instanceof RuntimeException) {
	        		throw (RuntimeException) e;
	        	}
	        		throw new RuntimeException("Applying PreferencesXml failed",e);
       		}
        	
        }
    }

}
