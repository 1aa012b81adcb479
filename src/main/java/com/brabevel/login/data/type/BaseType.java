/*
 * Gives subclasses a toJson that serializes their fields through a new Gson.
 */
package com.brabevel.login.data.type;

import com.google.gson.Gson;

public class BaseType {
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
