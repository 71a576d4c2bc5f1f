package com.velvorix.rdf_psf_lite.three_d_objects;

/**
 * This class represents a single 3D mesh. A 3D object consists of one or more meshes.
 * It holds the polygons with their normals, texture coordinates and optional colors, and the texture file.
 */
public class ThreeDMesh
{
	/**
	 * Each polygon is flat x, y, z triples in map units, closed by repeating its first vertex when
	 * it has three or more.
	 */
	public double[][] polygons;
	public float[][] polygonTextures;
	public float[][] polygonNormals;
	public float[][] polygonColors;
	public String textureFile;
	public String name;
	
	public ThreeDMesh(String name) 
	{
	    this.name = name;
	}
}
