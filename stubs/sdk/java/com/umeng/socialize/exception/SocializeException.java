// Stand-in for the Umeng social error.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
