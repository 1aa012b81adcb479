/*
 * Holds category and logo strings, with no accessors, for Gson to fill.
 */
package com.brabevel.login.data.type;

public class BookCategory extends BaseType {
    private String category;
    private String logo;
}
