// Replacement of the SmartFox 2X client API used by Meslang: the checked exception a listener may throw.
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
    public SFSException(String message) { super(message); }
}
