// Stand-in for the Umeng online update SDK: the (opaque) answer of an update check.
package com.umeng.update;

public class UpdateResponse {
}
