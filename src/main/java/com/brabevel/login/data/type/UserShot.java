package com.brabevel.login.data.type;

import com.brabevel.user.User;

import java.io.File;

/**
 * The signed-in user from the login response (its "user" object), filled by Gson by field name.
 * Mobile, email and portrait read as "" when absent, since callers take their length.
 */
public class UserShot extends BaseType {
    private long id;
    private String userName;
    private String mobile = "";
    private String email = "";
    private String password;
    /**
     * File name of the portrait under the cache dir, "" when the user has none.
     */
    private String portrait = "";
    /**
     * -1 until loaded; 0 or below is an account without saved login, above 1 may reset its data.
     */
    private int type = -1;

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMobile() {
        return mobile == null ? "" : mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPortrait() {
        return portrait == null ? "" : portrait;
    }

    /**
     * The local portrait file (see User.getPortaint).
     */
    public File getPortraitFile() {
        return User.getPortaint();
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "UserShot{" +
                "id=" + id +
                ", userName='" + userName + '\'' +
                ", mobile='" + mobile + '\'' +
                ", email='" + email + '\'' +
                ", portrait='" + portrait + '\'' +
                ", type=" + type +
                '}';
    }
}
