/*
 * Event carrying one readiness flag, copied from the constructor's isReady argument.
 */
package zenbelio.com.videoediting.events;

public class PurchaseReady {


    public boolean purchaseReady;

    public PurchaseReady(boolean isReady) {
        this.purchaseReady = isReady;
    }
}
