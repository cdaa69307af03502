/*
 * Thin factory that creates Signature objects by algorithm name.
 */
package coreservices.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

/**
 * Creates {@link Signature} instances for a given algorithm.
 *
 */
public class SignatureBuilder {

    /**
     * Delegates to Signature.getInstance, which picks the first installed provider that supports
     * the algorithm.
     */
    public static Signature getInstance(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return Signature.getInstance(algorithm);
    }
}
