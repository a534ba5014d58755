/*
 * Declares one place from which the JCA and JCE engine objects listed below are obtained, such as
 * ciphers, MACs, digests, signatures, key and parameter factories and certificate factories.
 * Callers choose the security provider once, by choosing an implementation, instead of naming it
 * in each getInstance call. Each method takes an algorithm, transformation or certificate type
 * string and returns an engine from that source. NoSuchProviderException is declared throughout
 * because lookup by provider name can fail, and implementations that hold a Provider object may
 * leave it out of their own throws clauses.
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

public interface CipherProvider {

    // cipher
    Cipher getCipher(String transformation)
        throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException;

    // mac
    Mac getMac(String algorithm) 
        throws NoSuchAlgorithmException, NoSuchProviderException;
    
    // key agreement
    KeyAgreement getKeyAgreement(String algorithm) 
        throws NoSuchAlgorithmException, NoSuchProviderException;

    // alg parameter generator
    AlgorithmParameterGenerator getAlgorithmParameterGenerator(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException;
    
    // alg parameters
    AlgorithmParameters getAlgorithmParameters(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException;

    // key generator
    KeyGenerator getKeyGenerator(String algorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException;
    
    // key factory
    KeyFactory getKeyFactory(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException;
    
    // secret key factory
    SecretKeyFactory getSecretKeyFactory(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException;
    
    // key pair generator
    KeyPairGenerator getKeyPairGenerator(String algorithm)
        throws NoSuchAlgorithmException, NoSuchProviderException;

    // messageDigest
    MessageDigest getMessageDigest(String algorithm) 
        throws NoSuchAlgorithmException, NoSuchProviderException;

    // signature
    Signature getSignature(String algorithm) 
        throws NoSuchAlgorithmException, NoSuchProviderException;

    // certificate factory
    CertificateFactory getCertificateFactory(String type)
        throws NoSuchAlgorithmException, NoSuchProviderException, CertificateException;
}
