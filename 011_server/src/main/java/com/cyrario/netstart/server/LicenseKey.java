/*
 * Parses a dash-separated key of purchase id, product id, year, month, day and checksum. It is
 * valid only if the product id equals the constant and the checksum equals the sum of the four
 * numeric fields mod 97. A missing field, a wrong product id or any parse error leaves it invalid.
 */
package com.cyrario.netstart.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class LicenseKey
{
	private static final String JNETSTART_PRODUCT_ID = "300052642";
	private String purchaseId_;
	private String productId_;
	private String year_;
	private String month_;
	private String day_;
	private boolean valid_;

	/**
	 * Reads at most 512 bytes as UTF-8; once the buffer is full the read asks for 0 bytes and the
	 * loop ends, so longer content is ignored. Returns null if the path is not a file or reading
	 * fails.
	 */
	public static LicenseKey loadLicense(String filePath)
	{
		File keyFile = new File(filePath);
		if(!keyFile.isFile())
		{
			return null;
		}
		try {
			InputStream in = new FileInputStream(keyFile);
			int fullLenToRead = 512;
			byte[] buffer = new byte[fullLenToRead];
			int offset = 0;
			int lenToRead = fullLenToRead - offset;
			int read = in.read(buffer, offset, lenToRead);
			while(read > 0)
			{
				offset += read;
				lenToRead = fullLenToRead - offset;
				read = in.read(buffer, offset, lenToRead);
			}
			String licenseKey = new String(buffer, 0, offset, "UTF-8");
			return new LicenseKey(licenseKey);
		} catch (IOException e) {
			return null;
		}
	}

	public LicenseKey(String key)
	{
		try {
			StringTokenizer st = new StringTokenizer(key, "-");
			if(!st.hasMoreTokens())
			{
				return;
			}
			purchaseId_ = st.nextToken();
			if(!st.hasMoreTokens())
			{
				return;
			}
			productId_ = st.nextToken();
			if(!productId_.equals(JNETSTART_PRODUCT_ID))
			{
				return;
			}
			if(!st.hasMoreTokens())
			{
				return;
			}
			year_ = st.nextToken();
			if(!st.hasMoreTokens())
			{
				return;
			}
			month_ = st.nextToken();
			if(!st.hasMoreTokens())
			{
				return;
			}
			day_ = st.nextToken();
			if(!st.hasMoreTokens())
			{
				return;
			}
			// For example, fields 100, 2000, 1 and 2 sum to 2103, and 2103 % 97 = 66, so the
			// checksum must be 66; tokens after it are ignored.
			int chsum = Integer.parseInt(st.nextToken());
			long pidnm = Long.parseLong(purchaseId_);
			long yearnm = Integer.parseInt(year_);
			long monthnm = Integer.parseInt(month_);
			long daynm = Integer.parseInt(day_);
			long totalsum = pidnm + yearnm + monthnm + daynm;
			long validChsum = totalsum % 97;
			if(chsum == validChsum)
			{
				valid_ = true;
			}
		} catch (Throwable e) {
			/* Something wrong in the license key. Not valid! */
		}
	}

	public boolean isValid()
	{
		return valid_;
	}
}
