/*
 * Event reporting, as one boolean, whether any selection exists.
 */
package zenbelio.com.videoediting.events;

public class ImageSelectedEvent {
    public boolean hasSelections;

    public ImageSelectedEvent(boolean hasSelections){
        this.hasSelections = hasSelections;
    }
}
