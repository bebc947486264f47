// Replacement of the SmartFox 2X client API used by Meslang: the event types the app listens to.
package sfs2x.client.core;

public class SFSEvent {
    /** Argument "success": Boolean. */
    public static final String CONNECTION = "connection";
    public static final String CONNECTION_LOST = "connectionLost";
    public static final String LOGIN = "login";
    /** Argument "errorMessage": String. */
    public static final String LOGIN_ERROR = "loginError";
    public static final String ROOM_JOIN = "roomJoin";
    /** Arguments "cmd": String and "params": SFSObject. */
    public static final String EXTENSION_RESPONSE = "extensionResponse";
}
