package kodo.event;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import kodo.conf.JDOConfiguration;
import kodo.util.GeneralException;

import serp.util.Localizer;

/**
 * Carries remote commit events over TCP: it listens on its port for the
 * events of its peers and sends its own to each peer address. Properties:
 * <code>Port</code> (default 5636; 0 picks a free port) and
 * <code>Addresses</code>, the peers as <code>host:port</code> separated by
 * semicolons; this provider's own address is skipped.
 */
public class TCPRemoteCommitProvider
    implements RemoteCommitProvider, Configurable, Runnable
{
    private static final Localizer _loc = Localizer.forPackage
        (TCPRemoteCommitProvider.class);

    /**
     * 5636 is also the port used for an address given without one.
     */
    private int _port = 5636;
    private String _addresses = null;
    private final List _peers = new ArrayList();
    private Log _log = null;
    private ServerSocket _server = null;
    private volatile RemoteCommitEventManager _mgr = null;

    /**
     * The port to listen on; after configuration, the port listened on.
     */
    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public void setAddresses(String addresses) {
        _addresses = addresses;
    }

    public void setConfiguration(Configuration conf) {
        _log = conf.getLog(JDOConfiguration.LOG_RUNTIME);
    }

    public void startConfiguration() {
    }

    /**
     * Start listening and resolve the peer addresses.
     */
    public void endConfiguration() {
        try {
            _server = new ServerSocket(_port);
            // With port 0, this reads back the port actually bound, which the self check and the
            // thread name below rely on.
            _port = _server.getLocalPort();
            StringTokenizer tok = new StringTokenizer((_addresses == null)
                ? "" : _addresses, "; \t");
            while (tok.hasMoreTokens()) {
                String addr = tok.nextToken();
                // Splits on the last colon. An entry with no colon is a bare host on port 5636.
                int colon = addr.lastIndexOf(':');
                InetAddress host = InetAddress.getByName((colon == -1)
                    ? addr : addr.substring(0, colon));
                int port = (colon == -1) ? 5636
                    : Integer.parseInt(addr.substring(colon + 1));
                // Skipped only when both the port is this one and the host is local, that is when
                // the entry names this provider itself.
                if (port != _port || !isLocal(host))
                    _peers.add(new Object[]{ host, new Integer(port) });
            }
        } catch (IOException ioe) {
            // Releases the server socket when the failure came after binding.
            close();
            throw new GeneralException(_loc.get("tcp-start", _addresses,
                String.valueOf(_port)), ioe);
        }
        Thread thread = new Thread(this, "RemoteCommitListener:" + _port);
        // A daemon thread, so it never keeps the JVM alive. It ends once close() closes the server
        // socket.
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean isLocal(InetAddress host)
        throws IOException {
        // Local means loopback, wildcard, or assigned to a network interface of this machine.
        return host.isLoopbackAddress() || host.isAnyLocalAddress()
            || NetworkInterface.getByInetAddress(host) != null;
    }

    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr) {
        _mgr = mgr;
    }

    /**
     * Send the event to each peer; a peer that cannot be reached is
     * logged and skipped.
     */
    public void broadcast(RemoteCommitEvent event) {
        Object[] peer;
        // One new connection per peer per event, in sequence, so a slow peer delays the later ones
        // and the caller.
        for (int i = 0; i < _peers.size(); i++) {
            peer = (Object[]) _peers.get(i);
            try {
                Socket socket = new Socket((InetAddress) peer[0],
                    ((Integer) peer[1]).intValue());
                try {
                    ObjectOutputStream out = new ObjectOutputStream
                        (socket.getOutputStream());
                    out.writeObject(event);
                    out.flush();
                } finally {
                    // Closed even when the write fails.
                    socket.close();
                }
            } catch (IOException ioe) {
                if (_log != null && _log.isWarnEnabled())
                    _log.warn(_loc.get("tcp-send", peer[0], peer[1]), ioe);
            }
        }
    }

    /**
     * Receive the events sent to this provider, one per connection, and
     * hand them to the event manager.
     */
    public void run() {
        // Closing this socket makes accept throw and ends the loop through isClosed.
        ServerSocket server = _server;
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                try {
                    // Hosts that are neither local nor listed as peers are closed unread. Only the
                    // host is compared, not the port.
                    if (isPeer(socket.getInetAddress())) {
                        Object event = new EventInputStream(socket.
                            getInputStream()).readObject();
                        // _mgr is volatile, so a manager set later is seen here. Events that
                        // arrive before it is set are dropped.
                        if (_mgr != null)
                            _mgr.fireEvent(event);
                    }
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                // Errors after close are the normal way out and go unlogged. Any other error loses
                // only that connection, and the loop keeps accepting.
                if (!server.isClosed() && _log != null && _log.isWarnEnabled())
                    _log.warn(_loc.get("tcp-receive", String.valueOf(_port)),
                        e);
            }
        }
    }

    private boolean isPeer(InetAddress addr)
        throws IOException {
        if (addr == null)
            return false;
        if (isLocal(addr))
            return true;
        for (int i = 0; i < _peers.size(); i++)
            if (addr.equals(((Object[]) _peers.get(i))[0]))
                return true;
        return false;
    }

    public void close() {
        try {
            if (_server != null)
                _server.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Resolves the classes of the ids in events with the context loader
     * when the default resolution fails.
     */
    private static class EventInputStream
        extends ObjectInputStream {

        public EventInputStream(InputStream in)
            throws IOException {
            super(in);
        }

        protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
            try {
                return super.resolveClass(desc);
            } catch (ClassNotFoundException cnfe) {
                // Falls back to this thread's context loader, inherited from the thread that ran
                // endConfiguration. The class is not initialized.
                return Class.forName(desc.getName(), false,
                    Thread.currentThread().getContextClassLoader());
            }
        }
    }
}
