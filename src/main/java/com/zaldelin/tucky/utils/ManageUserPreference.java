package com.zaldelin.tucky.utils;

/**
 * Holder of the user's stored preferences. SplashScreen and ShopActivity keep a field of this type
 * and call nothing on it.
 */
public class ManageUserPreference {
}
