package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.common.utils.Objects;

import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Description: Nacos服务客户端<br />
 * </p>
 */
@Service
public class IpuNacosServiceImpl implements INacosService {

    /**
     * Created lazily and cached; getInstance and resetService are synchronized, so concurrent
     * first calls share one client.
     */
    private ConfigService configService;

    /**
     * Reads the current system properties, so any change made through setNacosAttr only takes
     * effect on the next creation.
     */
    public void initConfigService() throws NacosException {

        String serverAddr = IpuNacosConfig.getNacosServerAddr();
        String username = IpuNacosConfig.getNacosUsername();
        String password = IpuNacosConfig.getNacosPassword();
        String namespace = IpuNacosConfig.getNacosNamespace();

        Properties properties = new Properties();
        // serverAddr is never empty here because the getter falls back to the default address.
        properties.put("serverAddr", serverAddr);

        // Credentials and namespace are left out when empty, so the client uses its own defaults
        // for them.
        if (!StringUtil.isEmpty(username)) {
            properties.put("username", username);
        }

        if (!StringUtil.isEmpty(password)) {
            properties.put("password", password);
        }

        if (!StringUtil.isEmpty(namespace)) {
            properties.put("namespace", namespace);
        }

        configService = NacosFactory.createConfigService(properties);
    }

    /**
     * Every public operation goes through this method, so after resetService the next call builds
     * a fresh client.
     */
    protected synchronized ConfigService getInstance() throws NacosException {
        if (null == configService) {
            initConfigService();
        }
        return configService;
    }

    /**
     * 用于重置 configService，下次使用时重新创建
     */
    public synchronized void resetService() throws NacosException {
        // The old client is shut down before it is dropped.
        if (null != configService) {
            configService.shutDown();
            configService = null;
        }
    }

    /**
     * 获取某个dataId 的配置
     *
     * @param dataId   参数dataId
     * @param groupId  参数groupId
     * @param timeoutMs timeoutMs
     * @return 字符串
     * @throws NacosException 异常
     */
    @Override
    public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {
        return getInstance().getConfig(dataId, groupId, timeoutMs);
    }

    /**
     * 获取某个dataId 的配置并为其添加监听
     *
     * @param dataId   参数 dataId
     * @param groupId  参数 groupId
     * @param timeoutMs timeoutMs
     * @param listener listener
     * @return 字符串
     * @throws NacosException 异常
     */
    @Override
    public String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener)
            throws NacosException {
        return getInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
    }

    /**
     * 添加dataId 的监听
     *
     * @param dataId   参数dataId
     * @param groupId  传入groupId
     * @param listener 监听
     * @throws NacosException 异常
     */
    @Override
    public void addListener(String dataId, String groupId, Listener listener) throws NacosException {
        getInstance().addListener(dataId, groupId, listener);
    }

    /**
     * 向Nacos发布指定dataId,group 的配置
     *
     * @param dataId  参数dataId
     * @param groupId 传入groupId
     * @param content 参数content
     * @throws NacosException 异常
     */
    @Override
    public void pushConfigToServer(String dataId, String groupId, String content) throws NacosException {
        getInstance().publishConfig(dataId, groupId, content);
    }

    /**
     * 从ipu nacos服务器拉取dataId对应的配置，并将配置从nacos对应的文档转换到IpuConfig
     * 对应的对象
     *
     * @param dataId           配置的dataId
     * @param groupId          配置所在的groupId
     * @param timeoutMs        超时时间 毫秒
     * @param ipuConfigClass   IpuConfig的类，用于转换
     * @return 是否成功
     * @throws Exception 异常
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                                  Object ipuConfigClass) throws Exception {
        String configXml = pullFromServer(dataId, groupId, timeoutMs);
        // Assumes the stored config is UTF-8 XML; a missing dataId gives false.
        if (null == configXml) {
            return false;
        }
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        // The XML is parsed even when ipuConfigClass is null, so malformed content still throws.
        if (!Objects.isNull(ipuConfigClass)) {
            Object[] objs = new Object[2];
            objs[0] = dh.getAll();
            objs[1] = "nacos";
            // ipuConfigClass must offer parseIpuConfig taking the parsed content and a source tag;
            // "nacos" marks the origin.
            ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig", objs);
            return true;
        }
        return false;
    }

    /**
     * 从ipu nacos服务器拉取dataId对应的配置，并将配置从nacos对应的文档转换到IpuConfig
     * 对应的对象并且为dataId配置监听
     *
     * @param dataId           配置的dataId
     * @param groupId          配置所在的groupId
     * @param timeoutMs        超时时间 毫秒
     * @param listener         监听对象
     * @param ipuConfigClass   IpuConfig的类，用于转换
     * @return 是否成功
     * @throws Exception 异常
     */
    @Override
    public boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                                              Listener listener, Object ipuConfigClass) throws Exception {
        // The listener is registered before parsing, so it stays attached even if the XML fails to
        // parse.
        String configXml = pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
        if (null == configXml) {
            return false;
        }
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            Object[] objs = new Object[2];
            objs[0] = dh.getAll();
            objs[1] = "nacos";
            ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig", objs);
            return true;

        }
        return false;
    }
}
