/*
 * Abstract mesh: subclasses expose vertex, texture-coordinate, normal and index buffers by
 * BUFFER_TYPE, along with the vertex and index counts that size them.
 */
package com.brirolio.vuforia;

import java.nio.Buffer;

/**
 * Classe de base d'un maillage : ses buffers et ses nombres de vertices et d'indices
 */
public abstract class MeshObject
{
	public enum BUFFER_TYPE
	{
		BUFFER_TYPE_VERTEX, BUFFER_TYPE_TEXTURE_COORD, BUFFER_TYPE_NORMALS, BUFFER_TYPE_INDICES
	}

	public abstract Buffer getIndices();

	public abstract Buffer getBuffer(BUFFER_TYPE bufferType);

	public abstract int getNumObjectVertex();

	public abstract int getNumObjectIndex();
}
