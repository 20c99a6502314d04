package com.pelratra.frame.task.modal;

/**
 * Marker type with no members. The keys below are for reference only.
 */
public interface AbstractBatchTaskParams {
	
	//TaskConf params保留字段，只做参考，不能用来获取实际参数
	//txnDate 交易日期  yyyyMMdd
	//txnId  交易标识
	//cmd 系统命令行
	//return_params 任务的返回参数
	//task_params 任务的参数
}
