/*
 * Encrypts card data with a per-instance AES key in GCM mode. It also hands out that same key
 * encrypted with the RSA public key given at construction, so the ciphertext and the encrypted key
 * must come from one instance.
 */
package com.beltaza.android.utils.sec;

import androidx.annotation.RestrictTo;

import com.beltaza.android.utils.BeltaZaLogger;

/**
 * 银行卡加密器
 * 用法：
 * 1. 初始化时生成 AES Key
 * 2. 调用 encrypt 加密银行卡数据
 * 3. 调用 getEncryptedAesKeyBase64 获取 AES Key 的 base64 加密字符串
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CardEncryptor {

    private final String aesKeyBase64;
    private final String publicKey;

    /**
     * A failure to generate the key propagates out of the constructor.
     */
    public CardEncryptor(String pubKey) throws Exception {
        this.publicKey = pubKey;
        this.aesKeyBase64 = CryptoUtil.generateAesKeyBase64();
    }

    /**
     * Any failure gives an empty string instead of an exception.
     */
    public String encrypt(String cardData) {
        try {
            return CryptoUtil.aesGcmEncrypt(cardData, aesKeyBase64);
        } catch (Exception ignore) {
            return "";
        }
    }

    public String getEncryptedAesKeyBase64() throws Exception {
        BeltaZaLogger.logger.info("getEncryptedAesKeyBase64|publicKey: " + publicKey);
        return CryptoUtil.rsaEncryptWithBase64Key(aesKeyBase64, publicKey);
    }
}
