package com.admarvel.android.admarvelmillennialadapter;

/**
 * General information about AdMarvel Millennial adapter.
 * 
 */
public class MillennialAdapterVersion {
    /**
     * Version string of this Millennial adapter.
     */
    static String adapterVersion = "3.3.2";
}
