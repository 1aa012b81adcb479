/*
 * Collects the fields of an account registration request and turns them into a string map. The
 * constructor derives imeiMd5 once from the device ID. toParamsMap always adds the product id,
 * that hash and the type, and for TYPE_ANONY it also uses the hash as both email and password,
 * with overwrite set.
 */
package com.brabevel.register;

import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册帐号包
 *
 */
public class RegisterParams {
	
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_ANONY = -1;
	
	public String imeiMd5;
	public String username;
	public String passwd;
	public int type;
	
	private int productId=1;
	
	public String email;
	public String phone;
	
	public RegisterParams(int type){
		this.type = type;
		imeiMd5 = BaseUtil.MD5(ActivityUtil.getDeviceID()).toLowerCase(); //全小写
	}
	
	public Map<String, String> toParamsMap(){
		Map<String, String> pMap = new HashMap<String, String>();
		switch(type){
		case TYPE_ANONY:
			//email和password都用IMEI的md5后转小写
			pMap.put("email", imeiMd5);
			pMap.put("password", imeiMd5);
			pMap.put("isOverwrite", "true");
			break;
		case TYPE_OTHER:
		default:
			break;
		}
		
		pMap.put("producrId", String.valueOf(productId));
		pMap.put("imei", imeiMd5);
		pMap.put("type", String.valueOf(type));
		
		return pMap;
	}
}
