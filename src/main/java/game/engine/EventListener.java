package game.engine;

/**
 * An event is an id, two int parameters and a source. Container and GameCanvas implement this.
 */
public interface EventListener {
    /**
     * Called when handling an event
     *
     * @param id The event ID.
     * @param param1 The first event parameter
     * @param param2 The second event parameter
     * @param source A reference to the object that fired the event.
     * @return An event-specific result.
     */
    public int handleEvent(int id, int param1, int param2, Object source);
}
