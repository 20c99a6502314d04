/*
 * Static wrappers over Druid ConfigTools encrypt and decrypt, for passwords used with
 * jdbc.decrypt.
 */
package com.pelratra.frame.dao.modal;

import com.alibaba.druid.filter.config.ConfigTools;

public class Password {
    public static String defaultEncrypt(String plaintext) throws Exception {
        return ConfigTools.encrypt(plaintext);
    }

    public static String defaultDecrypt(String ciphertext) throws Exception {
        return ConfigTools.decrypt(ciphertext);
    }
}
