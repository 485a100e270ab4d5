/*
 * Runs the INacosService that a Spring scan of com.ai.ipu.nacos yields against one in-process
 * NacosServer, which requires the login nacos/secret and serves the whole class. IpuNacosConfig
 * holds its settings statically, so each test first resets them and scans a fresh context. A
 * service keeps the namespace and the address it was built with:
 * settingsChooseNamespaceAndKeepOmittedValues and resetServiceUsesTheNewAddress check that later
 * setNacosAttr calls reach only newly scanned or reset services. wrongPasswordIsRefused, however,
 * expects a changed password to reach the service already built. The sync tests learn what the
 * service handed to the parse hook through the static received array.
 */
package com.ai.ipu.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.ai.ipu.nacos.service.IpuNacosServiceImpl;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stub.nacos.NacosServer;

class IpuNacosServiceTest {

    /**
     * Port 0 lets the system pick a free port, which the tests read back through getPort.
     */
    static NacosServer server;

    /**
     * Set by IpuConfig.parseIpuConfig, which is static and so has no instance to hold its
     * arguments.
     */
    static Object[] received;

    INacosService service;

    @BeforeAll
    static void startServer() throws Exception {
        server = new NacosServer(0, "nacos", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Each call builds a new Spring context, so the service it returns is created under whatever
     * IpuNacosConfig holds at that moment.
     */
    static INacosService scan() {
        return new AnnotationConfigApplicationContext("com.ai.ipu.nacos").getBean(INacosService.class);
    }

    @BeforeEach
    void setUp() throws Exception {
        // Restores the dev namespace and the right credentials, undoing whatever an earlier test
        // changed in the static settings.
        IpuNacosConfig.setNacosAttr("127.0.0.1:" + server.getPort(), "nacos", "secret", "dev");
        service = scan();
    }

    @Test
    void componentScanYieldsTheService() {
        assertEquals(IpuNacosServiceImpl.class, service.getClass());
    }

    @Test
    void settingsChooseNamespaceAndKeepOmittedValues() throws Exception {
        service.pushConfigToServer("ns", "G", "in dev");
        // Empty and null values are expected to leave the address, user and password as they were,
        // switching only the namespace; the push and pull below still need a working login.
        IpuNacosConfig.setNacosAttr("", "", null, "test");
        INacosService inTest = scan();
        // The config published in dev is not visible from the test namespace.
        assertNull(inTest.pullFromServer("ns", "G", 3000));
        inTest.pushConfigToServer("ns", "G", "in test");
        assertEquals("in test", inTest.pullFromServer("ns", "G", 3000));
        // The service scanned in setUp still reads dev, so its namespace was fixed when it was
        // built.
        assertEquals("in dev", service.pullFromServer("ns", "G", 3000));
    }

    @Test
    void publishThenReadBack() throws Exception {
        service.pushConfigToServer("app", "G", "<config/>");
        assertEquals("<config/>", service.pullFromServer("app", "G", 3000));
        // An unknown dataId gives null rather than an exception; the server answers 404 for it.
        assertNull(service.pullFromServer("missing", "G", 3000));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // Only the password changes; the server's login then replies 403, which the already built
        // service is expected to surface as a NacosException.
        IpuNacosConfig.setNacosAttr(null, null, "wrong", null);
        assertThrows(NacosException.class, () -> service.pullFromServer("app", "G", 3000));
    }

    @Test
    void listenersReceiveLaterPublish() throws Exception {
        // Count 2: the listener registered by pullFromServerWithListener and the one given to
        // addListener must both see v2.
        CountDownLatch latch = new CountDownLatch(2);
        service.pushConfigToServer("watch", "G", "v1");
        assertEquals("v1", service.pullFromServerWithListener("watch", "G", 3000, listener(latch)));
        service.addListener("watch", "G", listener(latch));
        service.pushConfigToServer("watch", "G", "v2");
        // The client learns of v2 through the listener long poll, which the server answers once
        // the publish changes the stored md5.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    static Listener listener(CountDownLatch latch) {
        return new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                // Values other than v2 are ignored, so only the later publish counts, not the v1 a
                // listener may be handed first.
                if ("v2".equals(configInfo)) {
                    latch.countDown();
                }
            }
        };
    }

    @Test
    void syncHandsParsedXmlToParseIpuConfig() throws Exception {
        service.pushConfigToServer("ipu", "G", "<config><db><url>jdbc:x</url></db><name>ipu</name></config>");
        // With a Class the hook is called statically with the parsed XML and the source "nacos".
        assertTrue(service.pullFromServerAndSyncIpuConfig("ipu", "G", 3000, IpuConfig.class));
        // Worked case: db has a child, so it becomes the nested map {url=jdbc:x}, while the leaf
        // name becomes its text ipu.
        assertEquals("{db={url=jdbc:x}, name=ipu} nacos", received[0] + " " + received[1]);
        received = null;
        // An instance in place of a Class also reaches the hook.
        assertTrue(service.pullFromServerWithListenerAndSyncIpuConfig("ipu", "G", 3000,
                listener(new CountDownLatch(1)), new IpuConfig()));
        assertEquals("nacos", received[1]);
        // The config exists, but a null hook target gives false.
        assertFalse(service.pullFromServerAndSyncIpuConfig("ipu", "G", 3000, null));
        service.pushConfigToServer("bad", "G", "<config>");
        // The malformed "<config>" makes the sync throw instead of returning false.
        assertThrows(Exception.class, () -> service.pullFromServerAndSyncIpuConfig("bad", "G", 3000, null));
        // A missing config gives false before any parsing.
        assertFalse(service.pullFromServerAndSyncIpuConfig("missing", "G", 3000, IpuConfig.class));
    }

    public static class IpuConfig {
        public static void parseIpuConfig(Object config, String source) {
            received = new Object[] {config, source};
        }
    }

    @Test
    void resetServiceUsesTheNewAddress() throws Exception {
        service.pushConfigToServer("reset", "G", "old");
        // No username, so this server asks for no login.
        NacosServer other = new NacosServer(0, null, null);
        IpuNacosConfig.setNacosAttr("127.0.0.1:" + other.getPort(), null, null, null);
        // The existing service is still connected to the first server, where "reset" holds "old".
        assertEquals("old", service.pullFromServer("reset", "G", 3000));
        ((IpuNacosServiceImpl) service).resetService();
        // After resetService the service talks to the new server, which has no such config, so the
        // read gives null.
        assertNull(service.pullFromServer("reset", "G", 3000));
        other.stop();
    }
}
