package connection;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

/** Stand-in for Play services' adapter that serves as both connection listeners. */
public class ConnectionCallbacksImpl implements ConnectionCallbacks, ConnectionFailedListener {
}
