// Stand-in for CrushFTP's crushftp.handlers.Common: the log, the other login plugins and DES passwords.
package crushftp.handlers;

import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common {
	// the server's other login plugins: objects with a public run(Properties); empty until a test fills it
	public static Vector plugins = new Vector();
	static SecretKeySpec key = new SecretKeySpec("CaltaNor".getBytes(), "DES");

	public static void debug(int level, Object o) {
		System.out.println(new java.util.Date() + "|" + o);
		if (o instanceof Throwable) {
			((Throwable) o).printStackTrace(System.out);
		}
	}

	public static void runOtherPlugins(Properties info, boolean login, Properties settings) throws Exception {
		for (int x = 0; x < plugins.size(); x++) {
			Object plugin = plugins.elementAt(x);
			plugin.getClass().getMethod("run", new Class[] { Properties.class }).invoke(plugin, new Object[] { info });
			info.put("ran_other_plugin", "true");
		}
	}

	public String encode_pass(String pass, String method) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, method).doFinal(pass.getBytes("UTF8")));
	}

	public String decode_pass(String pass) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, "DES").doFinal(Base64.getDecoder().decode(pass)), "UTF8");
	}

	Cipher cipher(int mode, String method) throws Exception {
		Cipher c = Cipher.getInstance(method);
		c.init(mode, key);
		return c;
	}
}
