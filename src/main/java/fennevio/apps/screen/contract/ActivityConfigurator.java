package fennevio.apps.screen.contract;

import fennevio.apps.screen.AppActivity;

/**
 * Интерфейс конфигуратора основной активности приложения
 */
public interface ActivityConfigurator
{
    /**
     * Выполнить настройку активности
     *
     * @param activity собственно активность
     */
    void configure(AppActivity activity);

    /**
     * Выполнить преобразование значения
     *
     * @param value значение, требуемое трансформации
     * @return трансформированное значение
     */
    int transform(int value);
}
