/*
 * Decodes one link's shape points and per-point attributes into absolute int arrays, all in the
 * constructor. The input is comma-separated, delta-encoded integer strings. Coordinates and slopes
 * cover every point, while headings, curvatures and vertical flags cover only the interior points.
 * The first and last points are also copied into separate reference and non-reference node arrays.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectADASAttribInfo extends MapObject {

	public static final double ADASNTU_TO_WGS84 = 10000000.d;

	public long linkID;
	public int[] hpXYZ; // x, y and z coordinate of each shape point, interleaved per point.
	public int[] headings;
	public int[] curvatures;
	public int[] verticalFlags;
	public int[] slopes;
	public int[] refNodeXYZ;
	public int[] nonRefNodeXYZ;
	/**
	 * One triple per entry of the matching input string, or null when that string is null or
	 * empty.
	 */
	public int[] refNodeLinkCurvHeads;
	public int[] nRefNodeLinkCurvHeads;
	
	public MapObjectADASAttribInfo(long tiledKey, LayerTileLoader layer, int linkID,
								   String hpXCoordinates, String hpYCoordinates, String hpZCoordinates,
								   String slopesArray, String headingsArray, String curvaturesArray, String verticalFlagsArray,
								   String refNodeLinkCurvHeads, String nRefNodeLinkCurvHeads){
		super(tiledKey, layer);
		this.linkID = linkID;

		// x, y, z and slopes must all have at least as many entries as x; a shorter list throws
		// ArrayIndexOutOfBoundsException. A null slopes, headings, curvatures or vertical flags
		// string leaves its values 0.
		String[] x = hpXCoordinates.split(",");
		String[] y = hpYCoordinates.split(",");
		String[] z = hpZCoordinates.split(",");
		String[] h = (headingsArray == null? new String[0] : headingsArray.split(","));
		String[] c = (curvaturesArray == null? new String[0] : curvaturesArray.split(","));
		String[] v = (verticalFlagsArray == null? new String[0] : verticalFlagsArray.split(","));
		String[] s = (slopesArray == null? new String[0] : slopesArray.split(","));
		
		if(refNodeLinkCurvHeads != null && refNodeLinkCurvHeads.length() > 0){
			String[] rCs = refNodeLinkCurvHeads.split(",");
			this.refNodeLinkCurvHeads = new int[rCs.length*3];
			for(int i=0; i < rCs.length; i++){
				String[] lCs = rCs[i].split(":");
				// Entries look like "a:b:c"; with linkID 1000, "5:120:45600" gives 1005, 120 and
				// 45, and an entry with fewer than three parts throws
				// ArrayIndexOutOfBoundsException.
				this.refNodeLinkCurvHeads[3*i] = Integer.parseInt(lCs[0]) + linkID;
				this.refNodeLinkCurvHeads[3*i+1] = Integer.parseInt(lCs[1]);
				this.refNodeLinkCurvHeads[3*i+2] = Integer.parseInt(lCs[2])/1000;
			}
		}
		
		if(nRefNodeLinkCurvHeads != null && nRefNodeLinkCurvHeads.length() > 0){
			String[] rCs = nRefNodeLinkCurvHeads.split(",");
			this.nRefNodeLinkCurvHeads = new int[rCs.length*3];
			for(int i=0; i < rCs.length; i++){
				String[] lCs = rCs[i].split(":");
				this.nRefNodeLinkCurvHeads[3*i] = Integer.parseInt(lCs[0]) + linkID;
				this.nRefNodeLinkCurvHeads[3*i+1] = Integer.parseInt(lCs[1]);
				this.nRefNodeLinkCurvHeads[3*i+2] = Integer.parseInt(lCs[2])/1000;
			}
		}
			
		// An empty x string still splits into one empty entry, which fails in parseInt. A single
		// point makes nPoints - 2 negative and throws NegativeArraySizeException, so at least two
		// points are needed.
		int nPoints = x.length;
		hpXYZ = new int[nPoints * 3];
		slopes = new int[nPoints];
		headings = new int[nPoints - 2];
		curvatures = new int[nPoints - 2];
		verticalFlags = new int[nPoints - 2];
		
		// Values are delta-encoded; accumulate them.
		int prevX = 0;
		int prevY = 0;
		int prevZ = 0;
		int prevS = 0;
		int prevH = 0;
		int prevC = 0;
		for(int i=0; i < nPoints; i++){
			// An x string of "100,5,-3" becomes 100, 105, 102; sums that leave the int range wrap
			// silently.
			hpXYZ[i*3] = prevX + Integer.parseInt(x[i]);
			prevX = hpXYZ[i*3];
			hpXYZ[i*3+1] = prevY + Integer.parseInt(y[i]);
			prevY = hpXYZ[i*3+1];
			hpXYZ[i*3+2] = prevZ + Integer.parseInt(z[i]);
			prevZ = hpXYZ[i*3+2];
			
			// A non-null but empty slopes string throws NumberFormatException, because the null
			// check is on the string, not on s.
			slopes[i] = prevS + (slopesArray == null ? 0 : Integer.parseInt(s[i]));
			prevS = slopes[i];
			
			if(i>0 && (i<(nPoints-1))){
				// The arrays h, c and v are indexed from 0 for interior point i, so each needs
				// nPoints - 2 entries. The running heading sum keeps full precision and only the
				// stored value is divided, so deltas 90500,1000 store 90 and 91. Vertical flags
				// are not summed.
				headings[i-1] = prevH + (headingsArray == null ? 0 : Integer.parseInt(h[i-1]));
				prevH = headings[i-1];
				headings[i-1] /= 1000;
				
				curvatures[i-1] = prevC + (curvaturesArray == null ? 0 : Integer.parseInt(c[i-1]));
				prevC = curvatures[i-1];
				
				verticalFlags[i-1] = verticalFlagsArray == null ? 0 : Integer.parseInt(v[i-1]);
			}
		}

		// Construct extra simple arrays for the reference and non-reference node.
		this.refNodeXYZ = new int[]{hpXYZ[0], hpXYZ[1], hpXYZ[2]};
		this.nonRefNodeXYZ = new int[]{hpXYZ[(nPoints-1)*3], hpXYZ[(nPoints-1)*3+1], hpXYZ[(nPoints-1)*3+2]};
	}
}
