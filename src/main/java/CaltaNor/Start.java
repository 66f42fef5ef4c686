/*
 * Login plugin that authenticates a user and builds that user's login record and virtual file
 * system. It can accept a one-time token, the server's password check, other plugins, or a
 * directory lookup and roles inherited from the parent class. run filters on the enabled flag, the
 * "login" action and the listening server item, then hands the shared info Properties to loadUser,
 * which writes its results back into it. generateToken and validateSSO share a token table kept in
 * server-wide state under "caltaNor_tokens", so a token issued earlier can be consumed by a later
 * login. The get and msg methods read the settings passed to setSettings and expect the "enabled"
 * and "debug" keys that getDefaults supplies.
 */
package CaltaNor;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;

import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Start extends CrushLDAPGroup.Start{
	/**
	 * Replaced wholesale by setSettings. Every lookup in this class reads from this table, so a
	 * key missing from it makes get return null.
	 */
	Properties settings = new Properties();
	String version = "6.1";
	
	
	/**
	 * Most flags are read with equals("true"), so their case matters, while "enabled" is compared
	 * ignoring case. A server_item of "All" lets run act on every listener.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("usernameTemplate", "default");
		p.put("createFolder", "true");
		p.put("appendUsername", "true");
		
		p.put("server_item", "All");
		p.put("version", version);
		
		p.put("user_multi_role_lookup", "false");
		 p.put("authenticationOnly", "false");
		 p.put("additional_paths", "");
		 p.put("create_local_user", "false");
		 p.put("create_local_user_template", "");
		 p.put("randomize_home_name", "false");
		 

		 p.put("UserHome", "");
		 p.put("homeDirectory", "homeDirectory");
		 p.put("searchBase", "DC=domain,DC=com");
		 p.put("key_mappings", "");
		 p.put("useLocalDirectory", "false");
		 p.put("ldap_roles", "");
		 p.put("memberOf", "member");
		 p.put("adminUsername", "ldapSearch");
		 p.put("adminPassword", "fakepassword");
		 p.put("ldapURL", "ldap://ldap.company.com/");
		 p.put("auth_method", "simple");
		 p.put("searchFilter", "sAMAccountName");
		 p.put("addon_privs", "(share)(slideshow)");
		 p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		 p.put("createHomeDirectory", "false");
		 p.put("follow_referral", "follow");
		 p.put("acceptAnyCert", "false");
		 p.put("retry_fullusername_login", "true");
		 p.put("overwrite_vfs", "false");

		 
		 
		return p;
	}
	
	public static void main(String args[]){
		
	}
	
	/**
	 * The parent receives the settings first, then this class keeps a reference to the same
	 * Properties object for its own reads.
	 */
	public void setSettings(Properties p) throws Exception{
		super.setSettings(p);
		this.settings = p;
	}
	
	/**
	 * Writes this plugin's version into the live settings on every call, so a saved copy reports
	 * this code's version.
	 */
	public Properties getSettings(){
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Always returns null. Any login result reaches the caller only through the fields loadUser
	 * writes into info.
	 */
	public Object run(Properties info){
		if(settings.getProperty("enabled").equalsIgnoreCase("true") == false){
			return null;
		}
		if(info.getProperty("action","").equals("login")){
			Properties user_info = (Properties)info.get("user_info");
			if(user_info == null){
				user_info = new Properties();
			}

			// A blank or "All" server_item matches any listener. Any other value must equal the
			// user's listen_ip_port exactly.
			if((get("server_item").trim().equalsIgnoreCase("All") || get("server_item").trim().length() == 0) || user_info.getProperty("listen_ip_port", "").equals(get("server_item").trim())){
				loadUser(info);
			}
		}
		return null;
	}

	/**
	 * Stores the key "<millis>:<20-char boundary>" mapped to the username and returns only the
	 * text after the colon, which the client later sends as its password. For key "T:R" the caller
	 * gets "R". p must carry a username, because a Properties value cannot be null.
	 */
	public String generateToken(Properties p){
		if(settings.getProperty("enabled").equalsIgnoreCase("true") == false){
			return null;
		}
		String s = System.currentTimeMillis()+":"+Common.makeBoundary(20);
		// Creating and publishing the table when it is absent lets validateSSO find tokens issued
		// here.
		Properties tokens = (Properties)ServerStatus.siPG("caltaNor_tokens");
		if(tokens == null){
			tokens = new Properties();
			ServerStatus.siPUT("caltaNor_tokens", tokens);
		}
		
		tokens.put(s, p.getProperty("username"));
		return s.split(":")[1]; // returns just the second token
	}
	
    /**
     * Returns false unless info carries user_info and a request. It scans every stored token,
     * dropping stale ones as it goes. A match needs the random part to equal the password and the
     * stored username to equal the login username. The matching token is removed, so each token
     * works once.
     */
    public boolean validateSSO(Properties info) throws Exception{
    	Properties user_info = (Properties)info.get("user_info");
		if(user_info == null){
			return false;
		}
		Properties request = (Properties)user_info.get("request");
		if(request == null){
			return false;
		}
    	
    	
    	
		Properties tokens = (Properties)ServerStatus.siPG("caltaNor_tokens");
		if(tokens == null){
			tokens = new Properties();
			ServerStatus.siPUT("caltaNor_tokens", tokens);
		}
		
		Enumeration keys = tokens.keys();
		while(keys.hasMoreElements()){
			String s = keys.nextElement().toString();
			String val = tokens.getProperty(s);
			
			// Tokens live 30,000 ms. One made at T and checked at T+31000 is dropped even if it
			// would match, while one exactly 30,000 ms old is still accepted.
			if(System.currentTimeMillis() - Long.parseLong(s.split(":")[0]) > 1000 * 30){
				tokens.remove(s);
			}else if(s.split(":")[1].equals(info.getProperty("password")) && info.getProperty("username").equals(val)){
				tokens.remove(s);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts only on enterprise installs. info must hold non-null username and password. ok can be
	 * set by a token, then by the server password check, then by a directory login. The action
	 * becomes "success" only if found_user is still true at the end. An exception is logged, and
	 * the rest of the build is skipped.
	 */
	public void loadUser(Properties info){
		
		if(isEnterprise() == false){
			// enterprise only
			return;
		}
		
		boolean found_user = false;
		Properties user = (Properties)info.get("user");
		String username = info.getProperty("username");
		String password = info.getProperty("password");
		if (username.trim().equals("") || username.equalsIgnoreCase("anonymous")) {
			
			// anonymous
			
		} else {
			// logged in user or plain username user
			
			
			// check normal logins against saml and local.
			
			try{
				msg("Checking login information for user.");
				if (password.trim().equals("") == false) {
					// username pw, or valid pw
					// do ldap look up, plus lookups if enabled
					msg("Looking up user's information...");
					boolean ok = false;
				
					if(validateSSO(info)){
						ok = true;
					}
					username = info.getProperty("username");
					
					
					// Consulted only when no token matched.
					if(ok == false && UserTools.checkPassword(password)){
						ok = true;
					}
					
					
					
					Properties ldapUser = null;
					// SSO_ names, blank names and anonymous names skip lookup, leaving ldapUser
					// null. On a DMZ node the method returns without marking success.
					if(username.startsWith("SSO_") || username.equalsIgnoreCase("") || username.equalsIgnoreCase("ANONYMOUS")){
						// skip
					}else if(Common.System2.get("crushftp.dmz.queue.sock") != null){
						// stop here if on DMZ
						return;
					}else if(get("authenticationOnly").equals("true") == false){
						
						// check plain local user
						// check LDAP
						// check other plugins
						
						
						String prior_action = info.getProperty("action", "");
						
						// prior_action is saved beforehand because the other plugins may overwrite
						// info's action.
						crushftp.handlers.Common.runOtherPlugins(info, true, settings);
						msg("Ran other plugin:"+info.getProperty("ran_other_plugin","false"));
						
						if(info.getProperty("ran_other_plugin","false").equals("true")){
							msg("Ran other plugin result:"+info.getProperty("action",""));
							
							// If another plugin ran but did not report success, this plugin stops
							// and leaves that plugin's action in place.
							if(info.getProperty("action","").equals("success")==false){
								return; // allow normal flow
							}
							// Restoring the action keeps the final success decision here. With an
							// empty ldapUser the else branch below sets ok to false, yet
							// found_user stays true, so the login still ends in success.
							info.put("ran_other_plugin","false");
							info.put("action", prior_action);
							ldapUser = new Properties();
							found_user = true;
						}
						
						
						msg("saml_provider_url:" + get("saml_provider_url") + "  for username:" + username);
						// The lookup runs unless saml_provider_url is set and another plugin
						// already succeeded.
						if(get("saml_provider_url") == null || ldapUser == null){
							ldapUser = lookupUser(username);
						}
						msg("ldapUser:" + (ldapUser != null?ldapUser.size()+"":"null")); 
					
						if (ldapUser != null && ldapUser.size() > 0) {
							msg("Getting LDAP roles:" + ldapUser.getProperty("fullUsernamePath") + " / " + username);
							// Roles are looked up by full directory path, then by plain username
							// if that is blank, and are then extended by getMultiRoles.
							String roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), true);
							
							
							
							if(roles.trim().equals("")){
								roles = roleCheck(username, get("ldap_roles"), true);
							}
							
							// get multi role stuff.
							// lookup second user record if enabled.
							// user_multi_role_lookup
							roles = getMultiRoles(ldapUser, roles);
							
							
							
							ldapUser.put("roles", roles);
							ldapUser.put("username", username);
							// The directory password check is skipped for NTLM: passwords and when
							// ok is already true. The password is encoded with the server's DES
							// mode first.
							if(password.startsWith("NTLM:") == false && ok == false){
								ok = checkLogin(ldapUser.getProperty("fullUsernamePath"), username, ServerStatus.thisObj.common_code.encode_pass(password, "DES"));
							}
						} else {
							ok = false;
						}
						
						
						
						
						
					}
					
					
					
					msg("authenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", ""));
					
					// Three outcomes follow. Authentication-only with an existing local user just
					// passes the credentials on. Authentication-only with no local user and a
					// template asks for a local user to be created. Otherwise the full profile and
					// VFS are built.
					if(ok && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")){
						user.put("username", username);
						user.put("userpass", password);
						found_user = true;
						info.put("authenticationOnly", "true");
					}else if(ok && get("authenticationOnly").equals("true") && get("create_local_user").equals("true") && get("create_local_user_template").equals("") == false && info.getProperty("authenticationOnlyExists", "").equals("false")){
						user.put("username", username);
						user.put("userpass", password);
						user.put("email", username);
						found_user = true;
						info.put("authenticationOnly", "true");
						info.put("CaltaNor_trusted", "true");
						info.put("create_local_user", "true");
						info.put("create_local_user_template", get("create_local_user_template"));
					}else if (ok) {
						// allowed to check group access roles, files, etc...
						user.put("username", username);
						user.put("userpass", password);
						found_user = true;
						if(ldapUser != null){
							// Each directory attribute is copied as "ldap_<key>", unwrapping up to
							// two Vector levels to the first element. For example,
							// Vector[Vector["a@b"]] under mail becomes ldap_mail="a@b". Failures
							// on single keys are ignored.
							Enumeration keys = ldapUser.keys();
							while(keys.hasMoreElements()){
								 String key = keys.nextElement().toString();
								 try{
									 Object o2 = ldapUser.get(key);
									 if(o2 instanceof Vector && ((Vector)o2).size() > 0){
										 o2 = ((Vector)o2).elementAt(0);
										 
									 }
									 if(o2 instanceof Vector && ((Vector)o2).size() > 0){
										 o2 = ((Vector)o2).elementAt(0);
									 }
									 user.put("ldap_" + key, o2 + "");
									 String str_o = o2 + "";
									 // Values of 200 characters or more are logged as their first
									 // 50 characters.
									 if(str_o.length() < 200){
										 msg("LDAP Property:ldap_" + key + ":" + str_o);
									 }else{
										 msg("LDAP Property:ldap_" + key + ":" + str_o.substring(0,50) + "........");
									 }
								 }catch(Exception e){}
							 }
						}
						
						
						// build virtual folders
						Vector VFSItems = new Vector();
						Properties permissions = new Properties();
						info.put("VFSItems", VFSItems);
						info.put("permissions", permissions);			
						info.put("templateUser", get("usernameTemplate"));
						user.put("root_dir", "/");
						// Default per-user VFS path, replaced by a shared path when a home folder
						// item is built.
						info.put("uVFS", System.getProperty("crushftp.plugins") + "plugins/SSO_VFS/" + username);
						info.put("overwrite_vfs", "false");
						
						
						
						// make group level vfs.
						// make linked vfs.
						String roles = ldapUser == null ? "" : ldapUser.getProperty("roles", "");
						
						msg("Creating file system for user..." + roles);
						Vector linked_vfs = new Vector();
						boolean negative_role = false;
						// Roles are read one per line as "role:vfs1;vfs2", and each name goes into
						// linked_vfs. "Staff:A;B" adds A and B, while "Staff:A;DISABLED;B" adds A,
						// then blocks the user. negative_role stays set, so no later line adds
						// anything.
						if(roles.indexOf(":") >= 0){
							
							msg("Going through role entries:" + roles);
							info.put("linked_vfs", linked_vfs);
							
							BufferedReader br = new BufferedReader(new StringReader(roles));
							String data =  "";
							while((data = br.readLine()) != null){
								if(data.indexOf(":") >= 0){
									// Only the text between the first and second colon is used.
									String s = data.split(":")[1].trim();
									msg("Role entry:" + data.split(":")[0].trim() + " with VFS user:" + data.split(":")[1].trim());
									
									for(int x=0; x<s.split(";").length; x++){
										if(s.split(";")[x].trim().equalsIgnoreCase("DISABLED")){
											msg("User is being blocked due to a negative role that disabled their access.");
											negative_role = true;
											found_user = false;
										}
										if(negative_role){
											break;
										}
										linked_vfs.addElement(s.split(";")[x].trim());
									}
								}
							}
						}
						String[] homeDirs = null;
						
						
						// homeDirFields overrides homeDirectory. Entries are comma-separated as
						// "attribute[:alias[:suffix]]". With "homeDirectory::/ftp", a value
						// "/home/u" becomes "/home/u/ftp".
						if(get("homeDirFields") != null){
							homeDirs = get("homeDirFields").split(",");
						}else{
							homeDirs = get("homeDirectory").split(",");
						}
						for(int x=0; x<homeDirs.length; x++){
							msg("Getting homedir field:" + homeDirs[x].trim());
							
							String homeDirVal = homeDirs[x].trim();
	
							String homeDirAlias = "";
							String addOn = "";
							if(homeDirVal.indexOf(":") >= 0){
								homeDirAlias = homeDirVal.split(":")[1].trim();
								if(homeDirVal.split(":").length > 2){
									addOn = homeDirVal.split(":")[2].trim();
								}
								homeDirVal = homeDirVal.split(":")[0].trim();
							}
							// The attribute must be stored as a Vector. Any other type throws, and
							// the outer catch ends the build.
							Vector vals = ldapUser == null ? null : (Vector)ldapUser.get(homeDirVal);
							msg("Got homedir field:" + vals);
							if(vals != null){
								for(int xx=0; xx<vals.size(); xx++){
									boolean foundHomeDir = false;
									String localPath = vals.elementAt(xx).toString().trim() + addOn;
									localPath = Common.replace_str(localPath, "%username%", username);
									
									msg("Found HomeDir record of:" + localPath);
									
									// check the home directory
									if(localPath != null && new File_U(localPath).exists() == false && get("createHomeDirectory").equals("true")){
										// make home
										msg("Making HomeDir:" + localPath);
										new File_U(localPath).mkdirs();
									}
									
									
									// If the directory path cannot be used, a local folder is
									// tried, but only when useLocalDirectory is true.
									if(localPath != null && new File_U(localPath).exists()){
										foundHomeDir = true;
									}else{
										msg("Homedir cannot be accessed, looking for local folder for user.");
										localPath = null;
										// check local home
										// home directory
										if(settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")){
											// The default value applies only when UserHome is
											// absent. With the default UserHome of "", the path
											// becomes "/" and then "/<username>/" when
											// appendUsername is true.
											localPath = settings.getProperty("UserHome",System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
											if(localPath.endsWith("/") == false)
												localPath += "/";
											
											if(settings.getProperty("appendUsername", "true").equals("true")){
												localPath += username + "/";
											}
											
											
											localPath = replace_user_vars(localPath, username, password, false, user);
											
											
											if(settings.getProperty("createFolder", "true").equals("true")){
												new File_U(localPath).mkdirs();
											}
											foundHomeDir = new File_U(localPath).exists();
											
											msg("Local folder exists:" + foundHomeDir);
											msg("Using local folder:" + localPath);
										}
									}
									
									if(foundHomeDir){
										
										// create the additional paths under the home folder and record their privileges
											BufferedReader br = new BufferedReader(new StringReader(get("additional_paths")));
											// Each additional_paths line is "path[:privs]", with
											// any leading slash stripped. For the line
											// "/in:(read)" and home "/data/u1", the key "/U1/IN/"
											// gets "(read)" and "/data/u1/in" is created. A line
											// without a colon is still created.
											String line = "";
											while((line = br.readLine()) != null){
												if(line.replace('\\','/').startsWith("/"))
													line = line.substring(1);
												if(line.indexOf(":")>=0){
													String priv = line.substring(line.indexOf(":")+1).trim();
													line = line.substring(0, line.indexOf(":")).replace('\\','/');
													if(line.endsWith("/"))
														line = line.substring(0,line.length() - 1);
													permissions.put("/" + (new File_U(localPath).getName().toUpperCase()) + "/" + line.toUpperCase() + "/", priv);
												}
												line = localPath + "/" + line;
												line = replace_user_vars(line, username, password, false, user);
												new File_U(line).mkdirs();
												
											}
									}
										
										
									info.put("VFSItems", VFSItems);
									info.put("permissions", permissions);			
									info.put("templateUser", get("usernameTemplate"));
									user.put("root_dir", "/");
									if(localPath != null){
										// Authentication-only logins receive no home VFS item.
										if(get("authenticationOnly").equals("true")){
										}else{
											
											// The VFS folder takes the home path's last name, plus
											// a 4-character suffix when randomize_home_name is
											// true. Its privileges, with user variables replaced,
											// are keyed "/NAME/", and the item is placed at root
											// "/". Each home value adds its own item.
											String unique_name = new File_U(localPath).getName();
											if(settings.getProperty("randomize_home_name","false").equals("true")){
												unique_name += "_" + Common.makeBoundary(4);
											}
											String buildPrivs = replace_user_vars(get("privs"), username, password, false, user);
											permissions.put("/" + unique_name.toUpperCase() + "/", buildPrivs);
											
											Properties dir_item = new Properties();
			                               
											
											dir_item.put("url",  new File_U(localPath).toURI().toURL().toExternalForm());
								    		dir_item.put("type",  "dir");
								            Vector v = new Vector();
								            v.addElement(dir_item);
								            Properties p = new Properties();
								            p.put("dir", "/");
								            p.put("name", unique_name);
								            p.put("data" , v);
								            VFSItems.addElement(p);
								            
											
											msg("Configuring VFS SSO.");
											info.put("uVFS", System.getProperty("crushftp.plugins") + "plugins/SSOUsers/");
										}
		
										
										info.put("overwrite_vfs", get("overwrite_vfs"));

									}else{
										// With no home folder, the user is rejected unless role
										// entries supplied linked VFS names.
										if(linked_vfs.size() == 0){
											found_user = false;
										}
									}
								}
							}
						}
						
						
						
						
						
					}
					
				}
			}catch(Exception e){
				msg( e);
			}
			// Copied even when the build ended in an exception.
			info.put("authenticationOnly", get("authenticationOnly"));
			msg("found_user:" + found_user);
			msg("authenticationOnlyExists:" + info.getProperty("authenticationOnlyExists", ""));
			// Only success is ever set here. Otherwise info's action is left as it was.
			if(found_user){
				info.put("action", "success");
			}
		}	
	}
	
	/**
	 * Returns null for absent keys. The null checks on homeDirFields and saml_provider_url, which
	 * have no defaults, depend on this.
	 */
	public String get(String key){
		return settings.getProperty(key);
	}
	
		
	/**
	 * Logs only when debug is exactly "true", adding a fixed prefix.
	 */
	public void msg(String s){
		if(settings.getProperty("debug").equals("true")){
			crushftp.handlers.Common.debug(0, "UniSSO:" + s);
		}
	}
	public void msg(Exception e){
		if(settings.getProperty("debug").equals("true")){
			crushftp.handlers.Common.debug(0, e);
		}
	}
}
