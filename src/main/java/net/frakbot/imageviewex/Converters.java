/*
 * Copies a whole asset into a byte array in 4096-byte chunks, printing the stack trace and
 * returning null when opening or reading fails.
 */
package net.frakbot.imageviewex;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Converters
{
	/**
	 * Reads a whole asset; null when it cannot be read.
	 */
	public static byte[] assetToByteArray(AssetManager assets, String path)
	{
		InputStream in = null;
		try
		{
			in = assets.open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// A read may fill only part of the buffer, so just n bytes are written.
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
				}
			}
		}
	}
}
