/*
 * Abstract Service base that adds no behavior of its own.
 */
package fennevio.lib.misc.app;

import android.app.Service;

public abstract class ExService extends Service {
	//empty class
}
