package com.ai.ipu.nacos;

import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * <p>
 * Description: Nacos服务客户端接口类<br />
 */
public interface INacosService {
    /**
     * 向Nacos发布指定dataId,group 的配置
     */
    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    /**
     * 获取dataId 配置，只获取配置，不添加监听
     */
    String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException;

    /**
     * 获取dataId 配置，并添加监听
     */
    String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener)
            throws NacosException;

    /**
     * 添加dataId监听
     */
    void addListener(String dataId, String groupId, Listener listener) throws NacosException;

    /**
     * Pulls dataId and calls parseIpuConfig on ipuConfigClass with the parsed document and
     * "nacos"; returns false when dataId is missing or ipuConfigClass is null.
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfigClass)
            throws Exception;

    /**
     * Same as the method above, but also registers listener on dataId while pulling.
     */
    boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                                       Listener listener, Object ipuConfigClass)
            throws Exception;
}
