// Stands in for the file-transfer server's handlers Common: debug output, text helpers, and the
// licence check. The licence stand-in always refuses: no name, email, code, setting or date
// passes it, so the plug-in's enterprise check is false here.
package crushftp.handlers;

import java.net.URLEncoder;

public class Common {

	/** Refuses every registration. */
	public boolean register(String name, String email, String code) {
		return false;
	}

	/** No access level is ever granted. */
	public String getRegistrationAccess(String type, String code) {
		return "0";
	}

	public static void debug(int level, String s) {
		System.out.println(s);
	}

	public static void debug(int level, Exception e) {
		System.out.println(e);
	}

	public static String replace_str(String s, String find, String with) {
		return com.crushftp.client.Common.replace_str(s, find, with);
	}

	public static String url_encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
