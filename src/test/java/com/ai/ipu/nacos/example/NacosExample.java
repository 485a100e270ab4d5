package com.ai.ipu.nacos.example;

import com.ai.ipu.nacos.INacosService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Publishes an XML file under a dataId and group, reads it back and syncs it into ExampleConfig,
 * as a Spring application using this library does. The ipu.nacos.* system properties set the server.
 */
public class NacosExample {

    public static void main(String[] args) throws Exception {
        // dataId and group are required along with the file.
        if (args.length < 3) {
            System.out.println("usage: NacosExample <xml file> <dataId> <group>");
            return;
        }
        String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        // The context is closed on exit, which stops the Nacos client it holds.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos")) {
            INacosService service = context.getBean(INacosService.class);
            service.pushConfigToServer(args[1], args[2], xml);
            System.out.println(service.pullFromServer(args[1], args[2], 3000));
            // ExampleConfig must offer a public static parseIpuConfig(Object, String). The boolean
            // result is ignored.
            service.pullFromServerAndSyncIpuConfig(args[1], args[2], 3000, ExampleConfig.class);
        }
    }

    public static class ExampleConfig {
        public static void parseIpuConfig(Object config, String source) {
            System.out.println("parseIpuConfig from " + source + ": " + config);
        }
    }
}
