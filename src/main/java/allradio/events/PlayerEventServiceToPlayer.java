package allradio.events;

/**
 * An EventBus message from the streaming service to the player.
 */
public class PlayerEventServiceToPlayer {
    public final String message;

    public PlayerEventServiceToPlayer(String message) {
        this.message = message;
    }
}
