/*
 * Event naming a target tab by the GALLERY or RANGE constant, plus a file name for that tab.
 */
package zenbelio.com.videoediting.events;

public class GoToTabEvent {



    public static final int GALLERY = 1;
    public static final int RANGE = 2;

    public String fileName;
    public int tab;


    public GoToTabEvent(int tab, String fileName) {
        this.tab = tab;
        this.fileName = fileName;
    }
}
