/*
 * Callback for video bytes and status updates from a reader.
 */
package tw.com.valtatra.dvr;

public interface DVRVideoListener {

    void dataReceived(byte[] data);

    void statusChanged(int status);
}
