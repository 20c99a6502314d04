package com.pelratra.frame.action;

import com.pelratra.frame.action.modal.TransBase;

/**
 * 交易消息处理接口
 * 交易请求消息的拆包
 * 交易响应消息的打包
 */
public interface MessageHandler {
    /**
     * 请求报文拆包
     * @param transType 交易请求类型
     * @param content   报文信息
     * @return 返回交易报文
     * @throws Exception 拆包异常
     */
    TransBase unpacking(Class<? extends TransBase> transType, String content) throws Exception;

    /**
     * 响应报文打包
     * @param actionType 交易请求类
     * @param transType  交易响应类
     * @return 返回交易报文
     * @throws Exception 打包异常
     */
    <T extends TransBase> String packing(Class<? extends ActionExecutor> actionType, T transType) throws Exception;
}
