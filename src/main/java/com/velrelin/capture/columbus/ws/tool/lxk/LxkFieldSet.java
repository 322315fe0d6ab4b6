package com.velrelin.capture.columbus.ws.tool.lxk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The fields of a Lexmark-style document (".json"): class id and name, and the extracted fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LxkFieldSet {

	private int cid;
	private String cname;
	/**
	 * Starts empty, so a JSON without "efs" gives zero fields; an explicit null still replaces it
	 * with null.
	 */
	private LxkFieldInfo[] efs = new LxkFieldInfo[0];

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public LxkFieldInfo[] getEfs() {
		return efs;
	}

	public void setEfs(LxkFieldInfo[] efs) {
		this.efs = efs;
	}
}
