package com.pelvera.replicator.connections;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.interfaces.DataTransport;
import com.pelvera.replicator.protocol.RplCommand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import replicaserver.ReplicaServer;

/**
 * Commands sent through the legacy WebSocket transport to the replication server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketTransportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A replica address that cannot be reached is passed over and the next one answers. */
    @Test
    public void unreachableFirstAddressFallsBackToTheNextOne() throws Exception {
        // Without a logon the server answers that the session is not valid
        assertEquals("Invalid session", answerPastAnUnreachableAddress(new WebSocketTransport(), tmp.newFolder("server")));
    }

    /** Sends a command through the transport with a closed port as the first replica address and a running server as the second. */
    static String answerPastAnUnreachableAddress(DataTransport transport, File serverData) throws Exception {
        int nClosedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            nClosedPort = socket.getLocalPort();
        }
        ReplicaServer server = new ReplicaServer(0, serverData);
        server.start();
        try {
            // The descriptor's settings that the transfer reads, as AppDescriptor's constructor sets them after the licence check
            AppDescriptor descriptor = (AppDescriptor) ReflectionHelpers.<sun.misc.Unsafe>getStaticField(sun.misc.Unsafe.class, "theUnsafe")
                    .allocateInstance(AppDescriptor.class);
            ReflectionHelpers.setField(descriptor, "context", RuntimeEnvironment.getApplication());
            ReflectionHelpers.setField(descriptor, "sReplicaAddress", new String[]{"ws://127.0.0.1:" + nClosedPort, server.getWebSocketUrl()});
            ReflectionHelpers.setField(descriptor, "nTimeout", 2);
            transport.setAppDescriptor(descriptor);
            RplCommand cmd = new RplCommand();
            cmd.setCommand(30);
            cmd.setSID(new byte[RplCommand.SID_SIZE]);

            return transport.transferData(cmd.prepareBuffer(null)).getStringResult();
        } finally {
            transport.stop();
            server.stop();
        }
    }
}
