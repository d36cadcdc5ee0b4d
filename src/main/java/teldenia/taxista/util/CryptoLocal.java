package teldenia.taxista.util;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app keeps in its own files: AES/ECB/PKCS5Padding keyed with the MD5 of the
 * package name (16 bytes), UTF-8 text in, lower-case hex out. The same key on every launch.
 */
public class CryptoLocal {

    private SecretKeySpec clave;

    public CryptoLocal(Context context) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MD5 always gives 16 bytes, so the key is AES-128 whatever the length of the package
        // name.
        clave = new SecretKeySpec(md.digest(context.getPackageName()
                .getBytes(Charset.forName("UTF-8"))), "AES");
    }

    public String encrypt(String texto) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, clave);
        return Md5.toHex(cipher.doFinal(texto.getBytes(Charset.forName("UTF-8"))));
    }

    public String decrypt(String texto) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, clave);
        // A non-hex pair throws in Md5.fromHex. A byte count that is not a multiple of 16, or
        // padding that does not check out, makes doFinal throw.
        return new String(cipher.doFinal(Md5.fromHex(texto)), Charset.forName("UTF-8"));
    }
}
