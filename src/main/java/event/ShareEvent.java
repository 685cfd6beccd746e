package event;

/**
 * Posted on EventBus once the share sender has handed the files to the system.
 */
public final class ShareEvent {
}
