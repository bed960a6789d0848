/*
 * Carries a result code and a note; result 0 means success. HttpTask sets negative codes itself,
 * while fillJSON copies the server's "errno" and "errmsg".
 */
package com.jalvotra.expenser.frame.task;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	public String note;
	public int result;

	public Response() {
		note = "";
		result = 0;
	}

	public void reset() {
		note = "";
		result = 0;
	}

	@Override
	public Response clone() {
		Response ret = new Response();
		ret.result = this.result;
		ret.note = this.note;
		return ret;
	}

	public boolean isSucceeded() {
		return result == 0;

	}

	/**
	 * A missing or null errno resets to success and clears the note. For example {"errno":3} sets
	 * result 3 and keeps the old note unless "errmsg" is present. A non-integer errno sets -1.
	 */
	public void fillJSON(JSONObject jsonResp) {
		try {
			if (jsonResp == null || jsonResp.isNull("errno")) {
				if (result != 0) {
					result = 0;
					note = "";
				}
			} else {
				result = jsonResp.getInt("errno");

				if (!jsonResp.isNull("errmsg")) {
					note = jsonResp.getString("errmsg");

				}
			}
		} catch (JSONException e) {
			result = -1;
			e.printStackTrace();
		}
	}
}
