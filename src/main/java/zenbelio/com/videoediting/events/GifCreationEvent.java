/*
 * Mutable result holder: error defaults to false and exception stays null until assigned.
 */
package zenbelio.com.videoediting.events;

import java.io.File;

public class GifCreationEvent {

    public File filePath;

    public boolean error = false;

    public Exception exception;
}
