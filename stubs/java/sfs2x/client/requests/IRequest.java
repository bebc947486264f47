// Replacement of the SmartFox 2X client API used by Meslang: a request, as the frame SmartFox.send
// writes. The frame's "t" names the request.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public interface IRequest {
    SFSObject toFrame();
}
