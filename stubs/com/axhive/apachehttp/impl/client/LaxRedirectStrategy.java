// Small replacement of the maker's utility library: Apache HttpClient's LaxRedirectStrategy under this name.
package com.axhive.apachehttp.impl.client;

public class LaxRedirectStrategy extends org.apache.http.impl.client.LaxRedirectStrategy {
}
