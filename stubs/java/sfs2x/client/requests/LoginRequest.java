// Replacement of the SmartFox 2X client API used by Meslang: logs a user name into a zone.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class LoginRequest implements IRequest {
    private final SFSObject frame = new SFSObject();

    public LoginRequest(String user, String pass, String zone) {
        frame.putUtfString("t", "login");
        frame.putUtfString("user", user);
        frame.putUtfString("pass", pass);
        frame.putUtfString("zone", zone);
    }

    public SFSObject toFrame() { return frame; }
}
