// Replacement of the SmartFox 2X client API used by Meslang: the receiver of client events.
package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

public interface IEventListener {
    void dispatch(BaseEvent event) throws SFSException;
}
