package allradio.events;

/**
 * An EventBus message from the player to the streaming service.
 */
public class PlayerEventPlayerToService {
    public final String message;

    public PlayerEventPlayerToService(String message) {
        this.message = message;
    }
}
