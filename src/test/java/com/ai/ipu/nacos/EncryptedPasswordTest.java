/*
 * Checks that a service built by component scan can publish and read back a config when the login
 * password reaches IpuNacosConfig only as a DES key and cipher text in system properties.
 */
package com.ai.ipu.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.nacos.config.IpuNacosConfig;

import org.junit.jupiter.api.Test;

import stub.nacos.NacosServer;

/**
 * A class of its own: IpuNacosConfig decrypts the password once, when this JVM first loads it.
 */
class EncryptedPasswordTest {

    @Test
    void desPasswordLogsIn() throws Exception {
        NacosServer server = new NacosServer(0, "nacos", "s3cret");
        System.setProperty("ipu.nacos.des.key", "ipu-key1");
        System.setProperty("ipu.nacos.des.password", "jJDlEszHeiA=");
        // The password argument is null, so login depends on the password taken from the
        // properties above.
        IpuNacosConfig.setNacosAttr("127.0.0.1:" + server.getPort(), "nacos", null, null);
        INacosService service = IpuNacosServiceTest.scan();
        service.pushConfigToServer("des", "G", "ok");
        assertEquals("ok", service.pullFromServer("des", "G", 3000));
        server.stop();
    }
}
