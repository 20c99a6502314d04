package com.pelratra.frame;

import com.pelratra.gray.api.options.Options;

/**
 * 业务服务类<p>
 * 所有用户自定业务服务必须继承改类<br>
 * 根据配置的Options类进行管理
 */
public abstract class Service {

    /**
     * 返回Service名称，在启动时用于向日志中显示此服务启动了。
     * @return 服务名称
     */
    public abstract String getName();

    /**
     * 初始化方法<br>
     * 主要用于在类被加载到内存后进行用户配置信息读取等操作
     * @param options 配置选项信息
     */
    public abstract void initialize(Options options) throws Exception;

    /**
     * 刷新方法<br>
     * 主要用于重新读取用户配置信息
     * @param options 配置选项信息
     * @throws Exception
     */
    public abstract void reload(Options options) throws Exception;
}
