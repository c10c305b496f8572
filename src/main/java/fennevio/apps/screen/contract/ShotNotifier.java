package fennevio.apps.screen.contract;

/**
 * Receives the progress of a shot from the service
 */
public interface ShotNotifier
{
    /**
     * The screenshot is saved
     *
     * @param path file of the screenshot
     */
    void onShot(String path);

    /**
     * The framebuffer is read, the file is not saved yet
     */
    void onShot();
}
