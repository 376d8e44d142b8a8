/*
 * A lead whose contact details arrive encrypted. decryptData Base64-decodes data and decrypts it
 * with a key hashed from the show abbreviation plus the badge id. It then parses the result as
 * UTF-8 JSON and copies title, company, phone and email into the inherited fields.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.Base64DecoderException;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

public class Registrant extends Lead {
	public String serverId;
	public String data;
	
	public void decryptData(Context c) {
		
		byte[] dataBytes = null;
		
		try {
			dataBytes = Base64.decode(this.data);
		} catch (Base64DecoderException e1) {
			e1.printStackTrace();
		}
		byte[] key = SecurityUtils.SHAHash(SyncEngine.abbreviation(c) + this.badgeId);
			
		byte[] result = null;
		
		try {
			result = SecurityUtils.decrypt(key, dataBytes);
		    JSONObject object = new JSONObject(new String(result, "UTF-8"));
		    
		    // Keys that are missing or JSON null keep their previous values, and any failure is
		    // only printed.
		    if (!object.isNull("title")) this.title = object.optString("title");
		    if (!object.isNull("company")) this.company = object.optString("company");
		    if (!object.isNull("phone")) this.phone = object.optString("phone");
		    if (!object.isNull("email")) this.email = object.optString("email");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
