// Replacement of the SmartFox 2X client API used by Meslang: an extension command with its parameters.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

public class ExtensionRequest implements IRequest {
    private final SFSObject frame = new SFSObject();

    public ExtensionRequest(String cmd, ISFSObject params) {
        frame.putUtfString("t", "ext");
        frame.putUtfString("cmd", cmd);
        frame.putSFSObject("params", params);
    }

    public SFSObject toFrame() { return frame; }
}
