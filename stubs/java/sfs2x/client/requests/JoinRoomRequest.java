// Replacement of the SmartFox 2X client API used by Meslang: joins a room by name.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class JoinRoomRequest implements IRequest {
    private final SFSObject frame = new SFSObject();

    public JoinRoomRequest(String room) {
        frame.putUtfString("t", "join");
        frame.putUtfString("room", room);
    }

    public SFSObject toFrame() { return frame; }
}
