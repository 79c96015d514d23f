/*
 * Event carrying one failed flag, set by its only constructor.
 */
package zenbelio.com.videoediting.events;

public class FailedClosestFrameEvent {

    public boolean failed;


    public FailedClosestFrameEvent(boolean failed){
        this.failed = failed;
    }
}
