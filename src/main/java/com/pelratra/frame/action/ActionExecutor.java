package com.pelratra.frame.action;

import com.pelratra.frame.action.modal.InsertStatusEnum;
import com.pelratra.frame.action.modal.TransBase;

/**
 * 交易执行类，本类提供<br>
 * 1、判断交易类型<br>
 * 2、交易情况入库<br>
 * 3、交易检查<br>
 * 4、交易执行<br>
 *
 * 实现交易流程<br>
 * ，生成并获取服务器ID
 * 调用自身 {@link #getTransClass()}获取交易报文类<br>
 * 调用自身 {@link #checking} 进行交易前合法性检查<br>
 * 根据{@link #insertTxn} 结果决定是否执行{@link #execute}并将状态放入报文中<br>
 * 组织交易返回报文
 */
public abstract class ActionExecutor extends Executor{

    /**
     * 返回交易报文类型<br>
     * @return TransBase 交易报文父类
     */
    public abstract Class<? extends TransBase> getTransClass();

    /**
     * 记录执行过程
     * @param model 交易记录对象
     */
    public abstract InsertStatusEnum insertTxn(TransBase model);

    /**
     * 合法性检查方法，主要执行交易前的数据检查<br>
     * @param model 交易报文
     * @throws Exception 检查异常
     */
    public abstract void checking(TransBase model) throws Exception;

    /**
     * 交易执行主流程<br>
     * 由子类实现具体业务处理的地方
     * @param model 交易报文
     * @throws Exception 执行异常
     */
    public abstract void execute(TransBase model) throws Exception;
    
}
