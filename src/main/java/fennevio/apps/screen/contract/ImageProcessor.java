package fennevio.apps.screen.contract;

import android.graphics.Bitmap;

import fennevio.apps.screen.Framebuffer;

/**
 * Базовый интерфейс пре-processor'а, принимающий сырые данные снимка экрана из framebuffer'а
 */
public interface ImageProcessor
{
    /**
     * Метод преобразования изображения в Bitmap
     *
     * @param rawImage сырые данные
     * @return Bitmap или null, если преобразование невозможно
     */
    Bitmap process(Framebuffer rawImage);
}
