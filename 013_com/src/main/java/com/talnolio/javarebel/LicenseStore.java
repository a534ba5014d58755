/*
 * Finds, picks and caches serialized UserLicense objects. collectLicenses gathers candidates from
 * a javarebel.lic beside the located jar and from matching system classpath resources. findLicense
 * decodes each candidate's payload as a serialized Map and chooses one by its commercial, limited
 * and override flags. saveLicense writes a license once to a fixed file in the system temp
 * directory, which loadSavedLicense reads back. Read and decode failures are swallowed, so an
 * unreadable source is simply skipped.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LicenseStore
{
	public static UserLicense findLicense()
	{
		UserLicense retVal = null;
		List found = collectLicenses();

		boolean ok = false;

		Iterator it = found.iterator();
		while (it.hasNext()) {
			UserLicense lic = (UserLicense)it.next();
			try {
				ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(lic.getLicense()));
				Map map = (Map)stream.readObject();
				stream.close();

				boolean commercial = Boolean.valueOf((String)map.get("commercial")).booleanValue();
				boolean limited = map.get("limited") != null;
				boolean override = Boolean.valueOf((String)map.get("override")).booleanValue();

				if (override) {
					ok = true;
				}
				// Commercial wins outright, then limited; the first such entry in collection order
				// is returned, so the file beside the jar beats classpath copies.
				if (commercial) {
					return lic;
				}
				else if (limited) {
					return lic;
				} else if ((retVal == null) || (override)) {
					// Otherwise the first license seen is kept, but any later override license
					// replaces it; for example, plain, override, plain yields the override one.
					retVal = lic;
				}
			}
			catch (IOException e)
			{
			}
			catch (ClassNotFoundException e)
			{
			}
		}

		// Null when no candidate could be read and decoded.
		return retVal;
	}

	public static void saveLicense(UserLicense lic)
	{
		// An existing readable saved file blocks any rewrite, so only the first saved license is
		// kept; an unreadable one returns null here and gets overwritten.
		if (loadSavedLicense() != null) {
			return;
		}

		try
		{
			ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(lic.getLicense()));
			Map map = (Map)stream.readObject();
			stream.close();

			// Override licenses are not persisted; if the payload cannot be decoded, the license
			// is still written.
			if (Boolean.valueOf((String)map.get("override")).booleanValue()) {
				return;
			}
		}
		catch (IOException e)
		{
		}
		catch (ClassNotFoundException e) {
		}
		String tmp = System.getProperty("java.io.tmpdir");
		File tempFile = new File(tmp, "6ZeEzVhue14Kw.tmp");

		ObjectOutputStream stream = null;
		try {
			stream = new ObjectOutputStream(new FileOutputStream(tempFile));
			stream.writeObject(lic);
			stream.close();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally {
			if (stream != null)
				try {
					stream.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	private static UserLicense loadSavedLicense()
	{
		String tmp = System.getProperty("java.io.tmpdir");
		File tempFile = new File(tmp, "6ZeEzVhue14Kw.tmp");
		if (tempFile.exists()) {
			ObjectInputStream stream = null;
			try {
				stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
				UserLicense license = (UserLicense)stream.readObject();
				return license;
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e1)
			{
			} catch (ClassNotFoundException e) {
			}
			finally {
				if (stream != null)
					try {
						stream.close();
					}
					catch (IOException e)
					{
					}
			}
		}
		return null;
	}

	private static List collectLicenses()
	{
		List res = new ArrayList();

		// The license file is looked for in the directory holding the located jar.
		File jarFile = FileLocator.locate();
		File lic = new File(jarFile.getParentFile(), "javarebel.lic");
		if (lic.exists()) {
			ObjectInputStream stream = null;
			try {
				stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(lic)));
				// Adds at most one entry; a file that fails to deserialize adds nothing.
				res.add((UserLicense)stream.readObject());
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			} catch (ClassNotFoundException e) {
			}
			finally {
				if (stream != null) try {
						stream.close(); } catch (IOException e) {
					}
			}
		}

		Enumeration allLic = null;
		try {
			// A failed lookup leaves allLic null and the classpath scan is skipped.
			allLic = ClassLoader.getSystemResources("javarebel.lic");
		}
		catch (IOException e) {
		}
		if (allLic != null) {
			while (allLic.hasMoreElements()) {
				ObjectInputStream stream = null;
				try {
					URL url = (URL)allLic.nextElement();
					stream = new ObjectInputStream(new BufferedInputStream(url.openStream()));
					// Each resource is read on its own, so one bad copy does not stop the rest.
					res.add((UserLicense)stream.readObject());
				}
				catch (IOException e)
				{
				} catch (ClassNotFoundException e) {
				}
				finally {
					if (stream != null) try {
							stream.close(); } catch (IOException e) {
						}
				}
			}
		}
		return res;
	}
}
