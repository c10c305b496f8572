/*
 * Hides the donate button in the main activity when the layout has one, and passes values through
 * transform unchanged.
 */
package fennevio.apps.screen.pro1;

import android.content.Context;
import android.view.View;

import fennevio.apps.screen.AppActivity;
import fennevio.apps.screen.contract.ActivityConfigurator;

/**
 * Конфигуратор основной активности
 */
public class AppActivityConfigurator implements ActivityConfigurator
{
    @Override
    public final void configure(final AppActivity activity)
    {
        View btn = activity.findViewById(R.id.btn_donate);
        
        // findViewById returns null when the layout has no view with this id.
        if (btn != null)
        {
            btn.setVisibility(View.GONE);
        }
    }
    
    
    @Override
    public final int transform(final int value)
    {
        // Identity mapping: transform(42) returns 42.
        return value;
    }
    

    /**
     * Собственно - фабрика
     * @param context контекст
     * @return созданный объект
     */
    public static AppActivityConfigurator createInstance(final Context context)
    {
        // The context argument is not used.
        return new AppActivityConfigurator(); 
    }
}
