// Stands in for the file-transfer server's UserTools: a user's settings are read from
// <users folder>/<server group>/<username>.properties, the users folder being the server
// setting users_folder (default "users").
package crushftp.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import crushftp.server.ServerStatus;

public class UserTools {
	public static UserTools ut = new UserTools();

	/** The user's settings, or null where there are none. */
	public Properties getUser(String serverGroup, String username, boolean b1, boolean b2) throws Exception {
		String users_folder = ServerStatus.SG("users_folder").equals("") ? "users" : ServerStatus.SG("users_folder");
		File f = new File(new File(users_folder, serverGroup), username + ".properties");
		if (!f.isFile())
			return null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}
}
