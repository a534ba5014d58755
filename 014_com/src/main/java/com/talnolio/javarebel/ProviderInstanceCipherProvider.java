/*
 * Implements CipherProvider by passing one held Provider object to each standard getInstance
 * overload. Every engine therefore comes from that provider, whatever its position in the
 * installed provider list, and the provider need not be registered with java.security.Security.
 * Each method is a one-line delegation with no caching, so every call returns a new engine with
 * its own state.
 */
package com.talnolio.javarebel;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

public class ProviderInstanceCipherProvider implements CipherProvider {

    /**
     * Fixed at construction and shared by all the methods. A null value makes the standard
     * getInstance overloads that take a Provider throw IllegalArgumentException.
     */
    protected final Provider provider;

    public ProviderInstanceCipherProvider(Provider provider) {
        this.provider = provider;
    }
    
    /**
     * Leaves out NoSuchProviderException because the provider is given as an object, so no name
     * has to be resolved. Callers that hold the interface type still have to handle the broader
     * throws clause.
     */
    public Cipher getCipher(String transformation)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation, provider);
    }

    public Mac getMac(String algorithm)
        throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm, provider);
    }

    public KeyAgreement getKeyAgreement(String algorithm)
        throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm, provider);
    }
    
    public AlgorithmParameterGenerator getAlgorithmParameterGenerator(String algorithm)
        throws NoSuchAlgorithmException {
        return AlgorithmParameterGenerator.getInstance(algorithm, provider);
    }
    
    public AlgorithmParameters getAlgorithmParameters(String algorithm)
        throws NoSuchAlgorithmException {
        return AlgorithmParameters.getInstance(algorithm, provider);
    }
    
    public KeyGenerator getKeyGenerator(String algorithm)
        throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm, provider);
    }
    
    public KeyFactory getKeyFactory(String algorithm)
        throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm, provider);
    }

    public SecretKeyFactory getSecretKeyFactory(String algorithm)
        throws NoSuchAlgorithmException {
        return SecretKeyFactory.getInstance(algorithm, provider);
    }

    public KeyPairGenerator getKeyPairGenerator(String algorithm)
        throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm, provider);
    }

    /**
     * The java.security engines such as MessageDigest, Signature and KeyFactory take the same
     * Provider overload as the javax.crypto ones. As a result, the whole class resolves against
     * the one provider.
     */
    public MessageDigest getMessageDigest(String algorithm)
        throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm, provider);
    }

    public Signature getSignature(String algorithm)
        throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm, provider);
    }
    
    public CertificateFactory getCertificateFactory(String type)
        throws NoSuchAlgorithmException, CertificateException {
        return CertificateFactory.getInstance(type, provider);
    }
}
