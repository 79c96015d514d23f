/*
 * Event carrying one image path string, stored exactly as given.
 */
package zenbelio.com.videoediting.events;

public class SetDefaultImageGalleryEvent {
    public String defaultImage;

    public SetDefaultImageGalleryEvent(String defaultImage) {
        this.defaultImage = defaultImage;
    }
}
