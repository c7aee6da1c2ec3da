/*
 * Holds the remote gateway URL in a public, non-final static field.
 */
package app.config;

public class ApiConfig {
	public static  String apiUrl = "https://mobilegw.alipay.com/mgw.htm";
}
