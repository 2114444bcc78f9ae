package RalriVia;

import static org.junit.Assert.*;
import static RalriVia.StartTest.start;

import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OAuthTest {

	/** A JWT-shaped token carrying these claims; the sign-in stand-in checks no signature. */
	static String token(JSONObject claims) throws Exception {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8")) + "."
				+ b64.encodeToString(claims.toString().getBytes("UTF-8")) + ".sig";
	}

	static Properties info(String username, String password, String... server_item) {
		Properties info = StartTest.props("username", username, "password", password);
		info.put("server_item", StartTest.props(server_item));
		return info;
	}

	static String error(Start start, Properties info) {
		return assertThrows(Exception.class, () -> start.getOAuthUserInfo(info)).getMessage();
	}

	@Test
	public void google() throws Exception {
		Start start = start();
		JSONObject claims = new JSONObject().put("aud", "gcid").put("email", "bob@corp.com")
				.put("groups", new JSONArray().put("admins").put("ops")).put("exp", System.currentTimeMillis() + 60000);
		String token = token(claims);
		Properties info = info("crush_oauth2", token, "gsign_enabled", "true", "gsign_client_id", "gcid");
		Properties user = start.getOAuthUserInfo(info);
		assertEquals("bob@corp.com", user.get("crush_username"));
		assertEquals("crush_oauth2", user.get("username_org"));
		assertTrue(start.roleCheck("groups=ops", (Properties) user.get("idp_user_info"), new Vector()));
		assertTrue(start.user_info_cache.containsKey("crush_oauth2~" + token));
		assertSame(user, start.getOAuthUserInfo(info));

		String other = token(claims.put("aud", "other"));
		assertEquals("Error : Wrong Google Client Id",
				error(start, info("crush_oauth2", other, "gsign_enabled", "true", "gsign_client_id", "gcid")));
		assertFalse(start.user_info_cache.containsKey("crush_oauth2~" + other));
		assertEquals("Error : Could not found Google Client Id.",
				error(start, info("crush_oauth2", other, "gsign_enabled", "true")));
		assertNull(start("google_auth_enable", "false").getOAuthUserInfo(info));
	}

	@Test
	public void microsoft() throws Exception {
		Start start = start("ms_auth_enable", "true");
		String token = token(new JSONObject().put("userPrincipalName", "bob@corp.com").put("appid", "mcid").put("tid", "t1"));
		assertEquals("bob@corp.com", start.getOAuthUserInfo(info("crush_oauth2_ms", token, "mssign_enabled", "true",
				"mssign_client_id", "mcid", "mssign_tenant_id", "t1")).get("crush_username"));
		assertEquals("Microsoft Sign in : Error : Wrong Microsoft Client Id",
				error(start, info("crush_oauth2_ms", token, "mssign_enabled", "true", "mssign_client_id", "other")));
		assertEquals("Microsoft Sign in : Error : Wrong Microsoft Tenant Id", error(start, info("crush_oauth2_ms", token,
				"mssign_enabled", "true", "mssign_client_id", "mcid", "mssign_tenant_id", "t2")));
		assertEquals("bob@corp.com", start.getOAuthUserInfo(info("crush_oauth2_ms", token, "mssign_enabled", "true",
				"mssign_client_id", "mcid", "mssign_tenant_id", "common")).get("crush_username"));
	}

	@Test
	public void azureB2c() throws Exception {
		Start start = start("azureb2c_auth_enable", "true");
		JSONObject claims = new JSONObject().put("aud", "acid").put("name", "Bob");
		String[] item = { "azureb2c_enabled", "true", "azureb2c_client_id", "acid" };
		assertEquals("Bob", start.getOAuthUserInfo(info("crush_oauth2_azure_b2c", token(claims), item)).get("crush_username"));
		Properties user = start.getOAuthUserInfo(info("crush_oauth2_azure_b2c", token(claims.put("email", "bob@corp.com")), item));
		assertEquals("bob@corp.com", user.get("crush_username"));
		assertEquals("Bob", ((Properties) user.get("idp_user_info")).get("name"));
		assertEquals("Azure B2C : Id token is for another client: other",
				error(start, info("crush_oauth2_azure_b2c", token(claims.put("aud", "other")), item)));
	}

	@Test
	public void cognito() throws Exception {
		Start start = start("cognito_auth_enable", "true");
		JSONObject claims = new JSONObject().put("aud", "ccid").put("iss",
				"https://cognito-idp.us-east-1.amazonaws.com/us-east-1_pool");
		for (String name : new String[] { "cognito:username", "email", "preferred_username", "username" }) {
			String password = token(claims.put(name, name + "-value")) + "~https://app/cb";
			assertEquals(name + "-value", start.getOAuthUserInfo(info("crush_oauth2_cognito", password, "cognito_enabled",
					"true", "cognito_domain_prefix", "app", "cognito_client_id", "ccid", "cognito_user_pool_id",
					"us-east-1_pool")).get("crush_username"));
		}
		String password = token(claims) + "~https://app/cb";
		assertEquals("Amazon Cognito : Error : Invalid User pool ID!", error(start, info("crush_oauth2_cognito", password,
				"cognito_enabled", "true", "cognito_domain_prefix", "app", "cognito_client_id", "ccid",
				"cognito_user_pool_id", "other")));
		for (String prefix : new String[] { "a/b", "a_b", "a!b" })
			assertEquals("Invalid Amazon Cognito domain prefix! " + prefix, error(start, info("crush_oauth2_cognito",
					password, "cognito_enabled", "true", "cognito_domain_prefix", prefix, "cognito_client_id", "ccid")));
	}
}
