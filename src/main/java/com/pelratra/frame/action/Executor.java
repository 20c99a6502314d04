package com.pelratra.frame.action;

import com.pelratra.gray.api.code.ErrorCode;
import com.pelratra.gray.api.exception.BizException;
import com.pelratra.gray.api.util.DateUtils;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Helper checks shared by trade executors. Every failed check throws BizException with a CK error
 * code, and every check except checkEmpty passes on null input.
 */
public abstract class Executor {


    /**
     * 判断一个字符串是否为空
     *
     * @param value 字符串
     * @return true or false
     */
    public boolean isEmpty(String value) throws Exception {
        // Whitespace counts as empty: "  " returns true.
        if(value==null || value.trim().isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * 判断一个BigDecimal是否为空BigDecimal.toPlainString() == ""
     *
     * @param value BigDecimal
     * @return true or false
     */
    public boolean isEmpty(BigDecimal value) throws Exception {
        if(value==null || value.toPlainString().isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * 判断一个枚举是否为空
     *
     * @param value Enume.toString() == ""
     * @return true or false
     */
    public boolean isEmpty(Enum<?> value) throws Exception {
        if(value==null || value.toString().isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * 检查两个版本是否一致<br>
     *
     * @param version 交易报文中版本号
     * @param value  不同接口定义中的版本号
     * @throws BizException {@link ErrorCode#CK1002_接口版本错误}
     */
    public void checkVersion(String version, String value) throws BizException {
        // Passes only when both strings are equal and version is non-null.
        if((value==null && version != null)
                ||(version==null && value != null)
                || version == null || !version.equals(value)){
            throw new BizException(ErrorCode.CK1002_接口版本错误);
        }
    }


    /**
     * 检查参数不能为空
     *
     * @param name  参数名
     * @param value 参数值
     * @param hint  附注
     * @throws BizException {@link ErrorCode#CK1003_请求参数缺失} + hint
     */
    public void checkEmpty(String name, String value, String hint) throws Exception {
        if(value==null || value.trim().isEmpty()){
            // With no hint, the message carries the parameter name in brackets, e.g. name "acct"
            // gives "[acct]".
            if(hint == null || hint.isEmpty()) hint = arg(name);
            throw new BizException(ErrorCode.CK1003_请求参数缺失, hint);
        }
    }

    /**
     * 检查金额不能为空
     *
     * @param name 参数名
     * @param value 参数值
     * @param hint 附注
     * @throws BizException {@link ErrorCode#CK1003_请求参数缺失} + hint
     */
    public void checkEmpty(String name, BigDecimal value, String hint) throws Exception {
        if(value==null || value.toPlainString().isEmpty()){
            if(hint == null || hint.isEmpty()) hint = arg(name);
            throw new BizException(ErrorCode.CK1003_请求参数缺失, hint);
        }
    }

    /**
     * 检查参数不能为空
     *
     * @param name  参数名
     * @param value 参数值
     * @param hint  附注
     * @throws BizException {@link ErrorCode#CK1003_请求参数缺失} + hint
     */
    public void checkEmpty(String name, Enum<?> value, String hint) throws Exception {
        if(value==null || value.toString().isEmpty()){
            if(hint == null || hint.isEmpty()) hint = arg(name);
            throw new BizException(ErrorCode.CK1003_请求参数缺失, hint);
        }
    }

    /**
     * 检查Integer不能为空
     * @param name  参数名
     * @param value 参数值
     * @param hint  附注
     * @throws BizException {@link ErrorCode#CK1003_请求参数缺失} + hint
     */
    public void checkEmpty(String name, Integer value, String hint) throws Exception {
        // Integers are only checked for null; 0 is accepted.
        if(value==null){
            if(hint == null || hint.isEmpty()) hint = arg(name);
            throw new BizException(ErrorCode.CK1003_请求参数缺失, hint);
        }
    }

    /**
     * 检查金额是否非法
     *
     * @param hint 金额附注
     * @param amt  金额，可以为空
     * @throws BizException {@link ErrorCode#CK1004_请求参数错误} + hint
     */
    public void checkAmt(String hint, BigDecimal amt) throws Exception {
        // A null amount is accepted. Otherwise the plain string must match the pattern, so the
        // scale matters: 12.30 passes but 12.3 and 12 fail.
        if (amt == null){
            return;
        }
        checkAmt(hint, amt.toPlainString());
    }

    /**
     * 检查金额是否非法
     *
     * @param hint 金额附注
     * @param amt  金额，可以为空
     * @throws BizException {@link ErrorCode#CK1004_请求参数错误} + hint
     */
    public void checkAmt(String hint, String amt) throws Exception {
        if (isEmpty(amt))
            return;
        // Requires exactly two decimals and no leading zero or sign: "0.50" and "120.00" pass,
        // while "012.00", "-1.00" and "5" fail.
        Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))\\.\\d{2}?$");
        if (pattern.matcher(amt).matches() == false)
            throw new BizException(ErrorCode.CK1004_请求参数错误, "金额格式有误 " + arg(hint));
    }

    /**
     * 检查日期参数
     *
     * @param hint      参数名
     * @param date      参数值
     * @param pattern   日期参数格式
     * @param isLenient false 不通融，ture 通融
     * @throws BizException {@link ErrorCode#CK1004_请求参数错误} + hint
     */
    public void checkDate(String hint, String date, String pattern, boolean isLenient) throws Exception {
        // Blank dates are accepted and only non-blank values are format-checked.
        if (isEmpty(date))
            return;
        if (!DateUtils.formatChecking(date, pattern, isLenient)) {
            throw new BizException(ErrorCode.CK1004_请求参数错误, "日期格式有误 " + arg(hint));
        }
    }

    /**
     * 检查String长度
     *
     * @param name   参数名
     * @param value  参数值
     * @param length 最大长度
     * @throws BizException {@link ErrorCode#CK1005_参数长度超限}
     */
    public void checkLength(String name, String value, int length) throws Exception {
        if( value == null)
            return;
        // The value is trimmed before measuring: " ab " has length 2.
        if (value.trim().length() > length) {
            throw new BizException(ErrorCode.CK1005_参数长度超限, name);
        }
    }

    /**
     * 检查BigDecimal长度
     *
     * @param name   参数名
     * @param value  参数值
     * @param length 最大长度
     * @throws BizException {@link ErrorCode#CK1005_参数长度超限}
     */
    public void checkLength(String name, BigDecimal value, int length) throws Exception {
        if( value == null)
            return;
        // The sign and decimal point count: -12.50 becomes "-12.50", which has length 6.
        if (value.toPlainString().length() > length) {
            throw new BizException(ErrorCode.CK1005_参数长度超限, name);
        }
    }

    /**
     * 检查Enum长度
     *
     * @param name   参数名
     * @param value  参数值
     * @param length 最大长度
     * @throws BizException {@link ErrorCode#CK1005_参数长度超限}
     */
    public void checkLength(String name, Enum<?> value, int length) throws Exception {
        if( value == null)
            return;
        if (value.toString().length() > length) {
            throw new BizException(ErrorCode.CK1005_参数长度超限, name);
        }
    }

    /**
     * 检查Integer长度
     *
     * @param name   参数名
     * @param value  参数值
     * @param length 最大长度
     * @throws BizException {@link ErrorCode#CK1005_参数长度超限}
     */
    public void checkLength(String name, Integer value, int length) throws Exception {
        if( value == null)
            return;
        // The minus sign counts: -123 has length 4.
        if (String.valueOf(value).length() > length) {
            throw new BizException(ErrorCode.CK1005_参数长度超限, name);
        }
    }

    /** @return 返回{@link ErrorCode#CK1003_请求参数缺失}对应的code */
    public String getCodeMiss(){
        return ErrorCode.CK1003_请求参数缺失.getCode();
    }

    /**
     * @param arg 附注
     * @return 构造{@link ErrorCode#CK1003_请求参数缺失}的Message
     */
    public String getMessageMiss(String arg) {
        arg = arg(arg);
        return ErrorCode.CK1003_请求参数缺失.getMessage() + arg;
    }
    /** @return 返回{@link ErrorCode#CK1004_请求参数错误}对应的code */
    public String getCodeWrong(){
        return ErrorCode.CK1004_请求参数错误.getCode();
    }
    /**
     * @param arg 附注
     * @return 构造{@link ErrorCode#CK1004_请求参数错误}的Message
     */
    public String getMessageWrong(String arg){
        arg = arg(arg);
        return ErrorCode.CK1004_请求参数错误.getMessage() + arg;
    }
    /** @return 返回{@link ErrorCode#CK1005_参数长度超限}对应的code */
    public String getCodeLength(){
        return ErrorCode.CK1005_参数长度超限.getCode();
    }
    /**
     * @param arg 附注
     * @return 构造{@link ErrorCode#CK1005_参数长度超限}的Message
     */
    public String getMessageLength(String arg){
        arg = arg(arg);
        return ErrorCode.CK1005_参数长度超限.getMessage() + arg;
    }
    /** @return 返回{@link ErrorCode#CK1006_参数格式错误}对应的code */
    public String getCodePattern(){
        return ErrorCode.CK1006_参数格式错误.getCode();
    }
    /**
     * @param arg 附注
     * @return 构造{@link ErrorCode#CK1006_参数格式错误}的Message
     */
    public String getMessagePattern(String arg){
        arg = arg(arg);
        return ErrorCode.CK1006_参数格式错误.getMessage() + arg;
    }

    /**
     * Trims and brackets the text, e.g. " x " becomes "[x]". Null gives "", so messages then carry
     * no suffix.
     */
    private String arg(String arg){
        if(arg != null){
            arg = '['+arg.trim()+']';
        }else{
            arg = "";
        }
        return arg;
    }

}
