package com.brirolio.vuforia;

import com.brirolio.misclib.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Classe servant à manipuler un objet 3D du type 'obj'
 */
public class _3DObject extends MeshObject
{
	/**
	 * Tableau des tailles de chaque partie de l'objet 3D (y compris le numéro de texture associé)
	 */
	private ArrayList<_3DTarget> indicesNumber = null;
	/**
	 * Buffer des vertices
	 */
	private Buffer mVertBuff;
	/**
	 * Buffer des coordonées de textures
	 */
	private Buffer mTexCoordBuff;
	/**
	 * Buffer des normales
	 */
	private Buffer mNormBuff;
	/**
	 * Le nombre de vertices du 3D object
	 */
	private int verticesNumber = 0;
	
	String position = null;
	
	/**
	 * Constructeur
	 * @param file fichier obj
	 * @param textures vecteur de textures
	 * @throws IOException si le fichier ne peut être lu
	 */
	public _3DObject(File file, Vector<Texture> textures) throws IOException
	{
		indicesNumber = null;
		verticesNumber = 0;
		
		// The first pass only counts elements, so the second pass can fill arrays of fixed size.
		long start = System.currentTimeMillis();
		Misc.debug("Begin " +  System.currentTimeMillis(), true);
		int nbreV = 0, nbreT = 0, nbreN = 0, nbreIndices = 0;
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		    String line;
		    while( (line = in.readLine()) != null ) 
		    {
		    	if(line.startsWith("v "))
		    		nbreV++;
		    	else if(line.startsWith("vt "))
		    		nbreT++;
		    	else if(line.startsWith("vn "))
		    		nbreN++;
		    	else if(line.startsWith("f "))
		    		nbreIndices+= line.replaceAll("  ", " ").split(" ").length - 3;
		    }
		} 
		finally
		{
			try{
				if(in != null)
					in.close();
			}
			catch (IOException e) {}
		}
		Misc.debug("End counting " + (start - System.currentTimeMillis()), true);
		Float[] vertices = new Float[nbreV * 3];
		Float[] textCoords = new Float[nbreT * 2];
		Float[] normals = new Float[nbreN * 3];
		// The geometry is expanded per triangle with no index buffer: 9 position floats, 6 texture
		// floats and 9 normal floats for each triangle.
		Float[] indices = new Float[nbreIndices * 9];
		Float[] indicesT = new Float[nbreIndices * 6];
		Float[] indicesN = new Float[nbreIndices * 9];
		
		boolean hasNormals = false, hasTextCoords = false;
		if(nbreN > 0) hasNormals = true; 
		if(nbreT > 0) hasTextCoords = true;
		
		int verticeNumber = 0, textureNumber = 0, normalNumber = 0;
		int index = 0, indexT = 0, indexN = 0;
		_3DTarget target = null;
		boolean first = true;
		try 
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		    String line;
		    while( (line = in.readLine()) != null ) 
		    {
		    	// Lines with other keywords, and blank lines (whose only token is ""), match no
		    	// case and are ignored.
		    	String[] s = line.replaceAll("  ", " ").split(" ");
		    	switch(s[0])
		    	{
		    		case "mtllib":
		    			break;
		    		case "g":
		    			break;
		    		case "o":
		    			break;
		    		case "usemtl":
		    			// A usemtl line closes the current part before a new one starts. The last
		    			// part is closed after the loop.
		    			setIndices(target, index, indices, indicesN);
		    			target = new _3DTarget();
						for(int j = 0; j < textures.size(); j++)
						{
							// The material name must match a texture name exactly, case included.
							// The first match wins. If nothing matches, numtext keeps its initial
							// value.
							if(s[1].compareTo(textures.get(j).name) == 0)
							{
								target.numtext = j;
								break;
							}
						}
						// index counts floats, so dividing by 3 gives the number of the part's
						// first vertex. For example, after 2 triangles index is 18, so the part
						// starts at vertex 6.
						target.firstvertex = index / 3;
		    			break;
		    		case "ta":
		    			// A "ta" line names the current part and is ignored before the first
		    			// usemtl.
		    			if(target != null) target.name = s[1];
		    			break;
		    		
		    		case "v":
		    			vertices[verticeNumber++] = Float.valueOf(s[1]);
		    			vertices[verticeNumber++] = Float.valueOf(s[2]);
		    			vertices[verticeNumber++] = Float.valueOf(s[3]);
		    			break;
		    		
		    		case "vt":
		    			textCoords[textureNumber++] = Float.valueOf(s[1]);
		    			textCoords[textureNumber++] = Float.valueOf(s[2]);
		    			break;
		    		
		    		case "vn":
		    			normals[normalNumber++] = Float.valueOf(s[1]);
		    			normals[normalNumber++] = Float.valueOf(s[2]);
		    			normals[normalNumber++] = Float.valueOf(s[3]);
		    			break;
		    		
		    		case "f":
		    			if(first)
		    			{
		    				Misc.debug("Begin faces " + (start - System.currentTimeMillis()), true);
		    				first = false;
		    			}
		    			for(int j = 1; j < s.length; j++)
		    			{
		    				// Triangulation en éventail des faces à plus de 3 sommets
		    				if(j > 3)
		    				{
		    					// For each vertex after the third, this emits an extra triangle
		    					// from s[1], s[j-1] and s[j]. For a pentagon "1 2 3 4 5" that gives
		    					// (1,2,3), (1,3,4) and then (1,4,5).
		    					String[] ref = s[1].split("/");
		    					// OBJ indices start at 1. Subtracting 1 and multiplying by 3 gives
		    					// the float offset. For example, vertex 5 reads vertices[12..14].
		    					int ind = Integer.valueOf(ref[0]) - 1;
		    					ind *= 3;
		    					indices[index++] = vertices[ind++];
		    					indices[index++] = vertices[ind++];
		    					indices[index++] = vertices[ind];
		    					// A reference like "1//3" splits into "1", "", "3", so the empty
		    					// middle field skips the texture coordinate.
		    					if(ref.length > 1 && !ref[1].isEmpty())
					    		{
					    			ind = Integer.valueOf(ref[1]) - 1;
					    			ind *= 2;
					    			indicesT[indexT++] = textCoords[ind++];
					    			indicesT[indexT++] = textCoords[ind];
					    		}
					    		if(ref.length > 2 && !ref[2].isEmpty())
					    		{
					    			ind = Integer.valueOf(ref[2]) - 1;
					    			ind *= 3;
					    			indicesN[indexN++] = normals[ind++];
					    			indicesN[indexN++] = normals[ind++];
					    			indicesN[indexN++] = normals[ind];
					    		}
		    					ref = s[j - 1].split("/");
		    					ind = Integer.valueOf(ref[0]) - 1;
		    					ind *= 3;
		    					indices[index++] = vertices[ind++];
		    					indices[index++] = vertices[ind++];
		    					indices[index++] = vertices[ind];
		    					if(ref.length > 1 && !ref[1].isEmpty())
					    		{
					    			ind = Integer.valueOf(ref[1]) - 1;
					    			ind *= 2;
					    			indicesT[indexT++] = textCoords[ind++];
					    			indicesT[indexT++] = textCoords[ind];
					    		}
					    		if(ref.length > 2 && !ref[2].isEmpty())
					    		{
					    			ind = Integer.valueOf(ref[2]) - 1;
					    			ind *= 3;
					    			indicesN[indexN++] = normals[ind++];
					    			indicesN[indexN++] = normals[ind++];
					    			indicesN[indexN++] = normals[ind];
					    		}
		    				}
		    				String[] ref = s[j].split("/");
		    				int ind = Integer.valueOf(ref[0]) - 1;
		    				ind *= 3;
		    				indices[index++] = vertices[ind++];
		    				indices[index++] = vertices[ind++];
			    			indices[index++] = vertices[ind];
			    			if(ref.length > 1 && !ref[1].isEmpty())
				    		{
				    			ind = Integer.valueOf(ref[1]) - 1;
				    			ind *= 2;
				    			indicesT[indexT++] = textCoords[ind++];
				    			indicesT[indexT++] = textCoords[ind];
				    		}
				    		if(ref.length > 2 && !ref[2].isEmpty())
				    		{
				    			ind = Integer.valueOf(ref[2]) - 1;
				    			ind *= 3;
				    			indicesN[indexN++] = normals[ind++];
				    			indicesN[indexN++] = normals[ind++];
				    			indicesN[indexN++] = normals[ind];
				    		}
		    			}
		    			break;
		    	}
		    }
		}
		finally
		{
			try{
				if(in != null)
					in.close();
			}
			catch (IOException e) {}
		}
		Misc.debug("End reading " + (start - System.currentTimeMillis()), true);
		setIndices(target, index, indices, indicesN);
		setVerts(indices);
		if(hasTextCoords) setTexCoords(indicesT);
		if(hasNormals) setNorms(indicesN);
		Misc.debug("End " + (start - System.currentTimeMillis()), true);
	}
	
	/**
	 * Construction du buffer de vertices
	 * @param vertices les vertices
	 */
	private void setVerts(Float[] vertices)
	{
		if(vertices == null) return;
		// The buffer is direct and little-endian. It is rewound so reading starts at position 0.
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Every element must be non-null, because unboxing a null Float throws.
		for (Float vertice : vertices)
			bb.putFloat(vertice);
		bb.rewind();
		mVertBuff = bb;
		// The count is of expanded vertices. For example, 2 triangles give 18 floats, which is 6
		// vertices.
		verticesNumber = vertices.length / 3;
	}
	
	/**
	 * Construction du buffer de coordonées de textures
	 * @param texCoords les coordonées de textures
	 */
	private void setTexCoords(Float[] texCoords)
	{
		if(texCoords == null) return;
		// Every element is checked. If a face omits its vt or vn references, or the file has vt or
		// vn lines that no face references, slots stay null and no buffer is built.
		for (Float texCoord : texCoords)
			if(texCoord == null) return;
		ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * Float.BYTES);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		for (Float texCoord : texCoords)
			bb.putFloat(texCoord);
		bb.rewind();
		mTexCoordBuff = bb;
	}

	/**
	 * Construction du buffer de normales
	 * @param norms les normales
	 */
	private void setNorms(Float[] norms)
	{
		if(norms == null) return;
		for (Float norm : norms)
			if(norm == null) return;
		ByteBuffer bb = ByteBuffer.allocateDirect(norms.length * Float.BYTES);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		for (Float norm : norms)
			bb.putFloat(norm);
		bb.rewind();
		mNormBuff = bb;
	}
	
	/**
	 * Ajout d'une partie de l'objet 3D, avec calcul de son centre, rayon et normale si elle est nommée
	 * @param target la partie à ajouter
	 * @param indices le nombre de coordonnées de vertices lues jusqu'ici
	 * @param verts les vertices des indices
	 * @param norms les normales des indices
	 */
	private void setIndices(_3DTarget target, int indices, Float[] verts, Float[] norms)
	{
		if(target == null) return;
		// The list stays null when the file has no usemtl line. getNbreObject and isVisibleObjectName
		// are the only accessors here that handle that case.
		if(indicesNumber == null) indicesNumber = new ArrayList<_3DTarget>();
		
		target.nbrevertex  = indices / 3;
		target.nbrevertex -= target.firstvertex;
		
		if(target.name != null)
		{
			target.centre = new float[3];
			for(int i = 0; i < 3; i++)
				target.centre[i] = 0;
			for(int j = 0; j < target.nbrevertex; j++)
				for(int i = 0; i < 3; i++)
					target.centre[i] += verts[(target.firstvertex + j) * 3 + i];
			// If the part has no vertices, this divides 0 by 0 and the centre becomes NaN.
			for(int i = 0; i < 3; i++)
				target.centre[i] /= target.nbrevertex;
			
			target.rayon = new float[3];
			for(int i = 0; i < 3; i++)
				target.rayon[i] = 0;
			for(int j = 0; j < target.nbrevertex; j++)
				for(int i = 0; i < 3; i++)
					target.rayon[i] = Math.max(target.rayon[i], Math.abs(verts[(target.firstvertex + j) * 3 + i] - target.centre[i]));
			
			// Without normals in the file, the part's normal stays 0.
			target.normal = new float[3];
			for(int i = 0; i < 3; i++)
				target.normal[i] = 0;
			for(int j = 0; j < target.nbrevertex; j++)
				for(int i = 0; i < 3; i++)
					if(norms[(target.firstvertex + j) * 3 + i] != null)
						target.normal[i] += norms[(target.firstvertex + j) * 3 + i];
			for(int i = 0; i < 3; i++)
				target.normal[i] /= target.nbrevertex;
		}
		indicesNumber.add(target);
	}
	
	/**
	 * Récupération du numéro de texture grâce à l'index de l'objet 3D
	 * @param index
	 * @return numéro de texture associé à l'objet 3D d'index 'index'
	 */
	public int getTexObjectIndex(int index)
	{
		return indicesNumber.get(index).numtext;
	}
	
	/**
	 * Récupération de l'indice du premier vertex d'un objet 3D
	 * @param index
	 * @return indice du premier vertex de l'objet 3D d'index 'index'
	 */
	public int getDebObjectIndex(int index)
	{
		return indicesNumber.get(index).firstvertex;
	}
	
	/**
	 * Récupération du nombre de vertices d'un objet 3D
	 * @param index
	 * @return nombre de vertices de l'objet 3D d'index 'index'
	 */
	public int getNbreObjectIndex(int index)
	{
		return indicesNumber.get(index).nbrevertex;
	}
	
	/**
	 * Récupération du centre d'un objet 3D
	 * @param index
	 * @return centre de l'objet 3D d'index 'index'
	 */
	public float[] getCentreObjectIndex(int index)
	{
		return indicesNumber.get(index).centre;
	}
	
	/**
	 * Récupération de l'axe normal d'un objet 3D
	 * @param index
	 * @return axe normal de l'objet 3D d'index 'index'
	 */
	public float[] getNormalObjectIndex(int index)
	{
		return indicesNumber.get(index).normal;
	}
	
	/**
	 * Récupération du rayon d'un objet 3D autour de son centre
	 * @param index
	 * @return rayon autour du centre de l'objet 3D d'index 'index'
	 */
	public float[] getRayonObjectIndex(int index)
	{
		return indicesNumber.get(index).rayon;
	}
	
	/**
	 * Récupération de l'objet 3D à l'index 'index'
	 * @param index
	 * @return l'objet 3D à l'index 'index'
	 */
	public _3DTarget getTargetObjectIndex(int index)
	{
		return indicesNumber.get(index);
	}
	
	/**
	 * Récupération de la partie visible d'un objet 3D (seule une partie nommée a un centre)
	 * @param name Le nom de l'objet auquel la partie visible appartient
	 * @return la partie visible d'un objet 3D
	 */
	public _3DTarget isVisibleObjectName(String name)
	{
		if(indicesNumber == null)
			return null;
		for(int i = 0; i < indicesNumber.size(); i++)
		{
			_3DTarget t = indicesNumber.get(i);
			// Only named parts have a centre. The first visible one with this name is returned.
			if(t.name != null && t.name.compareTo(name) == 0 && t.centre != null)
			{
				if(t.visible)
					return t;
			}
		}
		return null;
	}
	
	/**
	 * Récupération du nombre d'objets 3D
	 * @return nombre d'objet 3D
	 */
	public int getNbreObject()
	{
		if(indicesNumber == null)
			return 0;
		return indicesNumber.size();
	}
	
	/**
	 * Récupération des indices du buffer de vertices
	 * @return les indices du buffer de vertices
	 */
	@Override
	public Buffer getIndices() 
	{
        // No index buffer exists, so this falls to the default case and returns null.
        return getBuffer(BUFFER_TYPE.BUFFER_TYPE_INDICES);
	}
	
	/**
	 * Récupération du nombre de vertices de l'objet 3D
	 * @return entier positif
	 */
	@Override
	public int getNumObjectVertex() 
	{
        return verticesNumber;
	}
	
    /**
     * Récupération du buffer donné en paramètre
     * @param bufferType le type de buffer souhaité
     * @return le buffer recherché
     */
	@Override
	public Buffer getBuffer(BUFFER_TYPE bufferType) 
	{
        Buffer result = null;
        switch (bufferType)
        {
        case BUFFER_TYPE_VERTEX:
            result = mVertBuff;
            break;
        case BUFFER_TYPE_TEXTURE_COORD:
            result = mTexCoordBuff;
            break;
        case BUFFER_TYPE_NORMALS:
        	result = mNormBuff;
        	break;
        default:
        	break;
        }

        return result;
	}
	
	/**
	 * Récupération du nombre d'indices
	 * @return toujours 0
	 */
	@Override
	public int getNumObjectIndex() 
	{
		// Vertices are drawn unindexed, so the index count is 0.
		return 0;
	}

}
