/*
 * Holds a user's email, name, surname and optional picture. Getters return an empty string in
 * place of null and setters ignore null. The picture converts to PNG bytes and back through
 * getImgByteArray and setImg.
 */
package ua.fenromex.taxi.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ua.fenromex.taxi.R;

public class UserInfo
{
	private String email;
	private String name;
	private String surname;
	private Bitmap img;

	public UserInfo(String email, String name, String surname)
	{
		this.email = email;
		this.name = name;
		this.surname = surname;
		this.img = null;
	}

	public UserInfo()
	{
		this.email = "";
		this.name = "";
		this.surname = "";
		this.img = null;
	}

	public UserInfo(String email, String name, String surname, Bitmap img)
	{
		this.email = email;
		this.name = name;
		this.surname = surname;
		this.img = img;
	}

	/**
	 * Writes every field, including the bitmap's default string form, to the debug log as one
	 * multi-line message.
	 */
	public void logUserInfoState()
	{
		Logs.m("\n(UI) :::User Info state:::\n"
				+ "CLIENT_EMAIL        = " + email + "\n"
				+ "CLIENT_NAME         = " + name + "\n"
				+ "CLIENT_SURNAME      = " + surname + "\n"
				+ "CLIENT_IMG          = " + img + "\n"
				+ "::::::::::::::::::");
	}

	public String getSurname()
	{
		return (this.surname == null) ? "" : this.surname;
	}

	public void setSurname(String surname)
	{
		if (surname != null) this.surname = surname;
	}

	public String getName()
	{
		return (this.name == null) ? "" : this.name;
	}

	public void setName(String name)
	{
		if (name != null) this.name = name;
	}

	public String getEmail()
	{
		return (this.email == null) ? "" : this.email;
	}

	public void setEmail(String email)
	{
		if (email != null) this.email = email;
	}

	public Bitmap getImg()
	{
		return img;
	}

	/**
	 * A missing picture is replaced by the feat_994 drawable and kept in img, so getImg no longer
	 * returns null afterwards.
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
	 * BitmapFactory returns null for bytes it cannot decode, leaving img null; a null array throws
	 * NullPointerException.
	 */
	public void setImg(byte[] byteArray)
	{
		this.img = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
}
