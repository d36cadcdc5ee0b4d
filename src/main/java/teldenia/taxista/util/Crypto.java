package teldenia.taxista.util;

import android.content.Context;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import teldenia.taxista.R;

/**
 * Builds the credential (crd) sent to the server: AES/ECB/PKCS5Padding with the 16 ASCII bytes of
 * R.string.crd_clave as key, the UTF-8 text as input, lower-case hex as output. The server undoes
 * it with the same key.
 */
public class Crypto {

    private SecretKeySpec clave;

    public Crypto(Context context) {
        clave = new SecretKeySpec(context.getString(R.string.crd_clave)
                .getBytes(Charset.forName("US-ASCII")), "AES");
    }

    public String encrypt(String texto) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, clave);
        // Output is hex of the padded length. For example, 5 bytes of text pad to one 16-byte
        // block and give 32 characters, while 16 bytes pad to two blocks and give 64.
        return Md5.toHex(cipher.doFinal(texto.getBytes(Charset.forName("UTF-8"))));
    }
}
