/*
 * Event carrying one useFFMPEG flag set at construction.
 */
package zenbelio.com.videoediting.events;

public class UpdateFFMPEGSwitchEvent {

    public boolean useFFMPEG;


    public UpdateFFMPEGSwitchEvent(boolean useFFMPEG){
        this.useFFMPEG = useFFMPEG;
    }
}
