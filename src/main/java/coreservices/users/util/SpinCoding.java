/*
 * Decrypts a hex-encoded AES ciphertext in CBC mode with PKCS5 padding, using a given secret key
 * and a hex initialization vector. The plaintext bytes are returned as a hex string, not as text.
 * A null argument or any failure is logged and returns null, so callers cannot tell the cause from
 * the result.
 */
package coreservices.users.util;

import coreservices.codec.Codec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import mitetec.util.Log;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Handles decryption of spins.
 */
public class SpinCoding
{
    private static final String LOG_TAG = "SpinDecrypt";

    public String decryptAES_128(SecretKey spinKey, String spinEncryptedAsHexString, String initializationVectorAsHexString)
    {
        if (null == spinKey
            || null == spinEncryptedAsHexString
            || null == initializationVectorAsHexString)
        {
            Log.d(LOG_TAG, "At decryptAES_128 - null parameter: " + spinKey
                    + " SpinHex:" + spinEncryptedAsHexString
                    + " InitVectorHex: " + initializationVectorAsHexString);
            return null;
        }

        Log.d(LOG_TAG, "At decryptAES_128 - SpinHex:" + spinEncryptedAsHexString + " InitVectorHex: " + initializationVectorAsHexString);

        try
        {
            // A new Bouncy Castle provider instance is passed to each call, so the provider does
            // not have to be registered globally first.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", new BouncyCastleProvider());
            AlgorithmParameterSpec ivParameterSpec = new IvParameterSpec(Codec.decodeHex(initializationVectorAsHexString.toCharArray()));
            cipher.init(Cipher.DECRYPT_MODE, spinKey, ivParameterSpec);
            byte[] spinDecryptedAsByteArray = cipher.doFinal(Codec.decodeHex(spinEncryptedAsHexString.toCharArray()));
            // Each decrypted byte becomes two hex digits, so the result is twice as long as the
            // plaintext.
            String spinDecryptedAsString =  Codec.encodeHexString(spinDecryptedAsByteArray);

            Log.d(LOG_TAG, "At decryptAES_128 -> SPIN decrypted");

            return spinDecryptedAsString;
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "At decryptAES_128 -> Exception -> " + e.getMessage());
            return null;
        }
    }
}
