/*
 * Reads one integer grade from a JSON object, keeping 0 when the object or its key is missing;
 * User builds one from its userGrade entry.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONObject;

public class UserGrade {
	private final static String JSON_K_GRADE = "grade";
	private int mGrade;
	
	public UserGrade(JSONObject json){
		initFromJSON(json);
	}
	
	public void initFromJSON(JSONObject json) {
		if(json!=null){
			mGrade = json.optInt(JSON_K_GRADE);
		}
	}

	public int getGrade(){
		return this.mGrade;
	}
}
