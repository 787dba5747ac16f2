/*
 * Starts the loopback stand-in servers together, for trying the app by hand against them: the
 * HTTPS host-list site (443, key target/stubs.jks that the build makes), the APRS-IS server (14580)
 * and the D-STAR reflector (UDP 30001). Runs until killed.
 * Run: mvn -q test-compile && java -cp target/test-classes de.calnenia.ptt.stubs.StandIns
 */
package de.calnenia.ptt.stubs;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        HttpsServer.main(new String[] {"target/stubs.jks"});
        new Thread(() -> {
            try { AprsIsServer.main(new String[0]); } catch (Exception e) { throw new IllegalStateException(e); }
        }).start();
        ReflectorServer.main(new String[0]);
    }
}
