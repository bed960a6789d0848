/*
 * Holds one HTTP response, its status code and body text, as filled in by Helper.
 */
package com.jalvotra.expenser.LocationService;

public class HttpResult {
    public String mContent;
    public int mResultCode;
}
