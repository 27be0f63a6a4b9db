// Stand-in for the AdColony SDK: an ad zone, reported when a request is not filled.
package com.adcolony.sdk;

public class AdColonyZone {
}
