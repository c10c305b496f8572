package fennevio.apps.screen.contract;

/**
 * Обработчик снимков экрана
 */
public interface ShotHandler
{
    /**
     * Сбросить состояние обработчика
     */
    void reset();

    /**
     * Обработать файл с исходным изображением
     *
     * @param rawPngFilePath имя файла с изображением
     * @return true, если файл обработан
     */
    boolean handle(String rawPngFilePath);
}
