/*
 * Event carrying one playVideo flag, fixed by its only constructor.
 */
package zenbelio.com.videoediting.events;

public class ChangeVideoStateEvent {

    public boolean playVideo;


    public ChangeVideoStateEvent(boolean playVideo){
        this.playVideo = playVideo;
    }
}
