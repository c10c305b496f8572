/*
 * Starts logging before the base onCreate, then gives the object factory its context and
 * main-thread handler.
 */
package fennevio.lib.misc;

import android.app.Application;

import fennevio.lib.log.Logger;

public class ExApplication extends Application {

	@Override
	public void onCreate() {
		Logger.init(this);
		super.onCreate();
		ObjectFactory.init(this);
		ObjectFactory.initHandler();	
	}
}
