/*
 * Callbacks through which a VersionHostCheck reports progress and the final replies for one host
 * and port.
 */
package norvivex.service.tmanager;

public interface VersionHostCheckObserver {

    public boolean hostConnected(String host, int port); // boolean says to proceed

    public void failedToConnect(String host, int port);

    public void finished(String versionName, String link, String host, int port, boolean found);

}
