/*
 * Tests CaltaNor.Start against an UnboundID LDAP directory run in process, loaded from
 * example/directory.ldif. Before each test, setUp resets the static server state, points alice's
 * and bob's homeDirectory into a temporary folder and loads example/caltanor.properties over the
 * plugin's defaults, with ldapURL aimed at the directory's port. Each test builds the Properties a
 * login hands the plugin, calls run, and checks what the plugin left in action, user, VFSItems,
 * permissions and linked_vfs. Some tests change settings after setUp without calling setSettings
 * again.
 */
package CaltaNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import crushftp.server.ServerStatus;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs CaltaNor.Start as the server does, against example/'s directory served in process.
public class StartTest {
	/**
	 * Shared by every test: it is started once before the class and shut down after it, so
	 * per-test changes go through modify in setUp.
	 */
	static InMemoryDirectoryServer directory;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit 4 builds a new StartTest for each test method, so each test gets its own Start.
	 */
	Start plugin = new Start();
	Properties settings;

	// one of the server's other login plugins, leaving action as given
	public static class OtherPlugin {
		String action;

		OtherPlugin(String action) {
			this.action = action;
		}

		public Object run(Properties info) {
			info.put("action", action);
			return null;
		}
	}

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking, so the LDIF entries load whatever attributes
		// they carry.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, read back through getListenPort when ldapURL is
		// built.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		// True clears any entries before the import.
		directory.importFromLDIF(true, "example/directory.ldif");
		directory.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	@Before
	public void setUp() throws Exception {
		// ServerStatus and Common.plugins are static and outlive a test: directoryLoginRefused
		// turns Enterprise off and otherPlugins adds a plugin, so each test starts from Enterprise
		// on, an empty token store and no plugins.
		ServerStatus.setEnterprise(true);
		ServerStatus.siPUT("caltaNor_tokens", new Properties());
		crushftp.handlers.Common.plugins.clear();
		String[] users = { "alice", "bob" };
		for (int x = 0; x < users.length; x++) {
			String home = tmp.getRoot() + "/" + users[x];
			// REPLACE overwrites the LDIF's homeDirectory, so folders the plugin creates land
			// under the temporary folder, for example <tmp>/bob.
			directory.modify("uid=" + users[x] + ",ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "homeDirectory", home));
		}
		settings = plugin.getDefaults();
		FileInputStream in = new FileInputStream("example/caltanor.properties");
		settings.load(in);
		in.close();
		settings.put("ldapURL", "ldap://localhost:" + directory.getListenPort() + "/");
		settings.put("debug", "false");
		plugin.setSettings(settings);
	}

	/**
	 * Gives the five keys a login starts with, which defaultsLeaveLoginUntouched counts.
	 */
	Properties info(String username, String password) {
		Properties user_info = new Properties();
		user_info.put("request", new Properties());
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", user_info);
		return info;
	}

	Properties login(String username, String password) {
		Properties info = info(username, password);
		plugin.run(info);
		return info;
	}

	String token(String username) {
		Properties p = new Properties();
		p.put("username", username);
		return plugin.generateToken(p);
	}

	String homeUrl(Properties info) {
		// Expects exactly one VFS item, then reads the url of the first entry in that item's data
		// vector.
		Vector items = (Vector) info.get("VFSItems");
		assertEquals(1, items.size());
		return ((Properties) ((Vector) ((Properties) items.elementAt(0)).get("data")).elementAt(0)).getProperty("url");
	}

	@Test
	public void defaultsLeaveLoginUntouched() throws Exception {
		plugin.setSettings(plugin.getDefaults());
		Properties info = login("alice", "alicepass");
		// Still five keys means the plugin added nothing to info under the default settings.
		assertEquals(5, info.size());
		assertEquals("login", info.get("action"));
		assertTrue(((Properties) info.get("user")).isEmpty());
		assertNull(token("alice"));
	}

	@Test
	public void directoryLogin() {
		settings.put("server_item", "127.0.0.1_2121");
		Properties info = info("alice", "alicepass");
		((Properties) info.get("user_info")).put("listen_ip_port", "127.0.0.1_2121");
		plugin.run(info);
		assertEquals("success", info.get("action"));
		Properties user = (Properties) info.get("user");
		assertEquals("alice", user.get("username"));
		assertEquals("alicepass", user.get("userpass"));
		assertEquals("alice@example.com", user.get("ldap_mail"));
		assertEquals("Alice Archer", user.get("ldap_cn"));
	}

	@Test
	public void directoryLoginRefused() {
		assertEquals("login", login("alice", "bobpass").get("action"));
		assertEquals("login", login("nobody", "alicepass").get("action"));
		settings.put("server_item", "127.0.0.1_2121");
		Properties info = info("alice", "alicepass");
		((Properties) info.get("user_info")).put("listen_ip_port", "127.0.0.1_21");
		plugin.run(info);
		assertEquals("login", info.get("action"));
		// Even with server_item All, a server that is not Enterprise is expected to refuse the
		// login.
		settings.put("server_item", "All");
		ServerStatus.setEnterprise(false);
		assertEquals("login", login("alice", "alicepass").get("action"));
	}

	@Test
	public void fileSystem() throws Exception {
		// Only the first staff line is expected to count: linked_vfs holds shared and projects and
		// not after.
		settings.put("ldap_roles", "staff:shared;projects\nblocked:DISABLED\nstaff:after");
		Properties info = login("bob", "bobpass");
		File home = new File(tmp.getRoot(), "bob");
		assertTrue(new File(home, "uploads").isDirectory());
		assertEquals(home.toURI().toURL().toExternalForm(), homeUrl(info));
		Properties permissions = (Properties) info.get("permissions");
		// The home folder is expected to get the privs setting, and the uploads folder fixed
		// rights.
		assertEquals(settings.getProperty("privs"), permissions.get("/BOB/"));
		assertEquals("(read)(write)(view)(resume)", permissions.get("/BOB/UPLOADS/"));
		assertEquals(Arrays.asList("shared", "projects"), info.get("linked_vfs"));
		assertEquals("login", info.get("action"));
	}

	@Test
	public void everyHomeFolderField() {
		// Two comma-separated fields, the second with ::/uploads, are expected to give two VFS
		// items.
		settings.put("homeDirectory", "homeDirectory,homeDirectory::/uploads");
		Properties info = login("alice", "alicepass");
		assertEquals(2, ((Vector) info.get("VFSItems")).size());
	}

	@Test
	public void localFolderWithoutHome() throws Exception {
		settings.put("createHomeDirectory", "false");
		settings.put("useLocalDirectory", "true");
		settings.put("UserHome", tmp.getRoot() + "/local");
		Properties info = login("alice", "alicepass");
		assertFalse(new File(tmp.getRoot(), "alice").exists());
		File local = new File(tmp.getRoot(), "local/alice");
		assertTrue(new File(local, "uploads").isDirectory());
		assertEquals(local.toURI().toURL().toExternalForm(), homeUrl(info));
	}

	@Test
	public void ssoTokenOnceWithin30Seconds() {
		String token = token("alice");
		assertEquals("success", login("alice", token).get("action"));
		assertEquals("login", login("alice", token).get("action"));
		token = token("alice");
		Properties tokens = (Properties) ServerStatus.siPG("caltaNor_tokens");
		String key = tokens.keys().nextElement().toString();
		// The key is rebuilt as millis:token with a time 31000 ms in the past; at a current time
		// of 100000 it becomes 69000:<token>, which is older than 30 s, so the login is expected
		// to fail.
		tokens.put((System.currentTimeMillis() - 31000) + ":" + token, tokens.remove(key));
		assertEquals("login", login("alice", token).get("action"));
	}

	@Test
	public void authenticationOnly() {
		settings.put("authenticationOnly", "true");
		Properties info = info("alice", token("alice"));
		// With authenticationOnlyExists true, only the authenticationOnly flag is expected back;
		// with false, the create_local_user settings are expected to be copied into info.
		info.put("authenticationOnlyExists", "true");
		plugin.run(info);
		assertEquals("success", info.get("action"));
		assertEquals("true", info.get("authenticationOnly"));
		settings.put("create_local_user", "true");
		settings.put("create_local_user_template", "ldapdefault");
		info = info("alice", token("alice"));
		info.put("authenticationOnlyExists", "false");
		plugin.run(info);
		assertEquals("success", info.get("action"));
		assertEquals("true", info.get("create_local_user"));
		assertEquals("ldapdefault", info.get("create_local_user_template"));
	}

	@Test
	public void otherPlugins() {
		crushftp.handlers.Common.plugins.addElement(new OtherPlugin("login"));
		assertEquals("login", login("alice", "alicepass").get("action"));
		// The action written by the other plugin is expected to decide the outcome: login with the
		// right password, and success with the wrong one.
		crushftp.handlers.Common.plugins.setElementAt(new OtherPlugin("success"), 0);
		assertEquals("success", login("alice", "bobpass").get("action"));
	}
}
