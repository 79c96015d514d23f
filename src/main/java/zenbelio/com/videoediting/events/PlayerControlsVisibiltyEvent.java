/*
 * Event holding one private visibility flag. The constructor sets it, isPlayerVisible reads it,
 * and setPlayerVisible can change it after the event is created.
 */
package zenbelio.com.videoediting.events;

public class PlayerControlsVisibiltyEvent {
    private boolean playerVisible;

    public PlayerControlsVisibiltyEvent(boolean playerVisible) {
        this.playerVisible = playerVisible;
    }


    public boolean isPlayerVisible() {
        return playerVisible;
    }

    public void setPlayerVisible(boolean playerVisible) {
        this.playerVisible = playerVisible;
    }
}
