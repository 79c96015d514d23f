/*
 * Callback for a view to report that loading finished or failed with an error.
 */
package zenbelio.com.videoediting.callbacks

interface CustomViewEvent {
    fun doneLoading()
    fun error(e: Throwable?)
}
