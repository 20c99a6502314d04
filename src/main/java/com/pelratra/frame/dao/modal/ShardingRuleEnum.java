/*
 * Names the sharding rules that key DaoService's selector map; HASH is built in.
 */
package com.pelratra.frame.dao.modal;

public enum ShardingRuleEnum {
    ASCII, DATE, ENUM, HASH, MODULUS, PATTERN, SCOPE, SERIAL
}
