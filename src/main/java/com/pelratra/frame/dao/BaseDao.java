/*
 * Base for DAO classes; DaoService fills xsql on each concrete subclass it creates.
 */
package com.pelratra.frame.dao;

import com.pelratra.frame.xsql.Xsql;

public class BaseDao {
    protected Xsql xsql;// 由系统注入
}
