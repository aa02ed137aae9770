/*
 * Holds one driver's offer as ten text fields plus an optional picture, and turns the picture into
 * PNG bytes and back so it can be stored or passed as a byte array. Every text getter returns an
 * empty string in place of null and every text setter ignores null, so callers reading through
 * getters never see null. A field can hold null only if the ten-argument constructor was given
 * one. The picture stays null until it is set or until getImgByteArray fills it with a bundled
 * drawable.
 */
package ua.fenromex.taxi.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ua.fenromex.taxi.R;

public class DriverInfo
{
	private String YID;
	private String YSIGN;
	private String YRATING;
	private String YPAY_PERCENT;
	private String YPAY_AMOUNT;
	private String YCAR_MODEL;
	private String YDID;
	private String YTIMER;
	private String YDISTANCE;
	private String YTIME_FEED;
	private Bitmap img;

	/**
	 * Copies the arguments as given, nulls included; the getters hide any null as an empty string.
	 */
	public DriverInfo(String p_YID, String p_YSIGN, String p_YRATING, String p_YPAY_PERCENT, String p_YPAY_AMOUNT, String p_YCAR_MODEL,
						String p_YDID, String p_YTIMER, String p_YDISTANCE, String p_YTIME_FEED)
	{
		this.YID = p_YID;
		this.YSIGN = p_YSIGN;
		this.YRATING = p_YRATING;
		this.YPAY_PERCENT = p_YPAY_PERCENT;
		this.YPAY_AMOUNT = p_YPAY_AMOUNT;
		this.YCAR_MODEL = p_YCAR_MODEL;
		this.YDID = p_YDID;
		this.YTIMER = p_YTIMER;
		this.YDISTANCE = p_YDISTANCE;
		this.YTIME_FEED = p_YTIME_FEED;
		this.img = null;
	}

	/**
	 * Starts every text field as an empty string and the picture as null.
	 */
	public DriverInfo()
	{
		this.YID = "";
		this.YSIGN = "";
		this.YRATING = "";
		this.YPAY_PERCENT = "";
		this.YPAY_AMOUNT = "";
		this.YCAR_MODEL = "";
		this.YDID = "";
		this.YTIMER = "";
		this.YDISTANCE = "";
		this.YTIME_FEED = "";
		this.img = null;
	}

	public String getYid()
	{
		return (this.YID == null) ? "" : this.YID;
	}

	public void setYid(String YID)
	{
		if (YID != null) this.YID = YID;
	}

	public String getYsign()
	{
		return (this.YSIGN == null) ? "" : this.YSIGN;
	}

	public void setYsign(String YSIGN)
	{
		if (YSIGN != null) this.YSIGN = YSIGN;
	}

	public String getYrating()
	{
		return (this.YRATING == null) ? "" : this.YRATING;
	}

	public void setYrating(String YRATING)
	{
		if (YRATING != null) this.YRATING = YRATING;
	}

	public String getPercent()
	{
		return (this.YPAY_PERCENT == null) ? "" : this.YPAY_PERCENT;
	}

	public void setPercent(String YPAY_PERCENT)
	{
		if (YPAY_PERCENT != null) this.YPAY_PERCENT = YPAY_PERCENT;
	}

	public String getAmount()
	{
		return (this.YPAY_AMOUNT == null) ? "" : this.YPAY_AMOUNT;
	}

	public void setAmount(String YPAY_AMOUNT)
	{
		if (YPAY_AMOUNT != null) this.YPAY_AMOUNT = YPAY_AMOUNT;
	}

	public String getCarModel()
	{
		return (this.YCAR_MODEL == null) ? "" : this.YCAR_MODEL;
	}

	public void setCarModel(String YCAR_MODEL)
	{
		if (YCAR_MODEL != null) this.YCAR_MODEL = YCAR_MODEL;
	}

	public String getYdid()
	{
		return (this.YDID == null) ? "" : this.YDID;
	}

	public void setYdid(String YDID)
	{
		if (YDID != null) this.YDID = YDID;
	}

	public String getYtimer()
	{
		return (this.YTIMER == null) ? "" : this.YTIMER;
	}

	public void setYtimer(String YTIMER)
	{
		if (YTIMER != null) this.YTIMER = YTIMER;
	}

	public String getYdistance()
	{
		return (this.YDISTANCE == null) ? "" : this.YDISTANCE;
	}

	public void setYdistance(String YDISTANCE)
	{
		if (YDISTANCE != null) this.YDISTANCE = YDISTANCE;
	}

	public String getYtimeFeed()
	{
		return (this.YTIME_FEED == null) ? "" : this.YTIME_FEED;
	}

	public void setYtimeFeed(String YTIME_FEED)
	{
		if (YTIME_FEED != null) this.YTIME_FEED = YTIME_FEED;
	}

	public Bitmap getImg()
	{
		return img;
	}

	/**
	 * Replaces a missing picture with the feat_994 drawable and keeps it in img, so later getImg
	 * calls return that drawable rather than null. PNG is lossless, so the quality argument 1 has
	 * no effect on the output.
	 */
	public byte[] getImgByteArray(Context c)
	{
		if (img == null)
			img = BitmapFactory.decodeResource(c.getResources(), R.drawable.feat_994);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.PNG, 1, stream);
		return stream.toByteArray();
	}

	public void setImg(Bitmap img)
	{
		this.img = img;
	}

	/**
	 * Decodes image bytes such as those from getImgByteArray; BitmapFactory returns null for bytes
	 * it cannot decode, which leaves img null, and a null array throws NullPointerException.
	 */
	public void setImg(byte[] byteArray)
	{
		this.img = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
}
