/*
 * Exposes concrete `ActionExecutor` classes found in the configured packages as actions keyed by
 * simple class name, and runs requests against them. `execute(request, handler)` finds the
 * executor, unpacks the content into its message type, and stamps server id, log id and INIT
 * status. It then drives `checking`, `insertTxn` and `execute` through `execute(action, model)`
 * and packs the result. Failures come back as packed error messages rather than thrown exceptions.
 * Each request runs under a log id, and under the request UUID when one is given, both placed in
 * `ThreadContext` and cleared afterwards.
 */
package com.pelratra.frame.action;

import com.pelratra.frame.Gray;
import com.pelratra.frame.Service;
import com.pelratra.frame.action.modal.EntryRequest;
import com.pelratra.frame.action.modal.InsertStatusEnum;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.frame.server.ServerService;
import com.pelratra.gray.api.code.ErrorCode;
import com.pelratra.gray.api.enumi.enums.StatusEnum;
import com.pelratra.gray.api.exception.BizException;
import com.pelratra.gray.api.options.JavaPackageExplorer;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.DateUtils;

import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 交易处理服务类。<p>
 * <p>
 * 1、系统初始化时，加载所有注册到系统中的Action<br>
 * 2、根据请求报文中的Action，获取到对应的ActionExecutor<br>
 * 3、通过ActionExecutor执行具体的交易并返回结果报文<br>
 */
public class ActionService extends Service {
    private static final Logger log = LoggerFactory.getLogger(ActionService.class);
    /**
     * `loadActions` replaces the whole map and never changes it afterwards, so readers see either
     * the old or the new complete map.
     */
    private volatile Map<String, ActionExecutor> actions = new HashMap<>();
    protected static final String UUID_KEY = "uuid";

    @Override
    public String getName() {
        return "交易服务";
    }

    @Override
    public void initialize(Options options) throws Exception {
        loadActions(options);
    }

	/**
	 * Does nothing, so the action set is fixed once `initialize` has run.
	 */
	@Override
    public void reload(Options options) throws Exception {
    }

    /**
     * 加载交易类
     * 加载选项中 package 下面的所有 ActionExecutor 类
     * 并为其进行 inject 处理，已使其中的 Bean 对象不为 null 值，方便调用
     *
     * @param options
     * @throws ClassNotFoundException
     * @throws Exception
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private void loadActions(Options options) throws BizException, Exception {
        Map<String, ActionExecutor> actions = new HashMap<>();
        // Splits on commas with surrounding spaces or tabs ignored, e.g. "a.b , c.d" gives "a.b"
        // and "c.d".
        String packs = options.get("system.packages");
        for (String pack : packs.split("[ \t]*,[ \t]*")) {
            JavaPackageExplorer jpe = new JavaPackageExplorer(pack);
            for (String s : jpe.listAllClasses()) {
                Class<?> clazz = Class.forName(s);
                // `isAbstract` is also true for interfaces, so only concrete classes are
                // instantiated.
                if (ActionExecutor.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                    log.trace("加载交易: " + clazz.getSimpleName());
                    ActionExecutor action = (ActionExecutor) clazz.newInstance();
                    Gray.inject(action);
                    // Two classes with the same simple name in different packages collide, and the
                    // one loaded later wins.
                    actions.put(clazz.getSimpleName(), action);
                }
            }
        }
        // The map is built locally and then swapped in, so lookups never see a partly loaded set.
        this.actions = actions;
    }

    protected Map<String, ActionExecutor> getActions() {
        return actions;
    }

    /**
     * 根据名称获取到ActionExecutor
     * @param name 交易名称
     * @return ActionExecutor
     */
    public ActionExecutor getExecutor(String name) {
        // Returns null for an unknown name, which `execute` turns into PE9001.
        return getActions().get(name);
    }

    /**
     * 执行入口
     * 通过消息处理类，读入请求报文，加拆包后，根据Action并执行。
     * 若有UUID，则添加给LOG Context
     *
     * @param request 请求类
     * @return 响应报文
     * @throws Exception 拆包异常
     */
    public String execute(EntryRequest request, MessageHandler handler) throws Exception {
        // Allocates an id only if the thread has none, so an id already set by a caller is reused.
        if(Gray.getLogId() == null || Gray.getLogId().length()==0){
            Gray.allocLogId();
        }
        try {
            String name = request.getActionName();
            String UUID = request.getUUID();
            // The UUID is set only when present, but it is always removed in the `finally`.
            if(UUID != null) {
                ThreadContext.put(UUID_KEY, UUID);
            }
            log.info("获取执行接口：{}", name);
            ActionExecutor action = getExecutor(name);
            if (action == null) {
                return badMessage(StatusEnum.FAIL, ErrorCode.PE9001_未知请求交易, handler);
            }
            log.info("读取请求报文");
            String content = request.getContent();
            if (content == null) {
                return badMessage(StatusEnum.FAIL, ErrorCode.PE9002_读入请求报文失败, handler);
            }

            TransBase trans = handler.unpacking(action.getTransClass(), content);
            // If `ServerService` is not registered, `get` returns null. The resulting
            // `NullPointerException` ends in the `Throwable` branch as UNKNOWN/PE9900.
            ServerService serverService = Gray.get(ServerService.class);
            trans.setServerId(serverService.getServerId());
            trans.setLogId(Gray.getLogId());
            trans.setStatus(StatusEnum.INIT);
            log.info("执行动作：{}", name);
            TransBase base = execute(action, trans);
            String result = handler.packing(action.getClass() ,base);
            log.info("==========ActionExecutor Response Message==========\n{}", result);

            return result;
        }catch(BizException e){
            log.error("ActionService.execute 执行异常",e);
            return badMessage(e.getStatus(), e.getError(), handler);
        }catch(Throwable e){
            log.error("ActionService.execute 执行异常",e);
            return badMessage(StatusEnum.UNKNOWN, ErrorCode.PE9900_系统异常, handler);
        }finally {
            // Runs only while the id is still held, since `execute(action, model)` already
            // releases it in its own `finally`.
            if(Gray.getLogId()!=null && Gray.getLogId().length()!= 0) Gray.releaseLogId();
            ThreadContext.remove(UUID_KEY);
        }
    }

    /**
     * 返回客户端错误信息消息
     * @param status 交易状态
     * @param error 错误信息
     */
    private String badMessage(StatusEnum status, ErrorCode error, MessageHandler handler) throws Exception {
        // The error reply carries only status, code, message and the current date and time, and is
        // packed with a null action type.
        TransBase model = new TransBase();
        Date now = new Date();
        model.setStatus(status);
        model.setRetCode(error.getCode());
        model.setRetMsg(error.getMessage());
        model.setTxnDate(DateUtils.format(now, "yyyyMMdd"));
        model.setTxnTime(DateUtils.format(now, "HHmmss"));
        return  handler.packing(null, model);
    }

    /**
     * 执行方法<br>
     *
     * @param action 本类型为ActionExecutor的对象
     * @param model 交易对象
     * @return 交易报文
     */
    public <T extends TransBase> T execute(ActionExecutor action, T model) throws Exception{
        if(Gray.getLogId() == null || Gray.getLogId().length()==0){
            Gray.allocLogId();
        }
        // The label lets a failed check skip the `insertTxn` switch. The `finally` and the
        // `txnDate` fill below still run.
        process:
        try{

            // A `BizException` from `checking` records the failed model through `insertTxn`,
            // ignoring its result, and skips `execute`. Any other exception from `checking`
            // reaches the outer `Throwable` catch as UNKNOWN.
            try {
                //交易检查
                action.checking(model);
            } catch (BizException e) {
                //直接响应错误
                model.setStatus(e.getStatus());
                model.setRetCode(e.getError().getCode());
                model.setRetMsg(e.getMessage());
                action.insertTxn(model);
                break process;
            }

            //根据入库结果决定是否执行交易
            switch (action.insertTxn(model)) {
                case SUCCESS:
                    action.execute(model);
                    // SUCCESS always gets SUCCESS_0000. PROCESSING and UNKNOWN keep a code the
                    // executor already set, else they take the default. Any other status, such as
                    // FAIL, is left as the executor set it.
                    if (StatusEnum.SUCCESS == model.getStatus()) {
                        model.setRetCode(ErrorCode.SUCCESS_0000.getCode());
                        model.setRetMsg(ErrorCode.SUCCESS_0000.getMessage());
                    } else if (StatusEnum.PROCESSING == model.getStatus()) {
                        model.setRetCode(model.getRetCode() == null ? ErrorCode.PROCESSING_0002.getCode() : model.getRetCode());
                        model.setRetMsg(model.getRetMsg() == null ? ErrorCode.PROCESSING_0002.getMessage() : model.getRetMsg());
                    } else if (StatusEnum.UNKNOWN == model.getStatus()) {
                        model.setRetCode(model.getRetCode() == null ? ErrorCode.UNKNOWN_0003.getCode() : model.getRetCode());
                        model.setRetMsg(model.getRetMsg() == null ? ErrorCode.UNKNOWN_0003.getMessage() : model.getRetMsg());
                    }
                    break;
                case REPEAT:
                    break;
                case FAIL:
                    model.setStatus(StatusEnum.FAIL);
                    model.setRetCode(model.getRetCode() == null ? ErrorCode.PE9900_系统异常.getCode() : model.getRetCode());
                    model.setRetMsg(model.getRetMsg() == null ? ErrorCode.PE9900_系统异常.getMessage() : model.getRetMsg());
                    break;
                default:
                    model.setStatus(StatusEnum.FAIL);
                    model.setRetCode(model.getRetCode() == null ? ErrorCode.PE9900_系统异常.getCode() : model.getRetCode());
                    model.setRetMsg(model.getRetMsg() == null ? ErrorCode.PE9900_系统异常.getMessage() : model.getRetMsg());
                    break;
            }

        } catch (BizException e) {
            model.setStatus(e.getStatus());
            model.setRetCode(e.getError().getCode());
            model.setRetMsg(e.getMessage());
            log.error("执行ActionExecutor动作异常", e);
        } catch (Throwable e) {
            model.setStatus(StatusEnum.UNKNOWN);
            model.setRetCode(model.getRetCode() == null ? ErrorCode.PE9900_系统异常.getCode() : model.getRetCode());
            model.setRetMsg(model.getRetMsg() == null ? ErrorCode.PE9900_系统异常.getMessage() : model.getRetMsg());
            log.error("执行ActionExecutor动作异常", e);
        }finally {
            // Releases the id even if the caller allocated it, so the caller's own release then
            // finds nothing to release.
            if(Gray.getLogId()!=null && Gray.getLogId().length()!=0){
                Gray.releaseLogId();
            }
        }
        // A blank or whitespace-only `txnDate` causes both date and time to be stamped with the
        // current moment.
        if(action.isEmpty(model.getTxnDate())){
            Date now = new Date();
            model.setTxnDate(DateUtils.format(now, "yyyyMMdd"));
            model.setTxnTime(DateUtils.format(now, "HHmmss"));
        }
        return model;
    }

}
