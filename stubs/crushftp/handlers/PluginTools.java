// Stands in for the file-transfer server's PluginTools: home folders. Only file URLs reach
// storage here; other protocols are never found and can't be made.
package crushftp.handlers;

import java.io.File;
import java.util.Properties;

import com.crushftp.client.VRL;

public class PluginTools {

	public static boolean home_exists(String url, Properties config, Properties clientCache) {
		return new VRL(url).getProtocol().equals("file") && folder(url).isDirectory();
	}

	public static void makeFolder(String url, Properties config, Properties clientCache) throws Exception {
		if (!new VRL(url).getProtocol().equals("file"))
			throw new Exception("No storage for " + new VRL(url).safe());
		if (!folder(url).mkdirs() && !folder(url).isDirectory())
			throw new Exception("Could not make folder " + url);
	}

	static File folder(String url) {
		return new File(VRL.fileFix(new VRL(url).toString()).substring("file://".length()));
	}
}
