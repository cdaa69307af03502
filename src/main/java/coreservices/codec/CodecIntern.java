/*
 * Provides the Codec operations using the JDK MessageDigest for SHA-1 and SHA-256 and Bouncy
 * Castle's Hex for encoding and decoding; setAsCodec installs a new instance through
 * Codec.setCodec.
 */
package coreservices.codec;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

/**
 * {@link Codec} implementation based on {@link MessageDigest} and the Bouncy Castle hex encoder.
 */
public class CodecIntern extends Codec
{
   /**
    * Set the {@link Codec} singleton to a new {@link CodecIntern}.
    */
   public static void setAsCodec()
   {
      Codec.setCodec(new CodecIntern());
   }

   @Override
   protected String sha1HexImpl(String data)
   {
      try
      {
         final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
         messageDigest.update(data.getBytes(), 0, data.getBytes().length);
         // SHA-1 digest length in bytes
         final byte[] digest = new byte[20];
         // digest(buf, offset, len) writes the 20-byte result into the buffer and resets the
         // digest; a buffer shorter than the digest length raises DigestException.
         messageDigest.digest(digest, 0, digest.length);
         return encodeHexString(digest);
      }
      catch (final NoSuchAlgorithmException | DigestException e1)
      {
         // Either exception yields null rather than propagating, so callers must handle a null
         // result.
         return null;
      }
   }

   @Override
   protected byte[] sha256Impl(byte[] data)
   {
      try
      {
         final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
         return messageDigest.digest(data);
      }
      catch (final NoSuchAlgorithmException ex)
      {
         return null;
      }
   }

   @Override
   protected String encodeHexStringImpl(byte[] data)
   {
      // Produces lowercase hex, two characters per byte.
      return Hex.toHexString(data);
   }

   @Override
   protected char[] encodeHexImpl(byte[] data)
   {
      // A null array gives null instead of an empty array.
      if (null == data)
      {
         return null;
      }
      return encodeHexString(data).toCharArray();
   }

   @Override
   protected byte[] decodeHexImpl(char[] data)
   {
      // Hex.decode takes a String, so the characters are copied into one; for example {'0','a'}
      // decodes to the single byte 0x0a.
      return Hex.decode(new String(data));
   }

}
