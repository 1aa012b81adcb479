/*
 * Keeps level definitions in a static map keyed by level name and shared by all callers.
 * setLevelInfo builds entries from id-to-text pairs and falls back to setLevelDefault when given
 * null. Neither method clears the map, so an entry with the same name is replaced and all others
 * remain.
 */
package com.brabevel.endurance;

import com.brabevel.TowordsApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TLevel {
    public int id;
    public String name;
    public int maxTime;
    public int minTime;
    public int defTime; 
    public static HashMap<String, TLevel> levelMap = new HashMap<String, TLevel>();
    
    public TLevel(){
    }
    
    public TLevel(String name, int id, int maxTime,int minTime, int defTime){
        this.name = name;
        this.id = id;
        this.maxTime = maxTime;
        this.minTime = minTime;
        this.defTime = defTime;
    }

    /**
     * Each key must parse as an int, or Integer.parseInt throws NumberFormatException.
     */
    public static void setLevelInfo(Map<String, String> info){
    	if(info == null){
    		setLevelDefault();
    	}else{
    		Set<String> keySet = info.keySet();
    		Iterator<String> keyIterator = keySet.iterator();
    		// A positive task time replaces the default of four-part entries after division by 60:
    		// 1800 gives 30.
    		long defTime = TowordsApp.dataMgr.getLoginShot().getLevelInfo().getActivateTaskTime();
    		while(keyIterator.hasNext()){
    			String levelId = keyIterator.next();
    			TLevel level = new TLevel();
    			level.id = Integer.parseInt(levelId);
    			String value = info.get(levelId);
    			if(null != value){
    				// Values are split on '-': 'A2-15' sets all three times to 15, while
    				// 'B2-40-35-15' gives max 40, default 35 and min 15. Other part counts keep
    				// only the name, with all times left at 0.
    				String[] valueArrays = value.trim().split("-");
    				level.name = valueArrays[0];
    				if(valueArrays.length == 2){
    					level.minTime = level.maxTime = level.defTime = Integer.parseInt(valueArrays[1]);
    				}else if(valueArrays.length == 4){
    					level.maxTime = Integer.parseInt(valueArrays[1]);
    					level.defTime = Integer.parseInt(valueArrays[2]);
    					if(defTime > 0)
    						level.defTime = (int)defTime / 60;
    					level.minTime = Integer.parseInt(valueArrays[3]);
    				}
    				levelMap.put(level.name, level);
    			}
    		}

    	}
    }
    
    /**
     * Fills the built-in table only when the map is empty, so parsed entries are never
     * overwritten. A levels have one fixed time; the rest span from 15 up to their max.
     */
    public static void setLevelDefault(){
    	if(levelMap.size() == 0){
    		levelMap.put("A1", new TLevel("A1", 0, 10, 10, 10));
    		levelMap.put("A2", new TLevel("A2", 1, 15, 15, 15));
    		levelMap.put("A3", new TLevel("A3", 2, 20, 20, 20));
    		levelMap.put("A4", new TLevel("A4", 3, 25, 25, 25));
    		levelMap.put("B1", new TLevel("B1", 4, 30, 15, 30));
    		levelMap.put("B2", new TLevel("B2", 5, 40, 15, 35));
    		levelMap.put("B3", new TLevel("B3", 6, 50, 15, 40));
    		levelMap.put("B4", new TLevel("B4", 7, 60, 15, 45));
    		levelMap.put("C1", new TLevel("C1", 8, 90, 15, 60));
    		levelMap.put("C2", new TLevel("C2", 9, 120, 15, 60));
    		levelMap.put("C3", new TLevel("C3", 10, 150, 15, 60));
    		levelMap.put("C4", new TLevel("C4", 11, 180, 15, 60));
    		levelMap.put("D1", new TLevel("D1", 12, 210, 15, 60));
    		levelMap.put("D2", new TLevel("D2", 13, 240, 15, 60)); 
    		levelMap.put("D3", new TLevel("D3", 14, 270, 15, 60));
    		levelMap.put("D4", new TLevel("D4", 15, 300, 15, 60));
    	}

    }
    
}
