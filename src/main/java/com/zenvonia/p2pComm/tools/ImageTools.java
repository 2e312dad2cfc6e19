/*
 * Loads an image file as a Bitmap shrunk by an integer sample size so it roughly fits wdmax by
 * himax, first reading only its bounds into the static size fields. Returns null when the size
 * reads as zero or decoding throws.
 */
package com.zenvonia.p2pComm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageTools {

	public static int m_nRealImgHi = 0, m_nRealImgWd = 0;
	
	public static Bitmap LoadSDCardImageToSize(String fl, int wdmax, int himax)
	{
		Bitmap bmp = null;
		try
		{
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fl, op);		
			m_nRealImgWd = op.outWidth;
			m_nRealImgHi = op.outHeight;
			
			if((m_nRealImgWd != 0) && (m_nRealImgHi != 0))
			{
				int dst = 1;
				if((wdmax > 0) && (himax > 0))
				{
					// Ratios are in percent: a 4000-wide image into 800 gives 20, so 100/20 makes
					// the sample size 5, capped at 10.
					int rx = wdmax * 100 / m_nRealImgWd;
					int ry = himax * 100 / m_nRealImgHi;
					if(ry < rx)
						rx = ry;
					// a ratio below 1% gets the largest sample size
					rx = rx > 0 ? 100 / rx : 10;
					if(rx > 10)
						rx = 10;
					dst = rx;
				}
				if(dst <= 0)
					dst = 1;
				op.inSampleSize = dst;
				op.inJustDecodeBounds = false;
				
				bmp = BitmapFactory.decodeFile(fl, op);
			}
		}catch(Exception e)
		{
			bmp = null;
		}
		return bmp;
	}
	
}
