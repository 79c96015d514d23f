package zenbelio.com.videoediting.events;

/**
 * Used when we uploaded a video into the videoview
 * Used to handle events once videoView is loaded and can be interact with
 */
public class VideoVewLoadedEvent {
}
