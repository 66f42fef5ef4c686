// Stand-in for CrushFTP's LDAP plugin (CrushLDAPGroup.Start): only the members that CaltaNor.Start calls,
// a small working replacement that looks users up and binds at ldapURL through the JDK's JNDI.
package CrushLDAPGroup;

import com.crushftp.client.Common;
import crushftp.server.ServerStatus;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Start {
	Properties ldap_settings = new Properties();

	public void setSettings(Properties p) throws Exception {
		ldap_settings = p;
	}

	public boolean isEnterprise() {
		return ServerStatus.isEnterprise();
	}

	DirContext bind(String dn, String password) throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldap_settings.getProperty("ldapURL"));
		env.put(Context.SECURITY_AUTHENTICATION, ldap_settings.getProperty("auth_method"));
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.REFERRAL, ldap_settings.getProperty("follow_referral"));
		return new InitialDirContext(env);
	}

	// the entries under searchBase that match filter, the admin bound
	Vector search(String filter, Object[] args) throws Exception {
		DirContext ctx = bind(ldap_settings.getProperty("adminUsername"), ldap_settings.getProperty("adminPassword"));
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration e = ctx.search(ldap_settings.getProperty("searchBase"), filter, args, controls);
			Vector found = new Vector();
			while (e.hasMore()) {
				found.addElement(e.next());
			}
			return found;
		} finally {
			ctx.close();
		}
	}

	Vector findUser(String username) throws Exception {
		return search("(" + ldap_settings.getProperty("searchFilter") + "={0})", new Object[] { username });
	}

	public Properties lookupUser(String username) throws Exception {
		Properties user = new Properties();
		Vector found = findUser(username);
		if (found.size() == 0) {
			return user;
		}
		SearchResult entry = (SearchResult) found.elementAt(0);
		NamingEnumeration attrs = entry.getAttributes().getAll();
		while (attrs.hasMore()) {
			Attribute a = (Attribute) attrs.next();
			Vector vals = new Vector();
			for (int x = 0; x < a.size(); x++) {
				vals.addElement(a.get(x));
			}
			user.put(a.getID(), vals);
		}
		user.put("fullUsernamePath", entry.getNameInNamespace());
		return user;
	}

	// the lines (group:vfsuser;vfsuser) of ldap_roles whose group holds member
	public String roleCheck(String member, String ldap_roles, boolean flag) throws Exception {
		String roles = "";
		String filter = "(&(cn={0})(" + ldap_settings.getProperty("memberOf") + "={1}))";
		String[] lines = ldap_roles.split("\n");
		for (int x = 0; x < lines.length; x++) {
			if (lines[x].indexOf(":") < 0) {
				continue;
			}
			String group = lines[x].substring(0, lines[x].indexOf(":")).trim();
			if (search(filter, new Object[] { group, member }).size() > 0) {
				roles += lines[x].trim() + "\n";
			}
		}
		return roles.trim();
	}

	// roles, plus those of every further entry that the user's search finds
	public String getMultiRoles(Properties ldapUser, String roles) throws Exception {
		if (ldap_settings.getProperty("user_multi_role_lookup").equals("true") == false) {
			return roles;
		}
		Vector names = (Vector) ldapUser.get(ldap_settings.getProperty("searchFilter"));
		Vector found = findUser(names.elementAt(0).toString());
		for (int x = 1; x < found.size(); x++) {
			String dn = ((SearchResult) found.elementAt(x)).getNameInNamespace();
			roles = (roles + "\n" + roleCheck(dn, ldap_settings.getProperty("ldap_roles"), true)).trim();
		}
		return roles;
	}

	public boolean checkLogin(String dn, String username, String encodedPassword) {
		try {
			bind(dn, ServerStatus.thisObj.common_code.decode_pass(encodedPassword)).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String replace_user_vars(String text, String username, String password, boolean flag, Properties user) {
		text = Common.replace_str(text, "%username%", username);
		Enumeration keys = user.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			text = Common.replace_str(text, "%" + key + "%", user.get(key) + "");
		}
		return text;
	}
}
