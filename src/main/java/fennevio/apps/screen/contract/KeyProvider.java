package fennevio.apps.screen.contract;

/**
 * Интерфейс, предоставляющий стринг-ключ
 */
public interface KeyProvider
{
    /**
     * Предоставить стринг-ключ
     *
     * @return ключ
     */
    public String getKey();
}
