// Stand-in for CrushFTP's com.crushftp.client.Common: only the members that CaltaNor.Start calls.
package com.crushftp.client;

import java.security.SecureRandom;
import java.util.Properties;

public class Common {
	// the server's system settings; empty, as this is no DMZ server
	public static Properties System2 = new Properties();
	static SecureRandom random = new SecureRandom();

	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		String s = "";
		for (int x = 0; x < len; x++) {
			s += chars.charAt(random.nextInt(chars.length()));
		}
		return s;
	}

	public static String replace_str(String text, String find, String with) {
		return text.replace(find, with);
	}
}
