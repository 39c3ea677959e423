/*
 * Holds one variable definition read from JSON, copying Namevar, Typevar, Comment and Valuevar
 * when present; typevar otherwise stays 0.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class InitVarSeq {
	public String namevar;
	public String comment;
	public int typevar=0;
	public String value;
	static final int IVS_TEXT=1;
	static final int IVS_PICTURE=2;
	static final int IVS_MEDIA=4;
	static final int IVS_ZONES=8;
	static final int IVS_BRANCH=16;
	public InitVarSeq(JSONObject json) {
		if(json==null) return;
		// A wrongly typed field stops parsing there, leaving the fields after it unset.
		try {
			if(json.has("Namevar")) namevar=json.getString("Namevar");
			if(json.has("Typevar")) typevar=json.getInt("Typevar");
			if(json.has("Comment")) comment=json.getString("Comment");
			if(json.has("Valuevar")) value=json.getString("Valuevar");
		} catch (JSONException e) {}
	}

}
