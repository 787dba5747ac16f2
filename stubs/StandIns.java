/*
 * Starts the loopback stand-in servers together, for trying the app by hand against them: the
 * HTTPS host-list site (443, key target/stubs.jks that the build makes), the APRS-IS server (14580)
 * and the D-STAR reflector (UDP 30001), whose dashboard the HTTPS server serves as /index.php.
 * Runs until killed.
 * Run: mvn -q test-compile && java -cp target/test-classes de.calnenia.ptt.stubs.StandIns
 */
package de.calnenia.ptt.stubs;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        ReflectorServer reflector = ReflectorServer.start(30001);
        new HttpsServer(443, "target/stubs.jks").pages.put("/index.php", reflector::dashboard);
        System.out.println("D-STAR reflector stand-in on UDP 127.0.0.1:30001, HTTPS host lists and its dashboard (/index.php) on 127.0.0.1:443");
        AprsIsServer.main(new String[0]);
    }
}
