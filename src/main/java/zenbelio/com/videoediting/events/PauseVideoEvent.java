/*
 * Event carrying one pauseVideo flag given at construction.
 */
package zenbelio.com.videoediting.events;

public class PauseVideoEvent {
    public boolean pauseVideo;

    public PauseVideoEvent(boolean pauseVideo) {
        this.pauseVideo = pauseVideo;
    }
}
