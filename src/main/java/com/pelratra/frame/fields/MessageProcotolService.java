/*
 * Loads field validation rules from classpath XML files and checks request objects against them.
 * load() parses each file into a map keyed by the root id. Each inner entry maps a child element
 * name to a MessageField filled by reflection from that element's attributes. It also caches,
 * under the same id, the declared fields of the class named by the clazz attribute. Both maps are
 * built locally and assigned to the volatile fields only after every file is parsed, so an
 * exception during a reload leaves the previous rules in place. preCheck finds the rules by the
 * request object's simple class name and throws a BizException at the first rule that fails.
 */
package com.pelratra.frame.fields;

import com.pelratra.frame.Service;
import com.pelratra.frame.action.modal.TransBase;
import com.pelratra.gray.api.code.ErrorCode;
import com.pelratra.gray.api.exception.BizException;
import com.pelratra.gray.api.exception.SystemException;
import com.pelratra.gray.api.options.JavaPackageExplorer;
import com.pelratra.gray.api.options.Options;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报文验证工具类
 */
public class MessageProcotolService extends Service {

    private static final Logger log = LoggerFactory.getLogger(MessageProcotolService.class);

    /**
     * 扫描报文实体类所在的包名
     */
    private static final String PACKAG = "com.pelratra.pay.action";


    /**
     * 报文协议配置信息
     */
    private volatile Map<String, Map<String, MessageField>> procotols = new HashMap<>(); //报文协议配置信息

    /**
     * 缓存报文实体对应对象的字段对象，便于检查沿用反射机制，而非字段名称
     */
    private volatile Map<String, Field[]> declaredFields = new HashMap<>();


    @Override
    public String getName() {
        return "报文字段协议加载服务";
    }

    /**
     * 首次加载报文协议配置信息
     */
    @Override
    public void initialize(Options options) throws Exception {
        load();
    }

    /**
     * 重新加载报文协议配置信息
     */
    @Override
    public void reload(Options options) throws Exception {
        // Reload reparses every file. Callers keep seeing the old maps until load finishes.
        load();
    }


    public Map<String, Map<String, MessageField>> getProcotols() {
        return procotols;
    }


    public Map<String, Field[]> getFieldsByReflect() {
        return declaredFields;
    }


    /**
     * 加载class路径下的协议文件
     */
    private Set<String> loadXmlFromCp() throws Exception {
        // Entries whose names do not end in _procotol.xml are logged and skipped. The rest are
        // later opened as classpath resource names.
        JavaPackageExplorer jpe = new JavaPackageExplorer(PACKAG, ".xml");
        Set<String> xmls = new HashSet<>();
        for (String s : jpe.listAllFiles()) {
            if (!s.endsWith("_procotol.xml")) {
                log.warn("[" + s + "]不是字段协议配置文件，已忽略！");
                continue;
            }
            xmls.add(s);
        }
        return xmls;
    }

    /**
     * 加载报文字段协议配置文件
     */
    private void load() throws Exception {
        SAXReader reader = new SAXReader();
        Map<String, Map<String, MessageField>> procotols = new HashMap<>();
        //缓存MessageField的属性集合
        MessageField cache = new MessageField();
        // The declared fields of MessageField define the allowed attribute names. Each field is
        // filled from the attribute of the same name.
        Field cacheFields[] = cache.getClass().getDeclaredFields();
        final int FIELD_LENGTH = cacheFields.length;
        // This list is filled while the first element is processed and then reused for every later
        // element and file.
        List<String> cacheNames = new ArrayList<>(FIELD_LENGTH);

        Set<String> xmls = loadXmlFromCp();
        // An empty set ends load without replacing the current maps, so an earlier successful load
        // stays in effect.
        if (xmls == null || xmls.size() == 0) {
            log.warn("不存在字段协议配置，停止启动该服务！");
            return;
        }
        Map<String, Field[]> declaredFields = new HashMap<>();
        Element root;
        for (String xml : xmls) {
            Document doc;
            // The path is resolved as a resource by the context class loader, and the stream is
            // closed once the document has been read.
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(xml)) {
                doc = reader.read(inputStream);
            }
            root = doc.getRootElement();
            if (!"Procotol".equals(root.getName())) {
                throw new SystemException(xml + "：非法的root节点");
            }
            /**
             * 交易编码
             */
            String beanId = root.attributeValue("id");
            /**
             * 配置信息
             */
            Map<String, MessageField> procotol = new HashMap<>();
            /**
             * 实体对象
             */
            String clazz = root.attributeValue("clazz");
            // getDeclaredFields returns only fields declared by that class itself, not inherited
            // ones, so preCheck cannot check fields defined in a superclass.
            Field[] declared = Thread.currentThread().getContextClassLoader().loadClass(clazz).getDeclaredFields();
            declaredFields.put(beanId, declared);

            // Each child element describes one request field and is keyed by its element name. A
            // repeated element name overwrites the earlier entry.
            for (Iterator<?> elementIterator = root.elementIterator(); elementIterator.hasNext(); ) {
                Element next = (Element) elementIterator.next();
                List<Attribute> attributes = next.attributes();
                if (attributes.size() == 0) {
                    throw new SystemException("没有配置项的节点：" + next.getName());
                }
                // minSize and pattern are added up front, so they count as present even when not
                // written. This makes them optional, while every other MessageField field must
                // appear as an attribute.
                Set<String> names = new HashSet<>();
                names.add("minSize");
                names.add("pattern");
                for (Attribute attribute : attributes) {
                    names.add(attribute.getName());
                }
                MessageField messageField = new MessageField();
                for (Field field : cacheFields) {
                    String name = field.getName();
                    //第一次加载，缓存字段名称
                    if (cacheNames.size() < FIELD_LENGTH) {
                        cacheNames.add(name);
                    }
                    String attributeValue = next.attributeValue(name);
                    // An absent attribute leaves the field at the default set by MessageField.
                    if (attributeValue == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    try {
                        // The conversion is chosen by the field's declared type, so "12" becomes
                        // 12 for an int field. Other types receive the raw attribute string.
                        if (type == int.class) {
                            field.setInt(messageField, Integer.parseInt(attributeValue));
                        } else if (type == boolean.class) {
                            // Boolean.parseBoolean would turn "yes" into false without complaint.
                            // This check rejects anything other than true or false, ignoring case.
                            if (!"true".equalsIgnoreCase(attributeValue) && !"false".equalsIgnoreCase(attributeValue)) {
                                throw new IllegalArgumentException("[" + xml + next.getPath() + "]错误的属性值：" + name + "=" + attributeValue);
                            }
                            field.setBoolean(messageField, Boolean.parseBoolean(attributeValue));
                        } else if (type == Integer.class) {
                            field.set(messageField, Integer.valueOf(attributeValue));
                        } else if (type == Boolean.class) {
                            if (!"true".equalsIgnoreCase(attributeValue) && !"false".equalsIgnoreCase(attributeValue)) {
                                throw new IllegalArgumentException("[" + xml + next.getPath() + "]错误的属性值：" + name + "=" + attributeValue);
                            }
                            field.set(messageField, Boolean.valueOf(attributeValue));
                        } else if (type == Pattern.class) {
                            // A malformed expression throws PatternSyntaxException. Only
                            // NumberFormatException is caught here, so that exception leaves load
                            // unchanged.
                            field.set(messageField, Pattern.compile(attributeValue));
                        } else {
                            field.set(messageField, attributeValue);
                        }
                    } catch (NumberFormatException e) {
                        log.error("属性设置异常：", e);
                        // The rethrown message names the file, the element path and the attribute,
                        // so a bad number can be located.
                        throw new IllegalArgumentException("[" + xml + next.getPath() + "]错误的属性值：" + name + "=" + attributeValue);
                    }

                }
                // Each element consumes its own copy of the full name list, which leaves
                // cacheNames intact for the next element.
                List<String> cacheNamesCopy = new LinkedList<>(cacheNames);
                for (String name : names) {
                    // For example, attributes check, require and foo fail on foo, because
                    // MessageField has no field named foo.
                    if (!cacheNamesCopy.remove(name)) {
                        throw new SystemException("[" + xml + next.getPath() + "]配置下有一个非法属性：" + name);
                    }
                }
                // Names left in the copy are MessageField fields that this element never supplied.
                if (cacheNamesCopy.size() != 0) {
                    throw new SystemException("[" + xml + next.getPath() + "]配置缺少必输属性：" + cacheNamesCopy);
                }
                cacheNamesCopy.clear();
                cacheNamesCopy = null;

                names.clear();
                names = null;

                // The element name must equal a field name of the request class for preCheck to
                // apply this rule.
                procotol.put(next.getName(), messageField);
            }


            // A second file with the same id replaces the earlier rules, just as the put of
            // declared fields replaces the earlier fields.
            procotols.put(beanId, procotol);
        }

        /**
         * 全部加载完成后，再同步到对象引用
         */
        this.procotols = procotols;
        this.declaredFields = declaredFields;
    }


    /**
     * 业务校验提取的公共方法
     */
    public void preCheck(TransBase base) throws Exception {
        // The simple class name carries no package, so the XML id must equal it exactly.
        String simpleName = base.getClass().getSimpleName();

        Map<String, Map<String, MessageField>> procotols = getProcotols();
        // Without any loaded rules, every request passes unchecked.
        if (procotols == null || procotols.isEmpty()) {
            log.warn("报文字段协议加载服务未启动，或是系统内没有字段协议配置！");
            return;
        }

        Map<String, MessageField> procotol = procotols.get(simpleName);
        // Request types with no rules of their own also pass unchecked.
        if (procotol == null || procotol.isEmpty()) {
            return;
        }

        log.info("交易[ {} ]，存在报文字段协议配置。开始统一参数检查......", simpleName);
        log.debug("报文字段协议列表：{}", procotol);
        Map<String, Field[]> declaredFields = getFieldsByReflect();
        if (declaredFields == null || declaredFields.isEmpty()) {
            log.warn("没有交易实体类字段缓存数据！请确认是否存在空的实体类！");
            return;
        }
        // These fields come from the clazz class, not from base's class. field.get(base) throws
        // IllegalArgumentException unless base is an instance of the class that declares them.
        Field[] fields = declaredFields.get(simpleName);
        if (fields == null || fields.length == 0) {
            log.error("不存在对应交易[{}]入参实体类的字段缓存数据，请确认！", simpleName);
            return;
        }
        // Each rule scans all cached fields for one with the same name. A rule with no matching
        // field is skipped without notice.
        for (Map.Entry<String, MessageField> entry : procotol.entrySet()) {
            Field[] fs = fields;


            for (Field field : fs) {
                field.setAccessible(true);
                String name = field.getName();
                //实体类字段与协议存在匹配项
                if (!name.equals(entry.getKey())) {
                    continue;
                }
                log.debug("实体类存在与报文字段协议匹配的检查项：{}", name);
                MessageField value = entry.getValue();
                //检查项配置
                Boolean check = value.getCheck();
                // check=false skips every rule for this field, and the loop moves on to the next
                // cached field.
                if (!check) {
                    log.warn("请求参数[{}]是否检查配置：check=false，已跳过该字段检查！", name);
                    continue;
                }
                //获取配置信息
                Boolean require = value.getRequire();//是否为必输字段(配置)
                Boolean notEmpty = value.getNotEmpty();//空白串校验:true 空白串不合法，false 空白串合法
                int minSize = value.getMinSize();//最小长度限定
                Integer maxSize = value.getMaxSize();//最大长度限定
                Pattern pattern = value.getPattern();//正则限定
                // 1、非空校验
                Object object = field.get(base);
                // A null value fails only when require is set. Otherwise all remaining rules for
                // the field are skipped.
                if (object == null) {
                    if (require) {
                        log.error("请求参数[{}]=null，并且是必输字段，统一参数检查失败！", name);
                        throw new BizException(ErrorCode.CK1003_请求参数缺失, arg(name));
                    }
                    log.info("请求参数[{}]=null，并且是非必输字段，已跳过该字段检查！", name);
                    continue;
                }
                // Length is taken from toString, so an Integer of 12345 is measured as 5.
                int len = object.toString().length();
                // 2、空白串非法，且入参是空白串
                if (notEmpty && len == 0) {
                    log.error("请求参数[{}]=\"\"。统一参数检查失败！", name);
                    throw new BizException(ErrorCode.CK1003_请求参数缺失, arg(name));
                }
                // 3、最小字段长度限定
                if (minSize != 0 && len < minSize) {
                    log.error("请求参数[{}]，小于规定长度。统一参数检查失败！", name);
                    throw new BizException(ErrorCode.CK1007_参数字段小于规定长度, arg(name));
                }
                // 4、最大字段长度限定
                if (maxSize != 0 && len > maxSize) {
                    log.error("请求参数[{}]，超过规定长度。统一参数检查失败！", name);
                    throw new BizException(ErrorCode.CK1008_参数字段超长, arg(name));
                }
                // 5、正则表达式
                if (pattern != null) {
                    // matches() requires the whole string to fit, so the pattern \d+ rejects
                    // "12a".
                    if (!pattern.matcher(object.toString()).matches()) {
                        log.error("请求参数[{}]，字段格式有误。统一参数检查失败！", name);
                        throw new BizException(ErrorCode.CK1004_请求参数错误, "字段格式有误");
                    }
                }
            }
        }
        // This point is reached only when no rule has thrown.
        log.info("交易[ {} ]，统一参数检查通过！", simpleName);

    }


    /**
     * Wraps the field name for the error arguments, so "amount" becomes "[amount]", and null
     * becomes an empty string.
     */
    private String arg(String arg) {
        if (arg != null) {
            arg = "[" + arg + "]";
        } else {
            arg = "";
        }
        return arg;
    }


}
