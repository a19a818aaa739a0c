/*
 * Encrypts strings to Base64 and decrypts bytes with an RSA key pair kept in the Android Keystore
 * under keyAlias. initKeyPair must run before encrypt or decrypt, because both read keyPair and
 * only initKeyPair assigns it. Both directions use RSA/ECB/PKCS1Padding, so the output of encrypt,
 * once Base64-decoded, is valid input for decrypt. Checked exceptions are rethrown unchanged
 * through Lombok's sneakyThrow.
 */
package app.storage;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class RsaCipher {

    public KeyPair keyPair;
    public Context context;
    public String keyAlias = "RSA_I2e1_Key";

    /**
     * Nothing in this class assigns this static field.
     */
    public static RsaCipher instance;

    public RsaCipher(Context context) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the plaintext one byte at a time through the cipher into a List<Byte>, then copies the
     * list into an array whose length is the plaintext length.
     */
    public final byte[] decrypt(byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(input), cipher);
            List<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            cipherInputStream.close();
            return bytes;
        } catch (Throwable e) {
            throw lombok.Lombok.sneakyThrow(e);
        }
    }

    public String encrypt(String input) {
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android, so decrypted
            // bytes must be decoded the same way.
            byte[] bytes = input.getBytes();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, cipher);
            cipherOutputStream.write(bytes);
            // Closing runs the cipher's final step, and the ciphertext is complete only after
            // that, so toByteArray must follow close.
            cipherOutputStream.close();
            // Base64.DEFAULT wraps lines and adds a trailing newline, so callers must
            // Base64-decode before passing the bytes to decrypt.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Throwable e) {
            throw lombok.Lombok.sneakyThrow(e);
        }
    }

    public void initKeyPair() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, here with a null parameter, before it
            // can be queried.
            keyStore.load(null);
            // A key pair is generated only when the alias is absent, so later runs reuse the
            // stored key and earlier ciphertext stays decryptable.
            if (!keyStore.containsAlias(keyAlias)) {
                //Create new key if needed
                Calendar start = new GregorianCalendar();
                Calendar end = new GregorianCalendar();
                // The self-signed certificate is valid from now until ten years ahead, with serial
                // number 1 and subject "CN=" plus the alias.
                end.add(Calendar.YEAR, 10);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=" + keyAlias))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                // The generated pair is stored under the alias and the returned value is
                // discarded; the entry is read back below.
                generator.generateKeyPair();
            }
            // Both paths load the pair from the keystore entry, and the public key comes from the
            // entry's certificate.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);
            keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
        } catch (Throwable t) {
            throw lombok.Lombok.sneakyThrow(t);
        }
    }
}
