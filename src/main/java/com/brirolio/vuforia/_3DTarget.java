/*
 * Part of a mesh: a run of nbrevertex vertices starting at firstvertex, a texture index into the
 * materials list, and a visible flag that ModelView writes while drawing.
 */
package com.brirolio.vuforia;

/**
 * Une partie d'un objet 3D : sa texture, ses vertices, et pour une partie nommée son centre, son rayon et sa normale
 */
public class _3DTarget
{
	/** Numéro de texture, -1 si aucun matériau ne correspond */
	public int numtext = -1;
	public int firstvertex;
	public int nbrevertex;
	public String name;
	public float[] centre, rayon, normal;
	/** Mis à jour par le rendu : la partie a au moins un triangle tourné vers la caméra */
	public boolean visible;
}
