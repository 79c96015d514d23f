/*
 * Empty marker event, posted after a saved crop or a deletion so subscribers reload.
 */
package zenbelio.com.videoediting.events;

public class RefeshGalleryEvent {
}
