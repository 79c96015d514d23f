/*
 * EventBus payload carrying the time of the video frame the user picked.
 */
package zenbelio.com.videoediting.events

class VideoFramePickedEvent(val time: Int)
