// Stand-in for CrushFTP's crushftp.server.ServerStatus: the server info and the licence, for CaltaNor.Start.
package crushftp.server;

import java.util.Properties;

public class ServerStatus {
	public static ServerStatus thisObj = new ServerStatus();
	static Properties server_info = new Properties();
	// this stand-in server is not Enterprise; only a test's own call changes that
	static boolean enterprise = false;
	public crushftp.handlers.Common common_code = new crushftp.handlers.Common();

	public static Object siPG(String key) {
		return server_info.get(key);
	}

	public static void siPUT(String key, Object value) {
		server_info.put(key, value);
	}

	public static boolean isEnterprise() {
		return enterprise;
	}

	public static void setEnterprise(boolean b) {
		enterprise = b;
	}
}
