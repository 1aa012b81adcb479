/*
 * Wraps a list of days and finds, once at construction, the index of today, or -1 when no day
 * reports it.
 */
package com.brabevel.endurance;

import java.util.List;

public class Week {
    
    private int mTodayIndex = -1;
    private List<Day> mDays;

    public Week(List<Day> days){
        mDays = days;
        mTodayIndex = calcTodayIndex();
    }

    private int calcTodayIndex(){
        // Reads indexes 0 to 6, so the list needs seven entries. Null days are skipped and the
        // first match wins.
        for(int i = 0; i < 7; i++){
            Day d = mDays.get(i);
            if(d != null && d.isToday()){
                return i;
            }
        }

        return -1;
    }

    public boolean isThisWeek(){
        return mTodayIndex > -1;
    }

    public int getTodayIndex(){
        return mTodayIndex;
    }

    public List<Day> getDays(){
        return mDays;
    }

}
