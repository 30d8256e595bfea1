/*
 * Base server address; callers append page paths such as agreement.html.
 */
package com.example.a13724.ztrj;

public class Constant {
    public static final String SERVER_IP = "https://app.server.example/";
}
