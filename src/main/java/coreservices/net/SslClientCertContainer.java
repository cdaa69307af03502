/*
 * Loads a trust-store certificate, a client certificate and a private key once, in the
 * constructor, through CertificateManager and PrivateKeyManager, and afterwards only hands them
 * out through getters. Each load that throws is logged and leaves its field null, so callers must
 * check for null, for example with hasTrustStoreCertificates. The certificate loads are skipped
 * for a null name, while the key lookup always runs with the given alias.
 */
package coreservices.net;

import coreservices.security.cert.CertificateManager;
import coreservices.security.cert.PrivateKeyManager;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

import mitetec.util.Log;

public final class SslClientCertContainer {

    private static final String LOG_TAG = "SslClientCertAuthentication";
    private X509Certificate certificates;
    private Certificate certificate;
    private PrivateKey privateKey;
    private String privateKeyAlias;

    /**
     * The three loads are independent, so one failing does not stop the others.
     */
    public SslClientCertContainer(String certificates, String pvtKeyAlias, String sslClientCertificate) {
        privateKeyAlias = pvtKeyAlias;
        extractCertificates(certificates);
        extractPrivateKey(privateKeyAlias);
        extractSSLCertificate(sslClientCertificate);
    }

    private void extractCertificates(String certificateList){
        if(null != certificateList){
            try {
                certificates = CertificateManager.getCertificate(certificateList);
            } catch (CertificateException | IOException ex) {
                // Logged through java.util.logging rather than the Log helper that the other two
                // loads use.
                Logger.getLogger(SslClientCertContainer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void extractPrivateKey(String privateKeyAlias){
        try {
            privateKey = PrivateKeyManager.getPrivateKey(privateKeyAlias);
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | UnrecoverableKeyException | CertificateException | InvalidKeySpecException e) {
            Log.e(LOG_TAG, "Cannot load private key: " + e.getMessage());
        }
    }

    private void extractSSLCertificate(String certName){
        if(null != certName) {
            try {
                certificate = CertificateManager.getCertificate(certName);
            } catch (IOException | CertificateException e) {
                Log.e(LOG_TAG, "Cannot load SSL client certificate: " + e.getMessage());
            }
        }
    }

    /**
     * True only when the trust-store certificate loaded, so it is false both for a null name and
     * for a failed load.
     */
    public boolean hasTrustStoreCertificates() {
        return certificates != null;
    }

    public X509Certificate getTrustStoreCertificates() {
        return certificates;
    }

    public Certificate getKeyStoreCertificate(){
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getPrivateKeyAlias(){
        return privateKeyAlias;
    }
}
