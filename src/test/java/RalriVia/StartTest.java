package RalriVia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A plug-in with the defaults and these settings over them, as the server sets it up. */
	static Start start(String... settings) throws Exception {
		Start start = new Start();
		Properties p = start.getDefaults();
		p.putAll(props(settings));
		start.setSettings(p);
		return start;
	}

	static Properties props(String... pairs) {
		Properties p = new Properties();
		for (int x = 0; x < pairs.length; x += 2)
			p.put(pairs[x], pairs[x + 1]);
		return p;
	}

	@Test
	public void settingsCarryVersionAndDisabledRunDoesNothing() throws Exception {
		Start start = new Start();
		start.setSettings(start.getDefaults());
		assertEquals("1.0.4", start.getSettings().getProperty("version"));
		Properties info = props("action", "login", "username", "crush_oauth2");
		assertNull(start.run(info));
		assertEquals(props("action", "login", "username", "crush_oauth2"), info);
	}

	/** What run printed for one login: the licence refusal shows that the login handler was reached. */
	String login(Start start, String username, Properties user_info, String group) {
		Properties info = props("action", "login", "username", username, "password", "t", "ServerGroup", group);
		info.put("server_item", new Properties());
		info.put("user", new Properties());
		info.put("user_info", user_info);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			start.run(info);
		} finally {
			System.setOut(out);
		}
		assertEquals("login", info.get("action"));
		return printed.toString();
	}

	@Test
	public void loginGateReachesLicenceCheckOnlyForMatchingPseudoLogins() throws Exception {
		Start start = start("enabled", "true", "debug", "true", "server_item", "10.0.0.1_21, 0.0.0.0_443", "user_connection_groups",
				"MainUsers");
		Properties bound = props("bind_ip_config", "0.0.0.0", "bind_port", "443");
		String refused = "enterprise license feature";
		assertTrue(login(start, "CRUSH_OAUTH2_COGNITO", bound, "MainUsers").contains(refused));
		assertEquals("", login(start, "crush_oauth2", props("bind_ip_config", "0.0.0.0", "bind_port", "22"), "MainUsers"));
		assertEquals("", login(start, "crush_oauth2_ms", bound, "Other"));
		assertEquals("", login(start, "bob", bound, "MainUsers"));
	}

	@Test
	public void usernameFilter() throws Exception {
		Start start = start();
		assertTrue(start.check_username(new String[] { "*@corp.com" }, "bob@corp.com"));
		assertFalse(start.check_username(new String[] { "*@corp.com" }, "bob@CORP.com"));
		assertTrue(start.check_username(new String[] { "b?b" }, "bob"));
		assertFalse(start.check_username(new String[] { "b?b" }, "boob"));
		assertTrue(start.check_username(new String[] { "REGEX:[a-z]+@corp\\.com" }, "bob@corp.com"));
		assertFalse(start.check_username(new String[] { "REGEX:[a-z]+" }, "bob@corp.com"));
		assertTrue(start.check_username(new String[] { "alice", "", "bob*" }, "bob@corp.com"));
		assertFalse(start.check_username(new String[] { "", "" }, "bob"));
	}

	@Test
	public void roleLines() throws Exception {
		Start start = start();
		Properties claims = props("groups", "[\"admins\",\"ops\"]", "email", "bob@corp.com", "hd", "corp.com");
		Vector linked = new Vector();
		String roles = "groups=ops,hd=other : opsTemplate\n" + "groups=admins,email=*@corp.com : adminTemplate\n"
				+ "hd=corp.com : corpTemplate\n" + "groups=admins\n" + "hd=REGEX:corp\\..* : a : b\n";
		assertTrue(start.roleCheck(roles, claims, linked));
		assertEquals("[adminTemplate, corpTemplate]", linked.toString());

		assertFalse(start.roleCheck("groups=admin\nmissing=x\ngroups\ngroups=a=b\n", claims, linked));
		assertFalse(start.roleCheck("", claims, linked));
	}

	@Test
	public void templateUserIsCopiedOntoUser() throws Exception {
		File folder = tmp.newFolder("MainUsers");
		try (FileWriter w = new FileWriter(new File(folder, "tmpl.properties"))) {
			w.write("username=tmpl\nuser_name=tmpl\npassword=secret\nmax_logins=-1\nemail=t@corp.com\n");
		}
		System.setProperty("users_folder", tmp.getRoot().getPath());
		try {
			Start start = start();
			Properties user = props("username", "bob", "user_name", "bob");
			Properties info = new Properties();
			info.put("server_item", props("linkedServer", "MainUsers"));
			Vector linked = new Vector();
			linked.add("tmpl");
			start.loadTemplateUser("tmpl", user, info, linked);
			assertEquals(props("username", "bob", "user_name", "bob", "max_logins", "0", "email", "t@corp.com",
					"virtualUser", "true"), user);
			assertSame(linked, info.get("linked_vfs"));

			user = new Properties();
			info = new Properties();
			info.put("server_item", props("linkedServer", "MainUsers"));
			start.loadTemplateUser("missing", user, info, new Vector());
			assertEquals(props("virtualUser", "true"), user);
			assertNull(info.get("linked_vfs"));
		} finally {
			System.clearProperty("users_folder");
		}
	}

	@Test
	public void homeFolderIsMadeAndMounted() throws Exception {
		String home = tmp.getRoot().getPath() + "/homes/";
		Start start = start("UserHome", home, "appendUsername", "true", "createFolder", "true", "privs",
				"(read)(write)(view){username}");
		Vector vfsItems = new Vector();
		Properties privs = new Properties();
		start.load_user_home(vfsItems, privs, "bob", new Properties());
		assertTrue(new File(home, "bob").isDirectory());
		assertEquals(1, vfsItems.size());
		Properties item = (Properties) vfsItems.get(0);
		assertEquals("bob", item.get("name"));
		assertEquals("/", item.get("dir"));
		Properties dir = (Properties) ((Vector) item.get("data")).get(0);
		assertEquals("file:///" + home.substring(1) + "bob/", dir.get("url"));
		assertEquals(props("/BOB/", "(read)(write)(view)bob"), privs);

		for (String name : new String[] { "..", " . ", "a/b", "a\\b" }) {
			try {
				start.load_user_home(new Vector(), new Properties(), name, new Properties());
				fail(name);
			} catch (Exception e) {
				assertTrue(e.getMessage().contains("user home location is invalid"));
			}
		}

		start = start("UserHome", tmp.getRoot().getPath() + "/none/", "createFolder", "false");
		try {
			start.load_user_home(new Vector(), new Properties(), "bob", new Properties());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("user home location is invalid"));
		}
	}

	@Test
	public void userVariables() throws Exception {
		Properties user = props("email", "bob@corp.com", "name", "Bob");
		Vector groups = new Vector();
		groups.add(" admins");
		groups.add("ops ");
		user.put("groups", groups);
		assertEquals("/b o/b o/b+o/bob@corp.com/admins,ops/b o", start().replace_user_vars(
				"/{username}/{user_name}/{username_encoded}/{user_email}/{user_groups}/{user_name}", "b o", user));
	}
}
