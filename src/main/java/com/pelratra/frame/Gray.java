/*
 * Keeps one static registry of beans keyed by class and interface, plus an ordered list of
 * registered services, and starts or reloads those services. `add` registers beans, and `inject`
 * fills `@Resource` fields through a per-class cached `BeanInjector`. Dependencies must be added
 * before the first injection of a class, because they are looked up when its injector is built.
 * `init` initializes `DaoService` first, then injects and initializes each service in registration
 * order while the default data source is selected. A fixed pool of log ids is lent to threads
 * through `ThreadContext`.
 */
package com.pelratra.frame;

import com.pelratra.frame.dao.DaoService;
import com.pelratra.gray.api.options.OptionLoader;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.annotation.Resource;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统启动类<p>
 * Initialize
 */
public class Gray {
    private static final Logger log = LoggerFactory.getLogger(Gray.class);
    private static final String LOG_ID_KEY = "log_id";
    /**
     * Each class in the bean's hierarchy below `Object`, and each interface those classes declare
     * directly, maps to the same instance. A later bean sharing any of these types replaces the
     * earlier entry.
     */
    private static Map<Class<?>, Object> beans = new HashMap<>();
    private static List<Service> services = new ArrayList<Service>();
    /**
     * A cached injector holds the dependency instances found when it was built, so beans added
     * afterwards are not seen by classes already cached.
     */
    private static Map<Class<?>, BeanInjector> injectors = new ConcurrentHashMap<>();

    // 记录流水的LOG_ID，默认3000个
    private static Queue<String> logIds = new PriorityBlockingQueue<>();
    static {
        //初始化LOG_ID池
        for(int i=0; i<3000; i++){
            // Fills the pool with 3000 ids zero-padded to four digits, "0000" to "2999". The
            // priority queue hands out the smallest free id first, by string order.
            logIds.add(String.format("%04d", i));
        }
    }

    /**
     * 根据类获取实例对象
     */
    public static <T> T get(Class<T> clazz) {
        // Returns null when nothing was registered under exactly this key.
        return clazz.cast(beans.get(clazz));
    }
    
    /**
     * 创建一个类的实例<br>
     * 用作直接获取clazz类的对象时，并首先进行BEAN的配置
     * @param clazz 类名
     * @return 返回class对应的对象
     */
    public static <T> T newBean(Class<T> clazz)throws Exception {
    	// Needs an accessible no-arg constructor; the new bean is injected but not registered.
    	T bean = clazz.newInstance();
    	inject(bean);
    	return bean;
    }

    /**
     * 添加实例对象
     * @param bean 需要放入容器的对象
     */
    public static void add(Object bean){
    	add(bean, false);
    }
    
    /**
     * 添加实例对象<p>
     * @param bean 需要放入容器的对象
     * @param initialize 是否需要注入
     */
    public static void add(Object bean, boolean initialize){
        Class<?> c = bean.getClass();
        while (c != Object.class) {
        	beans.put(c, bean);
        	for (Class<?> i : c.getInterfaces()) {
                beans.put(i, bean);
            }
            c = c.getSuperclass();
        }
        // The list keeps insertion order, which is the order `init` starts services in; adding the
        // same service twice lists it twice.
        if (bean instanceof Service) {
            services.add((Service) bean);
        }
        // Injection defaults to off, since the bean's dependencies may not be registered yet.
        if(initialize)inject(bean);
    }

    /**
     * 为bean对象注入@Resource标注的依赖，依赖对象需要先放入到容器中去
     * @param bean 需要注入的bean对象
     */
    public static <T> void inject(Object bean) {
        Class<?> clazz = bean.getClass();
        BeanInjector bi = injectors.get(clazz);
        if (bi == null) {
            bi = BeanInjector.build(clazz);
            injectors.put(clazz, bi);
        }
        bi.inject(bean);
    }

    /**
     * 初始化系统及所有服务<br>
     * 在此方法中调用所有的子服务的initialize()方法<br>
     * 进行管理Bean对象的建立
     * @param options 配置信息
     * @throws Exception
     */
    @SuppressWarnings("resource")
	public static void init(Options options) throws Exception {
        // In test mode, each startup line also shows the class name formatted by `rightFixedChar`
        // with '-' and 22.
        boolean test = options.get("system.test", false);
        allocLogId();
        DaoService daoService = get(DaoService.class);
        try {
            // Returning here still runs the `finally`, so the log id is released and no service is
            // started.
            if (daoService == null) {
                log.warn("未注册DaoService");
                return;
            }
            daoService.initialize(options);
            // Every service's `initialize` runs with the default data source selected, and it is
            // closed once the loop ends.
            try (AutoCloseable ac = daoService.selectDefaultDataSource()){
                for (Service service : services) {
                    String name = service.getName() == null ? service.getClass().getSimpleName() : service.getName();
                    if(test) {
                        log.info("启动 "+ StringUtils.rightFixedChar(service.getClass().getSimpleName(), '-', 22)+name+" ...");
                    }else {
                        log.info("启动 "+name+" ...");
                    }
                    // Injection comes before `initialize` so `@Resource` fields are usable there.
                    // A missing dependency throws and is wrapped below, and later services are not
                    // started.
                    inject(service);
                    service.initialize(options);
                    log.info("启动 "+name+" 成功!");
                }
            }
            log.info("系统启动成功");
        } catch(Exception e) {
            log.error("系统启动失败", e);
            throw new Exception("系统启动失败", e);
        }finally {
            releaseLogId();
        }
    }

    /**
     * 调用所有子服务的reload()方法，来刷新服务<p>
     * 进行管理Bean对象的建立
     * @throws Exception
     */
    @SuppressWarnings("resource")
    public static void reload() throws Exception {
        // Rereads options from the "conf" directory instead of reusing those passed to `init`.
        OptionLoader loader = new OptionLoader();
        loader.add(new File("conf"));
        Options options = loader.load();
        DaoService ds = get(DaoService.class);
        try (AutoCloseable ac = ds.selectDefaultDataSource()){
            for (Service service : services) {
                service.reload(options);
            }
        }
    }

    /**
     * 已废弃，不做任何处理
     */
    @Deprecated
    public void destroy() {
    }

    /**
     * 获取ThreadLocal内的logId
     */
    public static String getLogId(){
        return ThreadContext.get(LOG_ID_KEY);
    }

    /**
     * 分配线程流水号，并放入TheadLocal
     */
    public static void allocLogId() {
        String logId = ThreadContext.get(LOG_ID_KEY);
        // Allocation and release must pair per thread; callers check `getLogId` first to avoid
        // this exception.
        if(logId != null) {
            throw new IllegalStateException("allocLogId 和 releaseLogId 没有匹配？");
        }
        // `poll` does not block and yields null once all 3000 ids are in use.
        logId = logIds.poll();
        ThreadContext.put(LOG_ID_KEY, logId);

        log.info("\n\n\n====================================================================================");
    }

    /**
     * 释放线程流水号，将LOG流水号重新放入池中
     */
    public static void releaseLogId(){
        String logId = ThreadContext.get(LOG_ID_KEY);
        // Does nothing when the thread holds no id; otherwise the id goes back to the pool for
        // reuse.
        if(logId!=null) {
            ThreadContext.remove(LOG_ID_KEY);
            logIds.add(logId);
        }
    }

    /**
     * Bean变量类，保存用于注入的变量对象信息
     */
    private static class BeanField {
        Field field;
        Object value;
    }

    /**
     * Bean变量资源注入类<br>
     * 主要用于将一个具体的类的属性进行注入
     */
    private static class BeanInjector {

        private List<BeanField> fields = new ArrayList<>();

        static BeanInjector build(Class<?> clazz) {
            List<BeanField> fields = new ArrayList<>();
            Class<?> c = clazz;
            while (c != Object.class) {
                for (Field f : c.getDeclaredFields()) {
                    Resource r = f.getAnnotation(Resource.class);
                    if (r != null) {
                        Object dependency = beans.get(f.getType());
                        if (dependency == null) {
                            throw new NullPointerException(String.format("%s.%s(%s)对应的Bean不存在", clazz.getName(), f.getName(), f.getType().getName()));
                        }
                        f.setAccessible(true);
                        BeanField bf = new BeanField();
                        bf.field = f;
                        bf.value = dependency;
                        fields.add(bf);
                    }
                }
                c = c.getSuperclass();
            }
            BeanInjector bi = new BeanInjector();
            bi.fields = fields;
            return bi;
        }

        public void inject(Object bean) {
            try {
                for (BeanField bf : fields) {
                    // Every bean of this class receives the same dependency instances captured at
                    // build time.
                    bf.field.set(bean, bf.value);
                }
            } catch (Exception e) {
                throw new RuntimeException("注入Bean错误", e);
            }
        }
    }
    
}
