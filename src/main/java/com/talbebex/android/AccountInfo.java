/*
 * Holds the account, server, password and related fields needed to connect, and converts them
 * between two forms. One form is a Types.Record keyed account, server, password, remoteans, OS and
 * isadmin, which toMap writes and the map constructor reads. The other is a single string whose
 * field order serialize writes and the string constructor reads back.
 */
package com.talbebex.android;

/** All info required to connect to a server
 */
public class AccountInfo {
	private String account;
	private String password;
	private String server;
	private String remoteAnswer;
	private String os;
	private String isAdmin;
	public AccountInfo(Types.Record map){
		account = map.get("account");
		server = map.get("server");
		password = map.get("password");
		remoteAnswer = map.get("remoteans");
		// An absent or empty answer becomes a single space, so this field is never empty after
		// construction.
		if (remoteAnswer == null || remoteAnswer.length() == 0)
			remoteAnswer = " ";
		os = map.containsKey("OS") ? map.get("OS") : "";
		isAdmin = map.containsKey("isadmin") ? map.get("isadmin") : "";
	}
	public AccountInfo(String savedAccount){
	   // The backslashes escape the regex star, so this splits on the literal delimiter that
	   // serialize writes.
	   final String delimiter = "\\*~%~\\*";
	   String svdAcc[] = savedAccount.split(delimiter);
  	  // Parts are assigned by position, so with fewer than six parts the remaining fields stay
  	  // null. split also drops trailing empty parts, so an empty isAdmin at the end leaves it
  	  // null.
  	  for (int i=0;i<svdAcc.length;i++) {
  		  if (i == 0) account = svdAcc[0];
  		  if (i == 1) server = svdAcc[1];
  		  if (i == 2) password = svdAcc[2];
  		  if (i == 3) remoteAnswer = svdAcc[3];
  		  if (i == 4) os = svdAcc[4];
  		  if (i == 5) isAdmin = svdAcc[5];
  	  }
	}
	Types.Record toMap(){
		Types.Record m = new Types.Record();
		m.put("account", account);
		m.put("server", server);
		m.put("password", password);
		m.put("remoteans", remoteAnswer);
		m.put("OS", os);
		m.put("isadmin", isAdmin);
		return m;
	}
	String serialize(){
		final String delimiter = "*~%~*";
		// String concatenation writes a null field as the text null.
		return account + delimiter + server + delimiter + password + delimiter + remoteAnswer + delimiter + os + delimiter + isAdmin;
	}
	String getAccount(){
		return account;
	}
	String getServer(){
		return server;
	}
	void setOs(String os){
		this.os = os;
	}
	void setIsAdmin(String isAdmin){
		this.isAdmin = isAdmin;
	}
}
