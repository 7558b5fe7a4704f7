/*
 * Holds the two fixed addresses from which the free and pro version texts are fetched.
 */
package com.ralvetec.fakecall;

public final class Config {
    
    public static final String FREE_VERSION_CHECK_URL =
        "http://www.versions.example/versions/fcm/fcm_free_version.txt";
    
    public static final String PRO_VERSION_CHECK_URL =
        "http://www.versions.example/versions/fcm/fcm_pro_version.txt";   
    
}
