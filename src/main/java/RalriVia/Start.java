/*
 * Intercepts logins whose username is one of four OAuth marker names, resolves the password field
 * (a token, or for Cognito a code) into an identity, and turns the login into a virtual-user
 * success. run checks the listener and server group, then checkAndLoadUser checks the license and
 * calls getOAuthUserInfo. It then filters the username, optionally applies role lines through
 * roleCheck and checkElement, copies a template user with loadTemplateUser, and builds the home
 * VFS item with load_user_home. The settings object set by setSettings is read by every step, and
 * user_info_cache keeps resolved Google and Microsoft results across calls on the same instance.
 */
package RalriVia;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.handlers.PluginTools;
import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Start implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Reported under the "version" key by getDefaults and getSettings, so stored settings carry
	 * the running value.
	 */
	String version = "1.0.4";
	/**
	 * Replaced wholesale by setSettings; run reads "enabled" and msg reads "debug" with no
	 * fallback, so these keys are expected to be present, as getDefaults supplies them.
	 */
	Properties settings = new Properties();
	/**
	 * Keyed by login username + "~" + password; each value holds "time" (compared with
	 * System.currentTimeMillis) and "info" (the resolved user info).
	 */
	Properties user_info_cache = new Properties();

	/**
	 * "user_home_config" is a nested Properties rather than a string; load_user_home uses it as
	 * connection settings for the home folder.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("server_item", "All");
		p.put("user_connection_groups", "All");
		p.put("authenticationOnly", "false");
		p.put("username_filter", "*");
		p.put("template_user", "");
		p.put("config_template_user", "");
		p.put("appendUsername", "false");
		p.put("createFolder", "false");

		p.put("UserHome", "");
		p.put("user_home_config", new Properties());
		p.put("privs", "");

		p.put("version", version);
		p.put("google_auth_enable", "true");
		p.put("ms_auth_enable", "false");
		p.put("azureb2c_auth_enable", "false");
		p.put("cognito_auth_enable", "false");
		p.put("skip_otp", "false");
		p.put("cognito_get_custom_info", "false");
		p.put("oauth_roles", "");
		p.put("remove_email_suffix", "false");
		p.put("useLocalDirectory", "true");
		return p;
	}

	public void setSettings(Properties p) throws Exception {
		settings = p;
	}

	/**
	 * Writes the current version into the stored settings object itself before returning it.
	 */
	public Properties getSettings() {
		settings.put("version", version);
		return settings;
	}

	/**
	 * Returns null on every path; all effects come from changing info. Only "login" actions
	 * proceed, and both the listener match and the group match must succeed.
	 */
	public Object run(Properties info) {
		if (!settings.getProperty("enabled").equalsIgnoreCase("true"))
			return null;

		if (info.getProperty("action", "").equals("login")) {
			Properties user_info = (Properties) info.get("user_info");
			if (user_info == null)
				user_info = new Properties();
			boolean found = false;
			// An entry matches when it is "All", blank, or equals bind_ip_config + "_" +
			// bind_port; e.g. bind_ip_config "lan" and port "21" give "lan_21".
			String[] server_items = settings.getProperty("server_item", "All").trim().split(",");

			for (int x = 0; x < server_items.length; x++) {
				String s = server_items[x];
				if (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0
						|| (user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", ""))
								.equals(s.trim()))
					found = true;
			}

			// Same rule, compared against info's ServerGroup.
			server_items = settings.getProperty("user_connection_groups", "All").trim().split(",");
			boolean found_group = false;

			for (int x = 0; x < server_items.length; x++) {
				String s = server_items[x];
				if (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0
						|| info.getProperty("ServerGroup", "").equals(s.trim()))
					found_group = true;
			}
			// Exceptions from checkAndLoadUser are only logged (in debug mode), and info then
			// lacks allowLogin and action "success", so this plugin grants nothing.
			try {
				if (found && found_group) {
					// Any other username passes through untouched.
					if (info.getProperty("username", "").equalsIgnoreCase("crush_oauth2")
							|| info.getProperty("username", "").equalsIgnoreCase("crush_oauth2_ms")
							|| info.getProperty("username", "").equalsIgnoreCase("crush_oauth2_azure_b2c")
							|| info.getProperty("username", "").equalsIgnoreCase("crush_oauth2_cognito")) {
						checkAndLoadUser(info);
					}
				}
			} catch (Exception e) {
				msg(e);
			}
		}

		return null;
	}

	/**
	 * Registers with the server's registration name, email and code and reads access level "E"; a
	 * value <= 0, a non-numeric value or any thrown error yields false.
	 */
	public boolean isEnterprise() {

		try {
			Common common_code = new Common();

			// check registration
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");

			common_code.register(name, email, code);

			int enterpriseLevel = Integer
					.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));

			if (enterpriseLevel <= 0)
				throw new Exception("Not enterprise:" + enterpriseLevel);
			return true;
		} catch (Exception e) {
			msg(e);

		}

		return false;
	}

	public void msg(String s) {
		// Exact, case-sensitive "true", unlike run's case-insensitive "enabled" check.
		if (settings.getProperty("debug").equals("true")) {
			Common.debug(0, "RalriVia:" + s);
		}
	}

	public void msg(Exception e) {
		if (settings.getProperty("debug").equals("true")) {
			Common.debug(0, e);
		}
	}

	/**
	 * Success is marked only at the end by "allowLogin" and action "success". Early returns (no
	 * license, username filter miss, unknown authenticationOnly value) leave the login ungranted;
	 * exceptions propagate to run.
	 */
	public void checkAndLoadUser(Properties info) throws Exception {
		if (isEnterprise() == false) {
			msg("RalriVia plugin is an enterprise license feature. Skipping plugin configuration.");
			return;
		}

		Properties server_item = (Properties) info.get("server_item");

		msg("Server type: " + server_item.getProperty("serverType"));
		msg("Server item ip: " + server_item.getProperty("ip"));
		msg("Server item port: " + server_item.getProperty("port"));

		Properties user = (Properties) info.get("user");
		Properties user_info = (Properties) info.get("user_info");

		String username = "";
		// Null comes back when the marker's provider is disabled on either the plugin or the
		// server item, so that case fails here.
		Properties oauth_user_info = getOAuthUserInfo(info);

		if (oauth_user_info == null) {
			msg("Could not load OAuth user information!");
			throw new Exception("Could not load OAuth user information!");
		}

		username = oauth_user_info.getProperty("crush_username", "");

		if (username.equals("")) {
			msg("Authentication failed! Missing the OAuth username!");
			throw new Exception("Authentication failed! Missing the OAuth username!");
		}
		msg("Check OAuth user : " + username);

		// Comma-separated patterns; blank entries are skipped, and no match returns quietly
		// without granting.
		String[] filters = settings.getProperty("username_filter", "*").trim().split(",");

		boolean ok = check_username(filters, username);
		if (!ok) {
			return;
		}

		// Runs after the filter, so filters see the full address; e.g. "ann@corp" becomes "ann".
		if (settings.getProperty("remove_email_suffix", "false").equals("true") && username.contains("@")) {
			username = username.substring(0, username.indexOf("@"));
			msg("Removed email suffix. Username : " + username);
		}

		// Both user and user_info get the resolved name under both key spellings.
		user.put("username", username);
		user.put("user_name", username);
		user_info.put("no_password_change_on_user", "true");
		user_info.put("user_name", username);
		user_info.put("username", username);
		user_info.put("user_name_original", username);

		Properties idp_user_info = null;
		if (oauth_user_info.get("idp_user_info") != null) {
			idp_user_info = (Properties) oauth_user_info.get("idp_user_info");
			// The identity provider's email wins; otherwise the user's existing email is kept.
			user.put("email", idp_user_info.getProperty("email", user.getProperty("email", "")));
			user_info.put("email", idp_user_info.getProperty("email", user.getProperty("email", "")));
		}

		// Basic User Settings
		info.put("username", username);

		// "false" builds a virtual user, "true" only authenticates, and any other value returns
		// without success.
		if (settings.getProperty("authenticationOnly", "false").equals("false")) {
			String template_user = settings.getProperty("template_user", "default").trim();
			if (template_user.equals("")) {
				template_user = "default";
			}
			Vector linked_vfs = new Vector();
			// A configured role list with no matching line fails the login; the first template
			// collected by roleCheck, in line order, replaces template_user.
			if (settings.getProperty("oauth_roles", "").equals("") == false && idp_user_info != null) {
				boolean found = roleCheck(settings.getProperty("oauth_roles", ""), idp_user_info, linked_vfs);
				if (found == false) {
					throw new Exception(
							"Authentication failed! No matching role line! Username: " + username);
				} else {
					if (linked_vfs.size() > 0) {
						template_user = (String) linked_vfs.get(0);
					}
				}
			}

			// if we got here, then, OAuth token was valid
			// Load template_user user for shared server group settings.
			if (true) {
				// Read
				loadTemplateUser(template_user, user, info, linked_vfs);

				// Permissions
				Properties privs = new Properties();
				// Stored in info before load_user_home fills it in place.
				info.put("permissions", privs);

				// VFS Mapping
				Vector vfsItems = new Vector();
				load_user_home(vfsItems, privs, username, user);

				// The default template user needs a home folder VFS item.
				if (template_user.equals("default") && vfsItems.isEmpty()) {
					throw new Exception("Authentication failed! Invalid VFS! User home: ["
							+ settings.getProperty("UserHome", "") + "] Template user (VFS Linking): " + template_user);
				}
				info.put("VFSItems", vfsItems);

				if (info.containsKey("virtual"))
					info.remove("virtual");
				// Separate from template_user: this names the template the server applies,
				// defaulting to "default" when the setting is absent.
				info.put("templateUser", settings.getProperty("config_template_user", "default").trim());
			}
		} else if (settings.getProperty("authenticationOnly", "false").equals("true")) {
			// Auth only success from successful login above.
			info.put("authenticationOnly", "true");
		} else {
			// skip
			return;
		}

		// Applied only on the two success branches, since the else branch returns earlier.
		if (settings.getProperty("skip_otp", "false").equals("true")) {
			user_info.put("skip_otp", "true");
		}
		info.put("allowLogin", "true");
		info.put("action", "success");
		msg("Login: Success!");
	}

	/**
	 * The marker username selects the provider, and the password field carries the token or, for
	 * Cognito, "code~redirect". Returns null when no branch yields info.
	 */
	public Properties getOAuthUserInfo(Properties info) throws Exception {
		String username_org = info.getProperty("username", "");
		String password = info.getProperty("password");
		Properties server_item = (Properties) info.get("server_item");

		Properties oauth_user_info = null;

		// A hit needs a stored time still in the future; an expired entry is evicted. A hit skips
		// the fetch, but the client-id checks below still run.
		if (user_info_cache.containsKey(username_org + "~" + password)) {
			Properties cache = (Properties) user_info_cache.get(username_org + "~" + password);
			if (System.currentTimeMillis() < Long.parseLong(cache.getProperty("time", "0"))) {
				oauth_user_info = (Properties) cache.get("info");
			} else {
				user_info_cache.remove(username_org + "~" + password);
			}
		}

		if (info.getProperty("username", "").equalsIgnoreCase("crush_oauth2")) {
			if (settings.getProperty("google_auth_enable", "true").equals("true")
					&& server_item.getProperty("gsign_enabled", "false").equals("true")) {
				// check gsign
				if (oauth_user_info == null) {
					// The decoded token map is also stored as its own idp_user_info; it is cached
					// only when it carries "exp".
					oauth_user_info = com.crushftp.client.Common.get_google_user_info_fom_id_token(password);
					oauth_user_info.put("idp_user_info", oauth_user_info);
					msg("Google Sign in User info: " + oauth_user_info.keySet());
					if (true) {
						Properties cache = new Properties();
						if (oauth_user_info.containsKey("exp")) {
							cache.put("time", oauth_user_info.getProperty("exp", ""));
							cache.put("info", oauth_user_info);
							user_info_cache.put(username_org + "~" + password, cache);
						}
					}
				}
				// The audience must equal the server's gsign_client_id; each failure evicts the
				// cache entry so a rejected result is not reused. The username becomes the token
				// email.
				if (oauth_user_info.containsKey("aud") == false
						|| server_item.containsKey("gsign_client_id") == false) {
					if (user_info_cache.containsKey(username_org + "~" + password)) {
						user_info_cache.remove(username_org + "~" + password);
					}
					throw new Exception("Error : Could not found Google Client Id.");
				}
				if (oauth_user_info.getProperty("aud", "").equals(server_item.getProperty("gsign_client_id", ""))) {
					oauth_user_info.put("crush_username", oauth_user_info.getProperty("email", ""));
					oauth_user_info.put("username_org", username_org);
				} else {
					if (user_info_cache.containsKey(username_org + "~" + password)) {
						user_info_cache.remove(username_org + "~" + password);
					}
					throw new Exception("Error : Wrong Google Client Id");
				}
			} else {
				msg("Google OAuth is not enabled!");
			}
		} else if (info.getProperty("username", "").equalsIgnoreCase("crush_oauth2_ms")) {
			if (settings.getProperty("ms_auth_enable", "false").equals("true")
					&& server_item.getProperty("mssign_enabled", "false").equals("true")) {
				if (oauth_user_info == null) {
					// Cached only when "access_token_exp" is present; that value becomes the
					// expiry time.
					oauth_user_info = com.crushftp.client.Common.get_ms_user_info(password);

					oauth_user_info.put("idp_user_info", oauth_user_info);
					msg("Microsoft Sign in User info: " + oauth_user_info.keySet());
					if (true) {
						Properties cache = new Properties();
						if (oauth_user_info.containsKey("access_token_exp")) {
							cache.put("time", oauth_user_info.get("access_token_exp"));
							cache.put("info", oauth_user_info);
							user_info_cache.put(username_org + "~" + password, cache);
						}
					}
				}
				if (oauth_user_info.containsKey("access_token_appid") == false
						|| server_item.containsKey("mssign_client_id") == false) {
					if (user_info_cache.containsKey(username_org + "~" + password)) {
						user_info_cache.remove(username_org + "~" + password);
					}

					throw new Exception("Microsoft Sign in : Error : Could not found Microsoft Client Id.");
				}

				if (oauth_user_info.getProperty("access_token_appid", "")
						.equals(server_item.getProperty("mssign_client_id", ""))) {
					// The tenant is checked only when a tenant id is configured and is not
					// "common"; the username becomes userPrincipalName.
					if (server_item.containsKey("mssign_tenant_id")
							&& !server_item.getProperty("mssign_tenant_id", "").equals("common")
							&& !oauth_user_info.getProperty("access_token_tid", "")
									.equals(server_item.getProperty("mssign_tenant_id", ""))) {
						if (user_info_cache.containsKey(username_org + "~" + password)) {
							user_info_cache.remove(username_org + "~" + password);
						}
						throw new Exception("Microsoft Sign in : Error : Wrong Microsoft Tenant Id");
					} else {
						oauth_user_info.put("crush_username", oauth_user_info.getProperty("userPrincipalName", ""));
						oauth_user_info.put("username_org", username_org);
					}
				} else {
					if (user_info_cache.containsKey(username_org + "~" + password)) {
						user_info_cache.remove(username_org + "~" + password);
					}
					throw new Exception("Microsoft Sign in : Error : Wrong Microsoft Client Id");
				}
			} else {
				msg("Microsoft OAuth is not enabled!");
			}
		} else if (info.getProperty("username", "").equalsIgnoreCase("crush_oauth2_azure_b2c")) {
			// Not stored in the cache; the token is validated on every login against the tenant,
			// user flow and client id. An empty password skips the branch and null is returned.
			if (settings.getProperty("azureb2c_auth_enable", "false").equals("true")
					&& server_item.getProperty("azureb2c_enabled", "false").equals("true")
					&& password.equals("") == false) {
				Properties result = com.crushftp.client.Common.validate_ms_id_token(
						server_item.getProperty("azureb2c_tenant_name", ""),
						server_item.getProperty("azureb2c_userflow_name", ""),
						server_item.getProperty("azureb2c_client_id", ""), password);
				if (result.containsKey("info") && result.containsKey("error") == false) {
					Properties idp_user_info = (Properties) result.get("info");
					msg("Azure B2C Sign in User info: " + idp_user_info.keySet());

					if (oauth_user_info == null) {
						oauth_user_info = new Properties();
					}
					// Email first, then name; both missing fails.
					String crush_username = idp_user_info.getProperty("email",
							idp_user_info.getProperty("name", ""));
					if (crush_username.equals("")) {
						throw new Exception(
								"Azure B2C Error : Could not found user name info! Missing emails or name from id token!");
					}
					oauth_user_info.put("crush_username", crush_username);
					oauth_user_info.put("username_org", username_org);
					oauth_user_info.put("idp_user_info", idp_user_info);
				} else {
					throw new Exception("Azure B2C : " + result.getProperty("error", ""));
				}
			}
		} else if (info.getProperty("username", "").equalsIgnoreCase("crush_oauth2_cognito")) {
			if (settings.getProperty("cognito_auth_enable", "false").equals("true")
					&& server_item.getProperty("cognito_enabled", "false").equals("true")
					&& password.equals("") == false) {
				// The prefix is spliced into the token endpoint host, so values with "/", "\",
				// "*", "_" or "!" are refused.
				if (server_item.getProperty("cognito_domain_prefix", "").indexOf("/") >= 0
						|| server_item.getProperty("cognito_domain_prefix", "").indexOf("\\") >= 0
						|| server_item.getProperty("cognito_domain_prefix", "").indexOf("*") >= 0
						|| server_item.getProperty("cognito_domain_prefix", "").indexOf("_") >= 0
						|| server_item.getProperty("cognito_domain_prefix", "").indexOf("!") >= 0) {
					throw new Exception("Invalid Amazon Cognito domain prefix! "
							+ server_item.getProperty("cognito_domain_prefix", ""));
				}
				String response_code = password.split("~")[0];
				String redirect_url = Common.replace_str(password.split("~")[1], "+", "%20");
				// Exchanges the code with the client id and the decrypted client secret, scope
				// "openid"; the reply's "id_token" is read as a parsed Properties.
				Properties p = com.crushftp.client.Common.get_smtp_oauth_refresh_token(
						"https://" + server_item.getProperty("cognito_domain_prefix", "").trim() + ".amazoncognito.com" + "/oauth2/",
						response_code, redirect_url, server_item.getProperty("cognito_client_id", "").trim(),
						com.crushftp.client.Common
								.encryptDecrypt(server_item.getProperty("cognito_client_secret", "").trim(), false),
						"openid");

				if (p == null) {
					throw new Exception("Amazon Cognito : Error on token validation!");
				}
				if (p != null && p.containsKey("id_token") == false && (p.get("id_token") instanceof Properties) == false) {
					throw new Exception("Amazon Cognito : Error on token validation! Missing Id token!");
				}
				Properties idp_user_info = (Properties) p.get("id_token");
				// The last path segment of the issuer URL must equal cognito_user_pool_id.
				VRL issuer = new VRL(idp_user_info.getProperty("iss", ""));
				if (issuer.getName().trim().equals(server_item.getProperty("cognito_user_pool_id", "")) == false) {
					throw new Exception("Amazon Cognito : Error : Invalid User pool ID!");
				}

				// Order: username, preferred_username, email, cognito:username.
				String crush_username = idp_user_info.getProperty("username",
						idp_user_info.getProperty("preferred_username",
								idp_user_info.getProperty("email",
										idp_user_info.getProperty("cognito:username", ""))));
				if (crush_username.equals("")) {
					throw new Exception(
							"Amazon Cognito : Could not found user name info! Missing emails or name from id token!");
				}

				if (oauth_user_info == null) {
					oauth_user_info = new Properties();
				}
				// Extra attributes fetched with the access token are merged into idp_user_info, so
				// role lines can test them.
				if (settings.getProperty("cognito_get_custom_info", "false").equals("true")
						&& p.containsKey("access_token")) {
					Properties cognito_user_info = com.crushftp.client.Common.get_cognito_user_info(
							server_item.getProperty("cognito_domain_prefix", "").trim(),
							p.getProperty("access_token", ""));
					idp_user_info.putAll(cognito_user_info);
				}
				msg("Cognito Sign in User info: " + idp_user_info.keySet());
				oauth_user_info.put("crush_username", crush_username);
				oauth_user_info.put("username_org", username_org);
				oauth_user_info.put("idp_user_info", idp_user_info);
			} else {
				msg("Cognito OAuth is not enabled!");
			}
		}
		return oauth_user_info;
	}

	/**
	 * True at the first non-blank filter that do_search matches. An empty username_filter setting
	 * splits into [""], so every user is refused.
	 */
	public boolean check_username(String[] filters, String username) {
		for (int x = 0; x < filters.length; x++) {
			String filter = filters[x];

			if (!filter.equals("")) {
				if (com.crushftp.client.Common.do_search(filter, username, false, 0))
					return true;
			}
		}
		return false;
	}

	/**
	 * Each line has the form "cond1,cond2 : template". All conditions on a line must match, and
	 * any matching line makes the result true. Every line is scanned, and each match with a
	 * non-default template appends it to linked_vfs in line order.
	 */
	public boolean roleCheck(String roles, Properties idp_user_info, Vector linked_vfs) throws Exception {
		if (roles.equals("") == false) {
			BufferedReader br = new BufferedReader(new StringReader(roles));
			String role = "";
			boolean role_match = false;
			while ((role = br.readLine()) != null) {
				msg("Search role: " + role);
				boolean found = false;

				String template_user = "default";
				try {
					// A template is taken only with exactly one " : " separator; e.g.
					// "groups=admin : adminTpl" yields template "adminTpl" and condition
					// "groups=admin".
					if (role.contains(" : ") && role.split(" : ").length == 2) {
						template_user = role.split(" : ")[1];
					}
				} catch (Exception e) {
					msg("Role: " + role + " Error on parsing template user. " + e);
				}
				role = role.split(" : ")[0];
				// Drops one trailing comma so "a=1," is a single condition.
				if (role.endsWith(",")) {
					role = role.substring(0, role.length() - 1);
				}
				if (role.contains(",")) {
					String[] elements = role.split(",");
					// Stops at the first failing condition, leaving found false.
					for (int x = 0; x < elements.length; x++) {
						found = checkElement(elements[x], idp_user_info);
						if (found == false) {
							break;
						}
					}
				} else {
					found = checkElement(role, idp_user_info);
				}
				if (found) {
					if (template_user.equals("default") == false) {
						linked_vfs.add(template_user);
					}
					role_match = true;

				}
			}
			br.close();
			return role_match;
		} else {
			return false;
		}
	}

	/**
	 * The element needs exactly one "="; a value that itself contains "=" is reported as invalid.
	 */
	private boolean checkElement(String element, Properties idp_user_info) {
		if (element.contains("=") && element.split("=").length == 2) {
			String key = element.split("=")[0].trim();
			String value = element.split("=")[1].trim();
			if (idp_user_info.containsKey(key)) {
				String idp_value = idp_user_info.getProperty(key, "");
				// Strips braces, parentheses, brackets and quotes so list-shaped values compare as
				// plain text; e.g. ["admin","dev"] becomes admin,dev.
				idp_value = com.crushftp.client.Common.replace_str(idp_value, "{", "");
				idp_value = com.crushftp.client.Common.replace_str(idp_value, "}", "");

				idp_value = com.crushftp.client.Common.replace_str(idp_value, "(", "");
				idp_value = com.crushftp.client.Common.replace_str(idp_value, ")", "");

				idp_value = com.crushftp.client.Common.replace_str(idp_value, "[", "");
				idp_value = com.crushftp.client.Common.replace_str(idp_value, "]", "");

				idp_value = com.crushftp.client.Common.replace_str(idp_value, "\"", "");

				// REGEX: or wildcard values go to do_search against the whole stripped string.
				if (value.startsWith("REGEX:") || value.indexOf("*") >= 0 || value.indexOf("?") >= 0) {
					if (com.crushftp.client.Common.do_search(value, idp_value, false, 0)) {
						msg("Element matched. Key: " + key + " Value: " + idp_value + " Filter : " + value);
						return true;
					}
				} else {
					// Exact, case-sensitive match against each comma part, which is not trimmed:
					// "admin, dev" yields " dev", which does not equal "dev".
					if (idp_value.contains(",")) {
						String[] s = idp_value.split(",");
						for (int x = 0; x < s.length; x++) {
							if (s[x].equals(value)) {
								msg("Element matched. Key: " + key + " Value: " + idp_value + " Filter : " + value);
								return true;
							}
						}
					} else if (idp_value.equals(value)) {
						msg("Element matched. Key: " + key + " Value: " + idp_value + " Filter : " + value);
						return true;
					}
				}
			} else {
				msg("Identity provider does not have key: " + key);
			}
		} else {
			msg("Invalid role format! Role : " + element);
		}
		return false;
	}

	/**
	 * Looks up the template in the user group named by the server item's linkedServer and copies
	 * every key except username, user_name and password (case-insensitive), so the resolved
	 * identity stays.
	 */
	public void loadTemplateUser(String username, Properties user, Properties info, Vector linked_vfs) {
		try {
			Properties server_item = (Properties) info.get("server_item");
			String listen_ip_port = server_item.getProperty("linkedServer");

			msg("Searching for template user in user group: " + listen_ip_port);
			msg("Load template user : " + username);
			// load template_user user
			Properties p = null;
			try {
				p = UserTools.ut.getUser(listen_ip_port, username, false, false);
			} catch (Exception e) {
				// A failed lookup is logged at level 2 and handled like "not found".
				Common.debug(2, e);
			}
			if (p != null) {
				Enumeration keys = p.keys();
				msg("Template user's settings:" + p.size());
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString();

					if (!key.equalsIgnoreCase("username") && !key.equalsIgnoreCase("user_name") && !key.equalsIgnoreCase("password")) {
						try {
							user.put(key, p.get(key));
						} catch (Exception e) {
						}
					}
				}
				// A template max_logins of "-1" is stored as "0".
				if (user.getProperty("max_logins", "0").equals("-1"))
					user.put("max_logins", "0");
			} else {
				msg("Template user not found.");
			}
		} catch (Exception e) {
			msg(e);
		}
		// Set even when the template lookup failed.
		user.put("virtualUser", "true");
		if (linked_vfs != null && linked_vfs.size() > 0) {
			info.put("linked_vfs", linked_vfs);
		}
	}

	/**
	 * Adds nothing when useLocalDirectory is "false" or UserHome is empty; otherwise adds exactly
	 * one item or throws.
	 */
	public void load_user_home(Vector vfsItems, Properties privs, String username, Properties user) throws Exception {
		// Configuring a home directory for user
		String homeDirField = settings.getProperty("UserHome", "");
		if (!settings.getProperty("useLocalDirectory", "true").equalsIgnoreCase("false") && !homeDirField.equals("")) {
			// Checked before substitution because the username may become a folder name.
			if (!isPathSegment(username)) {
				throw new Exception("Error : The specified user home location is invalid.");
			}
			// replace standard vars
			homeDirField = replace_user_vars(homeDirField, username, user);
			// make first folder if needed

			Properties clientCache = new Properties();
			// This "true" fallback applies only when the key is missing; getDefaults sets "false".
			if (settings.getProperty("createFolder", "true").equals("true")
					&& !PluginTools.home_exists(homeDirField, (Properties) settings.get("user_home_config"), clientCache)) {
				PluginTools.makeFolder(homeDirField, (Properties) settings.get("user_home_config"), clientCache);
			}

			// make second folder if needed
			if (settings.getProperty("appendUsername", "true").equals("true")) {
				// E.g. home "/data/" and username "ann" become "/data/ann/".
				homeDirField += username + "/";
				if (settings.getProperty("createFolder", "true").equals("true")
						&& !PluginTools.home_exists(homeDirField, (Properties) settings.get("user_home_config"), clientCache)) {
					PluginTools.makeFolder(homeDirField, (Properties) settings.get("user_home_config"), clientCache);
				}
			}

			// The home must exist after optional creation; otherwise the login fails.
			if (PluginTools.home_exists(homeDirField, (Properties) settings.get("user_home_config"), clientCache)) {
				String unique_name = new VRL(homeDirField).getName();
				if (unique_name.equals(""))
					unique_name = "root";

				String buildPrivs = replace_user_vars(settings.getProperty("privs", ""), username, user);
				// Keyed by the upper-cased folder name; e.g. name "ann" gives "/ANN/", and an
				// empty name gives "root", so "/ROOT/".
				privs.put("/" + unique_name.toUpperCase() + "/", buildPrivs);

				// home
				Properties dir_item = new Properties();
				String url = new VRL(homeDirField).toString();
				if (!url.endsWith("/"))
					url += "/";
				if (!new VRL(homeDirField).getProtocol().toUpperCase().equals("FILE")) {
					// Use original, because it can contain settings.
					url = new VRL(homeDirField).getOriginalUrl();
				} else {
					url = VRL.fileFix(url);
				}
				dir_item.put("url", url);
				dir_item.put("type", "dir");
				Properties con_settings = (Properties) settings.get("user_home_config");

				// Removes "logged_out" from the shared settings object itself before copying the
				// connection settings into the item.
				if (con_settings.containsKey("logged_out")) {
					con_settings.remove("logged_out");
				}
				dir_item.putAll(con_settings);
				Vector v = new Vector();
				v.addElement(dir_item);
				Properties p = new Properties();
				// The home becomes a top-level VFS folder named unique_name.
				p.put("dir", "/");
				p.put("name", unique_name);
				p.put("data", v);
				vfsItems.addElement(p);
				msg("Added home folder : " + new VRL(homeDirField).safe());

			} else {
				throw new Exception("Error : The specified user home location is invalid.");
			}
		}

	}

	/**
	 * Rejects slashes, backslashes, NUL, and "." or ".." after trimming.
	 */
	private boolean isPathSegment(String name) {
		String trimmed = name.trim();
		return name.indexOf("/") < 0 && name.indexOf("\\") < 0 && name.indexOf('\0') < 0 && !trimmed.equals(".")
				&& !trimmed.equals("..");
	}

	/**
	 * Fixed names are replaced first, then "{user_<key>}" for each user key, with Vector values
	 * joined by commas after trimming; e.g. "{user_email}" becomes the user's email. textFunctions
	 * runs last; if it fails, the string with variables already substituted is returned.
	 */
	public String replace_user_vars(String s, String username, Properties user) throws Exception {
		// standard vars
		s = Common.replace_str(s, "{user_name}", username);
		s = Common.replace_str(s, "{user}", username);
		s = Common.replace_str(s, "{username}", username);
		s = Common.replace_str(s, "{username_encoded}", Common.url_encode(username));

		// add in additional vars from current user if any are set
		if (user != null) {
			Enumeration keys = user.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();

				String val = "";
				if (user.get(key) instanceof Vector) {
					Vector v = (Vector) user.get(key);
					for (int x = 0; x < v.size(); x++) {
						if (x > 0)
							val += ",";
						val += v.elementAt(x).toString().trim();
					}
				} else {
					val = user.getProperty(key);
				}
				if (val != null) {
					s = Common.replace_str(s, "{user_" + key + "}", val);
				}
			}
		}

		try {
			s = com.crushftp.client.Common.textFunctions(s, "{", "}");
		} catch (Exception e) {
			msg(e);
		}

		return s;
	}
}
