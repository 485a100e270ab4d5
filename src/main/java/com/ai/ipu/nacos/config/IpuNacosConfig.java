/*
 * Keeps the Nacos client's connection settings (server address, user name, password, namespace) in
 * JVM system properties, a store shared by the whole process. When the class initializes, a
 * default address is filled in if none was set, and an encrypted password, if present, is
 * decrypted with the DES key property into the plain password property. setNacosAttr can later
 * overwrite any of the four values, and the getters read the properties on each call, so a client
 * built afterwards sees the new values.
 */
package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.string.StringUtil;

@NonJavaDoc
public class IpuNacosConfig {

    // 配置中心地址属性名称
    public static final String SERVER_ADDRESS_PROPERTY_NAME = "ipu.nacos.server-addr";

    public static final String DEFAULT_SERVER_ADDRESS = "127.0.0.1:8848";

    private static final String NAMESPACE_PROPERTY_NAME = "ipu.nacos.config.namespace";

    public static final String USERNAME_PROPERTY_NAME = "ipu.nacos.username";

    public static final String ENCRYPT_PASSWORD_PROPERTY_NAME = "ipu.nacos.des.password";

    public static final String PASSWORD_PROPERTY_NAME = "ipu.nacos.password";

    // Nacos客户端 DES密钥属性名称
    public static final String DES_KEY_PROPERTY_NAME = "ipu.nacos.des.key";

    static {
        String nacosServerAddr = System.getProperty(SERVER_ADDRESS_PROPERTY_NAME, DEFAULT_SERVER_ADDRESS);
        // Writing the resolved address back means other readers of the raw property also get the
        // default.
        System.setProperty(SERVER_ADDRESS_PROPERTY_NAME, nacosServerAddr);
        // 解密密码
        String key = System.getProperty(DES_KEY_PROPERTY_NAME);
        String encryptPasswd = System.getProperty(ENCRYPT_PASSWORD_PROPERTY_NAME);
        // A decrypted password replaces any plain password already set as a property.
        if (!StringUtil.isEmpty(encryptPasswd)) {
            String passwd = DES.decryptString(encryptPasswd, key);
            System.setProperty(PASSWORD_PROPERTY_NAME, passwd);
        }
    }

    /**
     * 设置nacos 服务地址/用户名/密码/名字空间
     *
     * @param serverAddr 服务地址 ip:port
     * @param userName   用户名
     * @param password   密码
     * @param namespace  Nacos名字空间ID
     * @throws Exception 异常信息
     */
    public static void setNacosAttr(String serverAddr, String userName, String password, String namespace)
            throws Exception {
        // Null or empty arguments are skipped, so the current value of that property is kept.
        if (!StringUtil.isEmpty(serverAddr)) {
            System.setProperty(SERVER_ADDRESS_PROPERTY_NAME, serverAddr);
        }
        if (!StringUtil.isEmpty(userName)) {
            System.setProperty(USERNAME_PROPERTY_NAME, userName);
        }
        if (!StringUtil.isEmpty(password)) {
            System.setProperty(PASSWORD_PROPERTY_NAME, password);
        }
        if (!StringUtil.isEmpty(namespace)) {
            System.setProperty(NAMESPACE_PROPERTY_NAME, namespace);
        }
    }

    /**
     * 获取Nacos服务器地址
     *
     * @return Nacos服务器地址
     */
    public static String getNacosServerAddr() {
        return System.getProperty(SERVER_ADDRESS_PROPERTY_NAME, DEFAULT_SERVER_ADDRESS);
    }

    /**
     * 获取Nacos服务器用户名
     *
     * @return Nacos服务器用户名
     */
    public static String getNacosUsername() {
        // Returns null when no user name has been set.
        return System.getProperty(USERNAME_PROPERTY_NAME);
    }

    /**
     * 获取Nacos服务器密码
     *
     * @return Nacos服务器密码
     */
    public static String getNacosPassword() {
        return System.getProperty(PASSWORD_PROPERTY_NAME);
    }

    /**
     * 获取当前Nacos服务器配置信息的命名空间ID
     *
     * @return Nacos命名空间ID
     */
    public static String getNacosNamespace() {
        return System.getProperty(NAMESPACE_PROPERTY_NAME);
    }

}
