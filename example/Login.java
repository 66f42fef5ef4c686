// The server's part, and no more: hands CaltaNor.Start its settings and one login, and prints what came back.
// java -cp target/classes Login <settings> <username> [<password>]; with no password it logs in with a token.
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Settings start from getDefaults, and loading the file only overwrites the keys it names, so
 * every other key keeps its default.
 */
public class Login {
	public static void main(String[] args) throws Exception {
		CaltaNor.Start plugin = new CaltaNor.Start();
		Properties settings = plugin.getDefaults();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		plugin.setSettings(settings);
		System.out.println("version: " + plugin.getSettings().getProperty("version"));
		String password = args.length > 2 ? args[2] : null;
		if (password == null) {
			Properties p = new Properties();
			p.put("username", args[1]);
			password = plugin.generateToken(p);
			System.out.println("token: " + password);
		}
		// The same fields StartTest.info builds; run reports its result by changing these maps in
		// place.
		Properties user_info = new Properties();
		user_info.put("request", new Properties());
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", args[1]);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", user_info);
		plugin.run(info);
		// A key run did not set prints as null.
		String[] keys = { "action", "user", "VFSItems", "permissions", "linked_vfs" };
		for (int x = 0; x < keys.length; x++) {
			System.out.println(keys[x] + ": " + info.get(keys[x]));
		}
	}
}
