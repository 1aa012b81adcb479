/*
 * Declares no members of its own, so it carries exactly Word's fields, serialization and methods
 * under a separate type.
 */
package com.brabevel.db;

public class OfflineWord2 extends Word {
}
