/*
 * Supplies a fixed string key through the KeyProvider contract.
 */
package fennevio.apps.screen.pro1;

import fennevio.apps.screen.contract.KeyProvider;

/**
 * Провайдер ключа
 */
public class AppKeyProvider implements KeyProvider
{
    @Override
    public final String getKey()
    {
        return "YOUR_API_KEY";
    }
}
