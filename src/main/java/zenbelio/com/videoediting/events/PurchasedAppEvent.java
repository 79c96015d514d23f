/*
 * Empty marker event with no fields: only its type is delivered.
 */
package zenbelio.com.videoediting.events;

public class PurchasedAppEvent {
}
