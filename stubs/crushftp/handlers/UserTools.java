// Stand-in for CrushFTP's crushftp.handlers.UserTools: this server keeps no password that passes on its own.
package crushftp.handlers;

public class UserTools {
	public static boolean checkPassword(String password) {
		return false;
	}
}
