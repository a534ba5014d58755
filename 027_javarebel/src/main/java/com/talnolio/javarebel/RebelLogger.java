/*
 * Writes log entries to a JavaRebel.log file beside the agent file as a stream of serialized
 * objects: first the session's random DES key encrypted with an RSA public key, then each entry
 * encrypted with that DES key. Logging is switched on by the rebel.log system property, whose
 * value also picks the byte-dump categories. The single logger instance is built lazily on the
 * first writeEntry, and every logging method here funnels into that synchronized method.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import com.talnolio.licensing.LicenseKeys;

/**
 * Logs internal messages to a file. Will encrypt all log entries.
 */
public final class RebelLogger
{
  /**
   * Any value of rebel.log turns logging on; it becomes false for good if key setup or opening the
   * file fails, since nothing sets it back.
   */
  private static boolean enabled = System.getProperty("rebel.log") != null;

  private static final Set categories = new HashSet();

  private static boolean logAll = false;

  /**
   * The value "all" turns on every byte-dump category; any other value is split on commas, so
   * "refl,asm" adds two categories and a single name adds one.
   */
  static
  {
    String boo = System.getProperty("rebel.log");
    if (boo != null)
    {
      if (boo.equals("all"))
      {
        logAll = true;
      }
      else
      {
        String[] spl = boo.split(",");
        for (int x = 0; x < spl.length; x++)
        {
          categories.add(spl[x]);
        }
      }
    }
  }

  private ObjectOutputStream out = null;

  private Cipher cipher = null;

  private static RebelLogger instance = null;

  private RebelLogger()
  {
    byte[] encryptedKey = null;

    Exception ex = null;
    // A fresh DES key is generated for each logger instance, so each log file carries its own key.
    try
    {
      KeyGenerator keyGen = KeyGenerator.getInstance("DES");
      SecretKey key = keyGen.generateKey();

      cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // The DES key is stored encrypted with the RSA public key
      PublicKey publicKey = LicenseKeys.getPublicKey();

      byte[] encodedKey = key.getEncoded();

      RSAPublicKey rsa = (RSAPublicKey)publicKey;
      byte[] data = encodedKey;

      SecureRandomSource random = new SecureRandomSource();
      ByteCodeProcessor engine = new RsaEngine(random);

      // Initialize the engine for encryption
      engine.configure(true, new RsaKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent()));

      // The key fits into a single block
      encryptedKey = engine.transformBytes(data, 0, data.length);
    }
    catch (InvalidKeySpecException e)
    {
      ex = e;
    }
    catch (InvalidKeyException e)
    {
      ex = e;
    }
    catch (NoSuchAlgorithmException e)
    {
      ex = e;
    }
    catch (NoSuchPaddingException e)
    {
      ex = e;
    }
    catch (CipherException e)
    {
      ex = e;
    }

    // A key setup failure disables logging, yet the file below is still opened and a null key
    // object is written.
    if (ex != null)
    {
      enabled = false;
      System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
      ex.printStackTrace();
    }

    try
    {
      File agent = AgentPaths.getAgentFile();
      File log = new File(agent.getParentFile(), "JavaRebel.log");
      if (!log.exists())
      {
        log.createNewFile();
      }

      // FileOutputStream opened without append truncates the file, so each run replaces the
      // previous log.
      out = new ObjectOutputStream(new FileOutputStream(log));

      out.writeObject(encryptedKey);
      out.flush();
      System.out.println("JavaRebel: Starting logging to file: " + log);
    }
    catch (FileNotFoundException fnfe)
    {
      enabled = false;
      System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
      fnfe.printStackTrace();
    }
    catch (IOException ioe)
    {
      enabled = false;
      System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
      ioe.printStackTrace();
    }
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static void printBlankLine()
  {
    System.out.println();
  }

  public static void logAndPrint(String message)
  {
    writeEntry(message);
    System.out.println(message);
  }

  private static boolean writing = false;

  /**
   * Copies a message to the log file. Also performs encryption.
   *
   * @param entry Message to save in the log file.
   */
  public static synchronized void writeEntry(String entry)
  {
    // The class lock is reentrant, so the writing flag is what stops recursion: if building the
    // logger or encrypting leads to another log call on the same thread, that call is dropped.
    if (!enabled || writing) return;

    writing = true;
    try
    {
      StringBuffer message = new StringBuffer();
      message.append('[');
      message.append(SimpleDateFormat.getInstance().format(new Date()));
      message.append("] ");
      message.append(entry);

      String mess = message.toString();

      {
        // Creation happens under the class lock, so only one logger instance is built.
        if (instance == null)
        {
          instance = new RebelLogger();
        }

        // Checked again because the constructor may have just disabled logging.
        if (enabled)
        {
          // Each entry is encrypted in one doFinal call on the platform default charset bytes;
          // with PKCS5 padding on 8-byte blocks, an entry of 20 bytes becomes 24 and one of 16
          // bytes also becomes 24.
          byte[] encrypted = instance.cipher.doFinal(mess.getBytes());
          instance.out.writeObject(encrypted);
          // Resetting clears the stream's table of written objects, so every entry array is
          // written in full and is not kept reachable by the stream.
          instance.out.reset();
          instance.out.flush();
        }
      }
    }
    catch (IllegalStateException ise)
    {
      System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
      ise.printStackTrace();
    }
    catch (IllegalBlockSizeException ibse)
    {
      System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
      ibse.printStackTrace();
    }
    catch (BadPaddingException bpe)
    {
      System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
      bpe.printStackTrace();
    }
    catch (IOException ioe)
    {
      System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
      ioe.printStackTrace();
    }
    finally
    {
      writing = false;
    }
  }

  /**
   * @param throwable The exception to log.
   */
  public static void logException(Throwable throwable)
  {
    // Prints to the console as well as logging, which logStackTrace below does not do.
    throwable.printStackTrace();

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    throwable.printStackTrace(pw);

    writeEntry(sw.getBuffer().toString());
  }

  public static void logStackTrace(Throwable throwable)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    throwable.printStackTrace(pw);

    writeEntry(sw.getBuffer().toString());
  }


  /**
   * Logs an entry into the log file.
   *
   * @param entry The message to log.
   */
  public static void logEntry(String entry)
  {
    writeEntry(entry);
  }

  public static void logBytes(String bytes, byte[] b)
  {
    if (!enabled) return;
    // With "all", every category except "refl" is dumped; a "refl" dump happens only when that
    // name is listed explicitly.
    if ((logAll && !bytes.equals("refl")) || categories.contains(bytes))
    {
      writeEntry(AgentPaths.toText(b));
    }
  }
}
