/*
 * Holds app-wide constants read by other classes, such as the version sent to the server and the
 * broadcast topic name.
 */
package com.peldetor.olshop;

public interface Config {

    boolean DEBUG_LOG           = false;
    int APP_VERSION             = 28;
    String CONTROLLER_LOCATION  = "location";
    String APP_DIR              = "OLSHOP";
    String DOMAIN_LOCATION      = "shop.example";
    String APP_DOMAIN           = "shop.example";
    String BROADCAST_LABEL      = "broadcast";

}
