// Stand-in for the Firebase app object that the analytics connector b_2 is built from.
package c.a.c;

/**
 * An app as the connector sees it: whether it is the default app and whether its data collection is on
 * by default.
 */
public class c_2 {
    private final boolean defaultApp;
    private final boolean dataCollectionDefaultEnabled;

    /**
     * Both answers are fixed when the object is made, unlike FirebaseApp, whose default-app answer
     * comes from its name.
     */
    public c_2(boolean defaultApp, boolean dataCollectionDefaultEnabled) {
        this.defaultApp = defaultApp;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /**
     * Data collection on by default; handed to AppMeasurement as "dataCollectionDefaultEnabled".
     */
    public boolean e() {
        return dataCollectionDefaultEnabled;
    }

    /**
     * The default app: only it follows data-collection changes.
     */
    public boolean f() {
        return defaultApp;
    }
}
