/*
 * Implements CipherProvider by passing a provider name to each standard getInstance overload.
 * Engines come from whichever provider is registered under that name with java.security.Security
 * at the time of the call. The name is resolved again on each call, so installing or removing that
 * provider later changes what the methods find. While the name is not registered, every method
 * throws NoSuchProviderException. Each method is a one-line delegation without caching.
 */
package com.talnolio.javarebel;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

public class ProviderNameCipherProvider implements CipherProvider {

    /**
     * Resolved on each call, not once. A null or empty name makes the standard getInstance
     * overloads that take a provider name throw IllegalArgumentException.
     */
    protected final String providerName;

    public ProviderNameCipherProvider(String providerName) {
        this.providerName = providerName;
    }
    
    /**
     * Example: with providerName "SunJCE", getCipher("AES/GCM/NoPadding") asks only that provider.
     * If that provider lacks the transformation, the call throws NoSuchAlgorithmException and does
     * not fall back to another provider.
     */
    public Cipher getCipher(String transformation)
        throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        return Cipher.getInstance(transformation, providerName);
    }

    public Mac getMac(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return Mac.getInstance(algorithm, providerName);
    }

    public KeyAgreement getKeyAgreement(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return KeyAgreement.getInstance(algorithm, providerName);
    }
    
    public AlgorithmParameterGenerator getAlgorithmParameterGenerator(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return AlgorithmParameterGenerator.getInstance(algorithm, providerName);
    }
    
    public AlgorithmParameters getAlgorithmParameters(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return AlgorithmParameters.getInstance(algorithm, providerName);
    }
    
    public KeyGenerator getKeyGenerator(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return KeyGenerator.getInstance(algorithm, providerName);
    }
    
    public KeyFactory getKeyFactory(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return KeyFactory.getInstance(algorithm, providerName);
    }

    public SecretKeyFactory getSecretKeyFactory(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return SecretKeyFactory.getInstance(algorithm, providerName);
    }

    public KeyPairGenerator getKeyPairGenerator(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return KeyPairGenerator.getInstance(algorithm, providerName);
    }

    public MessageDigest getMessageDigest(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return MessageDigest.getInstance(algorithm, providerName);
    }

    public Signature getSignature(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return Signature.getInstance(algorithm, providerName);
    }
    
    /**
     * An unsupported type surfaces as CertificateException from the standard factory, while an
     * unknown provider name still gives NoSuchProviderException.
     */
    public CertificateFactory getCertificateFactory(String type)
        throws NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
        return CertificateFactory.getInstance(type, providerName);
    }
}
