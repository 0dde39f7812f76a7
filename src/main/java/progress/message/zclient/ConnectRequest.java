/*
 * Holds an immutable, serializable pair of uid and appid strings, set once in the constructor and
 * read back through getters.
 */
package progress.message.zclient;

import java.io.Serializable;

public class ConnectRequest implements Serializable{
	
	private final String uid;
	private final String appid;
	public ConnectRequest(String uid,String appid) {
		this.uid=uid;
		this.appid=appid;
	}
	
	
	public String getAppid() {
		return appid;
	}
	
	public String getUid() {
		return uid;
	}
}
