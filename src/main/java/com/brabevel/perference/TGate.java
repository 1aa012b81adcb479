/*
 * Caches gate flags as one JSON object, both in memory and in the LOCAL_GATE config, which is
 * scoped per user and book. set updates both copies; getValue loads the config copy the first time
 * it is needed.
 */
package com.brabevel.perference;

import com.brabevel.perference.LocalSetting.ConfigName;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * @description 关卡信息
 */
public class TGate {
	public static final String NEWBIE_PROMPT="newbiePrompt";
	public static final String NEWBIE_PROGRAM="newbieProgram";
	public static final String LOCAL_TOWORDS="localTowords";

	/**
	 * Null until set is called or getValue first loads it.
	 */
	private static JSONObject _gate;

	/**
	 * 设置关卡值
	 */
	public static void set(JSONObject gate) {
		if(gate != null) {
			_gate = gate;
			LocalSetting.setConfig(ConfigName.LOCAL_GATE, gate.toJSONString());
		}
	}

	/**
	 * 获取本地关卡
	 */
	private static void getLocal() {
		try {
			// A malformed or non-object stored value falls back to an empty object, so every gate
			// reads false.
			_gate = (JSONObject) new JSONParser().parse(LocalSetting.getDefConf(ConfigName.LOCAL_GATE, "{}"));
		} catch (Exception e) {
			_gate = new JSONObject();
		}
	}
	

	/**
	 * 获取关口对应的关卡是否开启
	 */
	public static boolean getValue(String curGate) {
		boolean value =false;

		if (_gate == null) 
			getLocal();

		if (_gate != null && _gate.containsKey(curGate)) {
			// json-simple parses integers as Long, which matches loaded values; a gate is open
			// only when its value is 1.
			value = ((Long) _gate.get(curGate)) == 1;
		}

		return value;		
	}
}
