// Stands in for the file-transfer server's client Common: text helpers, and the sign-in stand-in.
// Google, Microsoft, Azure AD B2C and Amazon Cognito are not called here: each sign-in member
// reads the claims out of the JWT-shaped token the user hands in. No signature is checked.
package com.crushftp.client;

import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Common {

	public static String replace_str(String s, String find, String with) {
		return s.replace(find, with);
	}

	/**
	 * True when the filter matches the whole text: a Java regular expression after "REGEX:",
	 * otherwise "*" matches any run and "?" one character. Case-sensitive.
	 */
	public static boolean do_search(String filter, String text, boolean b, int i) {
		if (filter.startsWith("REGEX:"))
			return Pattern.matches(filter.substring("REGEX:".length()), text);
		StringBuilder regex = new StringBuilder();
		for (char c : filter.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	/** The server's text functions are not rebuilt: the text passes unchanged. */
	public static String textFunctions(String s, String open, String close) {
		return s;
	}

	/** Secrets are kept plain here. */
	public static String encryptDecrypt(String s, boolean encrypt) {
		return s;
	}

	public static Properties get_google_user_info_fom_id_token(String id_token) throws Exception {
		return claims(id_token);
	}

	/** The claims as the user's profile, and each again as access_token_<name>. */
	public static Properties get_ms_user_info(String access_token) throws Exception {
		Properties claims = claims(access_token);
		Properties p = new Properties();
		p.putAll(claims);
		for (String name : claims.stringPropertyNames())
			p.put("access_token_" + name, claims.getProperty(name));
		return p;
	}

	public static Properties validate_ms_id_token(String tenant, String userflow, String client_id, String id_token) {
		Properties result = new Properties();
		try {
			Properties claims = claims(id_token);
			if (claims.getProperty("aud", "").equals(client_id))
				result.put("info", claims);
			else
				result.put("error", "Id token is for another client: " + claims.getProperty("aud", ""));
		} catch (Exception e) {
			result.put("error", "Id token does not read: " + e);
		}
		return result;
	}

	/** The stand-in provider's authorization code is itself the id token. */
	public static Properties get_smtp_oauth_refresh_token(String token_url, String code, String redirect_url,
			String client_id, String client_secret, String scope) throws Exception {
		Properties claims = claims(code);
		if (!claims.getProperty("aud", "").equals(client_id))
			return null;
		Properties p = new Properties();
		p.put("id_token", claims);
		p.put("access_token", code);
		return p;
	}

	public static Properties get_cognito_user_info(String domain_prefix, String access_token) throws Exception {
		return claims(access_token);
	}

	/** The payload of header.payload.signature, a non-string claim as its JSON text. */
	static Properties claims(String token) throws Exception {
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3)
			throw new Exception("Token is not header.payload.signature");
		JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8"));
		Properties p = new Properties();
		for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
			String key = keys.next();
			p.put(key, payload.get(key).toString());
		}
		return p;
	}
}
