/*
 * Event carrying one hide flag, given to its constructor.
 */
package zenbelio.com.videoediting.events;

public class HideMediaControllerEvent {
    public boolean hide;

    public HideMediaControllerEvent(boolean hide) {
        this.hide = hide;
    }
}
