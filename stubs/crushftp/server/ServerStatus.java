// Stands in for the file-transfer server's ServerStatus: a server setting is read from the Java
// system property of that name.
package crushftp.server;

public class ServerStatus {

	/** The setting, "" when unset. */
	public static String SG(String key) {
		return System.getProperty(key, "");
	}
}
