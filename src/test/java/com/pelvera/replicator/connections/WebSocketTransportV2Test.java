package com.pelvera.replicator.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvera.replicator.AppDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import replicaserver.ReplicaServer;

/**
 * File downloads through the WebSocket broker of the replication server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketTransportV2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The first download starts the socket; the request waits for the handshake instead of failing. */
    @Test
    public void downloadOnANewSocketWaitsForItToOpen() throws Exception {
        File data = tmp.newFolder("server");
        ReplicaServer server = new ReplicaServer(0, data);
        server.start();
        WebSocketTransportV2 transport = new WebSocketTransportV2();
        try {
            Files.write(new File(data, "files/report.txt").toPath(), "Report from the server".getBytes(StandardCharsets.UTF_8));
            // The descriptor's settings that the download reads, as AppDescriptor's constructor sets them after the licence check
            AppDescriptor descriptor = (AppDescriptor) ReflectionHelpers.<sun.misc.Unsafe>getStaticField(sun.misc.Unsafe.class, "theUnsafe")
                    .allocateInstance(AppDescriptor.class);
            ReflectionHelpers.setField(descriptor, "context", RuntimeEnvironment.getApplication());
            ReflectionHelpers.setField(descriptor, "sFileDownloadUrl", server.getWebSocketUrl());
            ReflectionHelpers.setField(descriptor, "nTimeout", 5);
            transport.setAppDescriptor(descriptor);
            File file = new File(tmp.getRoot(), "report.txt");

            assertTrue(transport.downloadFileWithBroker(file));
            assertEquals("Report from the server", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            transport.stop();
            server.stop();
        }
    }

    /** A replica address that cannot be reached is passed over and the next one answers. */
    @Test
    public void unreachableFirstAddressFallsBackToTheNextOne() throws Exception {
        assertEquals("Invalid session", WebSocketTransportTest.answerPastAnUnreachableAddress(new WebSocketTransportV2(), tmp.newFolder("server")));
    }
}
