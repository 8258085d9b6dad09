// Stands in for the service's server: one handler of a session frame type (see StubServer).
package stubserver;

import java.io.IOException;

public interface FrameHandler {
    void handle(ServerSession s, int type, int id, String path, byte[] payload) throws IOException;
}
