/*
 * At application start, registers with ObjectFactory which class backs each contract interface,
 * after the base application setup has run. ShotSaver is registered for both ShotHandler and
 * ShotNotifier.
 */
package fennevio.apps.screen.pro1;

import fennevio.apps.screen.contract.ActivityConfigurator;
import fennevio.apps.screen.contract.ImageProcessor;
import fennevio.apps.screen.contract.KeyProvider;
import fennevio.apps.screen.contract.ShotHandler;
import fennevio.apps.screen.contract.ShotNotifier;
import fennevio.lib.misc.ExApplication;
import fennevio.lib.misc.ObjectFactory;

public class AppInitializer extends ExApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        ObjectFactory.mapClass(ImageProcessor.class, ImagePostprocessor.class);
        ObjectFactory.mapClass(ActivityConfigurator.class, AppActivityConfigurator.class);
        ObjectFactory.mapClass(KeyProvider.class, AppKeyProvider.class);
        ObjectFactory.mapClass(ShotHandler.class, ShotSaver.class);
        ObjectFactory.mapClass(ShotNotifier.class, ShotSaver.class);
    }
}
