/*
 * EventBus payload that says whether the user paused or resumed the video.
 */
package zenbelio.com.videoediting.events

data class UserToggleVideoEvent(val paused: Boolean)
