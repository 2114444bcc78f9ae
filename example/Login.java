// Does the file-transfer server's part for one login: creates the plug-in, lays
// example/settings.properties over its defaults, and runs a login with the user name and
// password given as arguments and the server item in example/server_item.properties.
import java.io.FileInputStream;
import java.util.Properties;

import RalriVia.Start;

public class Login {
	public static void main(String[] args) throws Exception {
		Start start = new Start();
		Properties settings = start.getDefaults();
		settings.putAll(load("example/settings.properties"));
		start.setSettings(settings);

		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", args[0]);
		info.put("password", args[1]);
		info.put("server_item", load("example/server_item.properties"));
		info.put("user", new Properties());
		info.put("user_info", new Properties());
		start.run(info);
		System.out.println(info);
	}

	static Properties load(String file) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}
}
