package com.velvorix.rdf_psf_lite.three_d_objects;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.ThreeDObject;
import com.velvorix.rdf_psf_lite.three_d_objects.collada_loader.VelvorixColladaProjection;
import com.velvorix.rdf_psf_lite.util.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wavefront OBJ loader.
 */
public class OBJ_Loader extends ThreeDObjectLoader
{
    /**
     * Set for LDM databases; it changes how the texture file name is formed and skips the icon
     * lookup.
     */
    private boolean ldmFlag;

    public OBJ_Loader(ThreeDObject threeDObject, String rootDir, VelvorixColladaProjection projection, boolean searchXRefContent, Map map)
    {
        super(threeDObject, rootDir, projection, searchXRefContent, null, map);
        ldmFlag = map.getDbIsLdm();
	}
    
    @Override
    protected void load3DObjectTypeSpecific(InputStream inputStream, String objFileName) throws Exception
    {
        boolean vnFound = false;
        // Group/mtl declarations are expected in this order:
        // 0: start, goes to state 1 on 'mtllib'
        // 1: 'mtllib' occurred, goes to state 2 on 'g'
        // 2: first 'g' occurred, goes to state 3 on a named 'g'
        // 3: named 'g' occurred, goes to state 4 on 'usemtl'
        // 4: 'usemtl' occurred, goes to state 5 on a bare 'g'
        // 5: expected end state
        int groupAndMaterialState = 0;
        
        // Scaling of longitude differences at the object's latitude
        double gridSizeXReduction;
        
        // Cosine of the latitude, shrinking east-west metres per degree; e.g. at latitude 60 it is
        // 0.5, so x = 1.113 m gives 2 longitude units instead of 1.
        gridSizeXReduction = Math.abs(Math.cos(threeDObject.latLonZ[0]/180.0*Math.PI));
        
        // Uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        int nvert = 0, nvertTex = 0, nnorm = 0;
        
        // Arrays for holding data from this file; they double in size when full.
        double[] vert = new double[50000];
        float[] normal = new float[50000];
        float[] vertTex = new float[50000];
        List<double[]> polygons = new ArrayList<double[]>();
        List<float[]> polygonsNormals = new ArrayList<float[]>();
        List<float[]> polygonTextures = new ArrayList<float[]>();
        
        // Process the OBJ file and load geometry data from it
        while (true)
        {
            line = reader.readLine();
            
            if (line == null)
                break;
            
            // Skip empty lines and comments
            if (line.length() == 0 || line.charAt(0) == '#') continue;
            
            if (line.startsWith("mtllib"))
            {
                // Track group and materiel usage, only to be used for sanity checking
                if (groupAndMaterialState == 0) groupAndMaterialState = 1;
                else logger.warn("Warning: OBJ file " + threeDObject.name + " has unexpected group/mtl occurence - found 'mtllib' line in state " + groupAndMaterialState);
            }
            if (line.startsWith("g"))
            {
                // Track group and materiel usage, only to be used for sanity checking
                if (groupAndMaterialState == 1) groupAndMaterialState = 2;
                else if (line.length() > 1 && groupAndMaterialState == 2) groupAndMaterialState = 3;
                else if (line.length() == 1 && groupAndMaterialState == 4) groupAndMaterialState = 5;
                else logger.warn("Warning: OBJ file " + threeDObject.name + " has unexpected group/mtl occurence - found '" + line + "' line in state " + groupAndMaterialState);
            }
            if (line.startsWith("usemtl"))
            {
                // Track group and materiel usage
                if (groupAndMaterialState == 3) groupAndMaterialState = 4;
                else logger.warn("Warning: OBJ file " + threeDObject.name + " has unexpected group/mtl occurence - found 'usemtl' line in state " + groupAndMaterialState);
            }
            
            // Vertex coordinates (v x y z [w])
            if (line.startsWith("v "))
            {
                double x = 0, y = 0, z = 0;
                // A w component is read but ignored.
                String[] tokens = line.substring(1).trim().split("\\s+");
                // "-1.#IND" values are replaced by 0 so parsing does not throw.
                for (int nn = 0; nn < tokens.length; nn++) if (tokens[nn].equalsIgnoreCase("-1.#IND"))
                {
                    logger.warn("Error: OBJ file " + threeDObject.name + " contains -1.#IND or  in coordinates, setting to 0");
                    tokens[nn] = "0";
                }
                        
                x = Double.parseDouble(tokens[0]);
                y = Double.parseDouble(tokens[1]);
                z = Double.parseDouble(tokens[2]);
                if (x < -65535.0 || x > 65535.0 || y <  -65535.0 || y > 65535.0 || z < -65535.0 || z > 65535.0)
                    logger.warn("Warning: Suspicious metric coordinate x=" + x + ", y = " + y + ", z = " + z);
                if (nvert*3+3 > vert.length) vert = Arrays.copyOf(vert, vert.length*2);

                // Convert metric offsets to map coordinates relative to the object's position
                vert[nvert*3+0] = threeDObject.latLonZ[1] * 100000.0 + x / (1.113238715696961 * gridSizeXReduction);
                // Map units are 1e-5 degrees, about 1.113 m each along a meridian; e.g. y =
                // 1113.24 m adds 1000 units to latitude.
                vert[nvert*3+1] = threeDObject.latLonZ[0] * 100000.0 + y / (1.113238715696961);
                vert[nvert*3+2] = z;
                nvert++;
            }
            
            // Vertex texture points coordinates (vt u v [w])
            if (line.startsWith("vt "))
            {
                String[] tokens = line.substring(2).trim().split("\\s+");
                for (int nn = 0; nn < tokens.length; nn++) if (tokens[nn].equalsIgnoreCase("-1.#IND"))
                {
                    logger.warn("Error: OBJ file " + threeDObject.name + " contains -1.#IND or  in texture coordinates, setting to 0");
                    tokens[nn] = "0";
                }
                if (nvertTex*2+2 > vertTex.length) vertTex = Arrays.copyOf(vertTex, vertTex.length*2);
                vertTex[nvertTex*2 + 0] = Float.parseFloat(tokens[0]);
                vertTex[nvertTex*2 + 1] = Float.parseFloat(tokens[1]);
                nvertTex++;
            }
            
            // Faces and polylines; polygons with more than two vertices get closed by repeating the first vertex
            if (line.charAt(0) == 'f' || line.startsWith("fo") || line.charAt(0) == 'l')
            {
                // Tokens start after the two-character keyword, so "fo" lines lose one character
                // of their first index.
                String[] tokens = line.substring(2).trim().split("\\s+");
                double x0 = 0.0, y0 = 0.0, z0 = 0.0;
                double x00 = 0.0, y00 = 0.0, z00 = 0.0;
                
                if (tokens.length != 3)
                    logger.warn("Error: OBJ file " + threeDObject.name + " contains non-triangle faces (" + tokens.length + " vertices)");
                
                // Polygons of three or more vertices get one extra slot so the first vertex can be
                // repeated to close the ring; a triangle needs 12 doubles.
                double[] poly = new double[tokens.length * 3 + (tokens.length > 2 ? 3 : 0)];
                float[] polyNormal = new float[tokens.length*3];
                float[] polyTex = new float[tokens.length*2];
                
                int i;
                for (i = 0; i < tokens.length; i++)
                {
                    // Get the vertex, texture and normal indexes
                    String[] indexParts = tokens[i].split("\\/");
                    int n = 0;
                    int nt = 0;
                    int nn = 0;
                    
                    try
                    {
                        n = Integer.parseInt(indexParts[0]);
                        if (indexParts.length < 2 || indexParts[1].length() == 0)
                        {
                            // MAX_VALUE marks a missing index so the range check below rejects it.
                            nt = Integer.MAX_VALUE;
                            logger.warn("Error: OBJ file " + threeDObject.name + " contains face with emtpy texture reference in vertex " + i);
                        }
                        else nt = Integer.parseInt(indexParts[1]);
                        if (indexParts.length < 3 || indexParts[2].length() == 0) nn = Integer.MAX_VALUE; // Empty normal index
                        else nn = Integer.parseInt(indexParts[2]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        logger.warn("Error: OBJ file " + threeDObject.name + " contains invalid \"index of texture and normal\" in vertex " + i, nfe);
                        nfe.printStackTrace();
                        // The vertex slot stays zero, so the polygon keeps a point at the origin.
                        continue;
                    }
                    
                    // Negative indices count back from vertices read so far; e.g. with 10
                    // vertices, -1 becomes 9 and 1 becomes 0.
                    if (n < 0) n = n+nvert; else n = n-1; // OBJ use 1-base indexes, -1 is high, -2 is second high, and so on. Fix indexes so 0-index is first.
                    if (n < 0 || n >= nvert) logger.warn("Error in OBJ file " + threeDObject.name + ": Face references invalid vertex index " + n + " insted of [0.." + (nvert-1) + "]. Ref ignored");
                    else
                    {
                        x0 = vert[3*n+0]; y0 = vert[3*n+1]; z0 = vert[3*n+2];
                        poly[i*3+0] = x0; poly[i*3+1] = y0; poly[i*3+2] = z0;
                        
                        if (i == 0) { x00 = x0; y00 = y0; z00 = z0; }
                        
                        // Normal indexes 
                        if (nn < 0) nn = nn+nnorm; else nn = nn-1; // OBJ use 1-base indexes, -1 is latest, -2 is seconds latest, and so on. Fix indexes so 0-index is first.
                        // Normals resolve only against vn lines read before this face, so normals
                        // listed after the faces are always rejected.
                        if (nn < 0 || nn >= nnorm) logger.warn("Error in OBJ file " + threeDObject.name + ": Face references invalid normal index " + nn + " insted of [0.." + (nnorm-1) + "]. Ref ignored");
                        else 
                        {
                            polyNormal[i*3+0] = normal[3*nn+0]; polyNormal[i*3+1] = normal[3*nn+1]; polyNormal[i*3+2] = normal[3*nn+2];
                        }
                            
                        // Texture vertex index
                        if (nt < 0) nt = nt+nvertTex; else nt = nt-1; // OBJ use 1-base indexes, -1 is last, -2 is seconds last, and so on. Fix indexes so 0-index is first.
                        if (nt < 0 || nt >= nvertTex) logger.warn("Error in OBJ file " + threeDObject.name + ": Face references invalid texture vertex index " + nt + " insted of [0.." + (nvertTex-1) + "]. Ref ignored");
                        else                     
                        {
                            polyTex[i*2+0] = vertTex[2*nt+0]; polyTex[i*2+1] = vertTex[2*nt+1];
                        }
                    }
                }
                // Once the loop ends, i equals the vertex count, so this fills the extra closing
                // slot.
                if (tokens.length > 2) { poly[i*3+0] = x00; poly[i*3+1] = y00; poly[i*3+2] = z00; }
                
                polygons.add(poly);
                polygonsNormals.add(polyNormal);
                polygonTextures.add(polyTex);
            }
            
            // Vertex normal coordinates (vn x y z)
            if (line.startsWith("vn "))
            {
                vnFound = true;
                String[] tokens = line.substring(2).trim().split("\\s+");
                for (int nn = 0; nn < tokens.length; nn++) if (tokens[nn].equalsIgnoreCase("-1.#IND"))
                {
                    logger.warn("Error: OBJ file " + threeDObject.name + " contains -1.#IND or  in normal vector, setting to 0");
                    tokens[nn] = "0";
                }
                if (nnorm*3+3 > normal.length) normal = Arrays.copyOf(normal, normal.length*2);
                normal[nnorm*3+0] = Float.parseFloat(tokens[0]);
                normal[nnorm*3+1] = Float.parseFloat(tokens[1]);
                normal[nnorm*3+2] = Float.parseFloat(tokens[2]);
                nnorm++;
            }
        }
        inputStream.close();
        
        {
            if (vnFound == false) logger.warn("Error in OBJ file " + threeDObject.name + ": No 'vn' records found");
            if (groupAndMaterialState != 5) logger.warn("Warning: OBJ file " + threeDObject.name + " has unexpected group/mtl usage - final state " + groupAndMaterialState);
        }
        
        // Here, all data are read in. Store and spill data to their arrays.
        ThreeDMesh mesh = new ThreeDMesh(this.threeDObject.name);
        // Polygon, normal and texture lists grow together per face line, so their indices match.
        mesh.polygons = new double[polygons.size()][];
        for (int i = 0; i < polygons.size(); i++) mesh.polygons[i] = polygons.get(i);
        mesh.polygonNormals = new float[polygonsNormals.size()][];
        for (int i = 0; i < polygonsNormals.size(); i++) mesh.polygonNormals[i] = polygonsNormals.get(i);
        mesh.polygonTextures = new float[polygonTextures.size()][];
        for (int i = 0; i < polygonTextures.size(); i++) mesh.polygonTextures[i] = polygonTextures.get(i);
        
        // Texture file is the OBJ name with a TGA extension
        if (!this.ldmFlag)
            mesh.textureFile = this.threeDObject.objFilePath.substring(0,this.threeDObject.objFilePath.length()-3) + "TGA";
        else
        	mesh.textureFile = this.threeDObject.name.substring(0,this.threeDObject.name.length()-3) + "TGA";
        
        // Get icon if available
        if (!this.ldmFlag)
        {
            String[] filePathHolder = new String[1];
            // An object file not ending in _L.OBJ or _S.OBJ keeps its name, so the OBJ file itself
            // is read as the icon.
            try (InputStream is = findFile(objFileName.replace("_L.OBJ", "_ICON.TGA").replace("_S.OBJ", "_ICON.TGA"), filePathHolder))
            {
                // the icon is optional
                if (is != null)
                    threeDObject.iconImage = ImageLoader.readTGA(is);
            }
        }

        threeDObject.meshes.add(mesh);
    }
}
