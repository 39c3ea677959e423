/*
 * Named material with an optional bitmap; ObjectTargets creates it from a newmtl line and fills it
 * from map_Kd.
 */
package com.brirolio.vuforia;

import android.graphics.Bitmap;

/**
 * Texture d'un matériau : son nom (usemtl de l'obj) et son image (null si aucune)
 */
public class Texture
{
	public String name;
	public Bitmap image;

	public Texture(String name, Bitmap image)
	{
		this.name = name;
		this.image = image;
	}
}
