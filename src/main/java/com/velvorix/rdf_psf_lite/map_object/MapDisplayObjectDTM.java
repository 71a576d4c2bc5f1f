/*
 * A digital terrain tile. The constructor loads a height image into a bottom-up integer matrix and
 * cuts a texture image into 16 by 16 parts, each with its geographic center. Both are shared with
 * an earlier tile of the same name through the caller's map. The bounding box comes from the given
 * corners, getInterpolatedHeight samples the matrix bilinearly, and render draws the texture parts
 * in 2D mode only.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapDisplayObjectDTM extends MapDisplayObject
{
	public int[][] heightMatrix;
	private int pixelsY, pixelsX;

	public double pixelPerDegreeY;
	public double pixelPerDegreeX;
	double degreeSizeY;
	double degreeSizeX;
	public BufferedImage[] textureImage;
	public double[][] textureImageCenterLatLonZ;
	private static final int IMAGE_DIVISION_FACTOR = 16;

	/**
	 * Digital Terrain Model
	 * height matrix covers the area of min/maxLat/Lon with pixelsY rows and pixelsX cols
	 * @param keyInRawTileInHashMap
	 * @param dLatLonZ
	 * @param featureType
	 * @param layer
	 * @param texImageFileName texture image file, relative to the layer's root dir
	 * @param hgtFileName height image file, relative to the layer's root dir
	 * @param pixelPerDegreeY
	 * @param pixelPerDegreeX
	 * @param latLower
	 * @param lonLeft
	 * @param latUpper
	 * @param lonRight
	 * @param avoidDuplicateFilesMap to share already loaded images between objects of the same name
	 * @throws Exception
	 */
	public MapDisplayObjectDTM(long keyInRawTileInHashMap, double[] dLatLonZ,
			FeatureType featureType, LayerTileLoader layer, String texImageFileName, String hgtFileName, double pixelPerDegreeY, double pixelPerDegreeX,
			double latLower, double lonLeft, double latUpper, double lonRight, Map<String, MapDisplayObjectDTM> avoidDuplicateFilesMap) 
	throws Exception
	{
		// The name is built from the lower-left corner in 1e-5 degree units and serves as the
		// sharing key. For example, latLower 48.123456 and lonLeft 11.5 give "4812346/1150000".
		super(keyInRawTileInHashMap, dLatLonZ, featureType, layer, (int)Math.round(latLower*1e5) + "/" + (int)Math.round(lonLeft*1e5));
		this.pixelPerDegreeY = pixelPerDegreeY;
		this.pixelPerDegreeX = pixelPerDegreeX;
		// A tile with the same corner reuses an earlier tile's arrays instead of reading the files
		// again.
		MapDisplayObjectDTM copyImagesFrom = avoidDuplicateFilesMap.get(name);
		if(hgtFileName != null)
		{
			if( copyImagesFrom == null )
			{
				BufferedImage bI = readFile(layer.getFileRootDir() + "/" + hgtFileName);
		
				pixelsY = bI.getHeight();
				pixelsX = bI.getWidth();
				degreeSizeY = pixelsY/pixelPerDegreeY;
				degreeSizeX = pixelsX/pixelPerDegreeX;
	
				Raster raster = bI.getData();
				DataBuffer dataBuffer = raster.getDataBuffer();
				heightMatrix = new int[pixelsY][pixelsX];
				for(int row=0; row<pixelsY; ++row)		//copy buffer into matrix
					for(int col=0; col<pixelsX; ++col)
					{
						int meter = dataBuffer.getElem(row*pixelsX+col);
						// Raster row 0 is the top of the image, so rows are flipped. With 4 rows,
						// image row 0 lands in matrix row 3 and matrix row 0 is the southern edge.
						heightMatrix[pixelsY-1 - row][col] = meter;
					}
				bI.flush();
			}
			else
			{
				pixelsY = copyImagesFrom.pixelsY;
				pixelsX = copyImagesFrom.pixelsX;
				degreeSizeY = copyImagesFrom.degreeSizeY;
				degreeSizeX = copyImagesFrom.degreeSizeX;
				this.heightMatrix = copyImagesFrom.heightMatrix;
			}
		}
		if(texImageFileName != null)
		{
			if( copyImagesFrom == null )
			{
				BufferedImage fullTexImg = readFile(layer.getFileRootDir() + "/" + texImageFileName);

				// When both files are given, the texture's size and the degree sizes derived from
				// it replace those taken from the height image.
				pixelsY = fullTexImg.getHeight();
				pixelsX = fullTexImg.getWidth();
				degreeSizeY = pixelsY/pixelPerDegreeY;
				degreeSizeX = pixelsX/pixelPerDegreeX;

				// cut the texture into IMAGE_DIVISION_FACTOR x IMAGE_DIVISION_FACTOR parts
				textureImage = new BufferedImage[IMAGE_DIVISION_FACTOR*IMAGE_DIVISION_FACTOR];
				textureImageCenterLatLonZ = new double[textureImage.length][3];
				// Integer division drops remainder pixels: a 1000 pixel wide image gives 62 pixel
				// parts, leaving the last 8 columns unused.
				int partPixelsX = fullTexImg.getWidth() / IMAGE_DIVISION_FACTOR; 
				int partPixelsY = fullTexImg.getHeight() / IMAGE_DIVISION_FACTOR;
				for(int y = 0; y < IMAGE_DIVISION_FACTOR; y++)
					for(int x = 0; x < IMAGE_DIVISION_FACTOR; x++)
					{
						int idx = y * IMAGE_DIVISION_FACTOR + x;
						// Center per part; with degreeSizeY 0.16, part y=2 lies at latLower +
						// 0.16*2.5/16.
						textureImageCenterLatLonZ[idx][0] = latLower + degreeSizeY*(y+0.5)/IMAGE_DIVISION_FACTOR;
						textureImageCenterLatLonZ[idx][1] = lonLeft + degreeSizeX*(x+0.5)/IMAGE_DIVISION_FACTOR;
						textureImageCenterLatLonZ[idx][2] = 0;
						textureImage[idx] = new BufferedImage(partPixelsX, partPixelsY, BufferedImage.TYPE_INT_RGB);
						for(int row = 0; row < partPixelsY; ++row)
							for(int col = 0; col < partPixelsX; ++col)
								textureImage[idx].setRGB(col, row, fullTexImg.getRGB(col+x*partPixelsX, row+(IMAGE_DIVISION_FACTOR-1 - y)*partPixelsY));
						textureImage[idx].flush();
					}
				fullTexImg.flush();
			}
			else
			{
				pixelsY = copyImagesFrom.pixelsY;
				pixelsX = copyImagesFrom.pixelsX;
				degreeSizeY = copyImagesFrom.degreeSizeY;
				degreeSizeX = copyImagesFrom.degreeSizeX;
				this.textureImage = copyImagesFrom.textureImage;
				this.textureImageCenterLatLonZ = copyImagesFrom.textureImageCenterLatLonZ;
			}
		}
		// Registered after loading so that later tiles with this name can share the arrays. A
		// later tile replaces this entry but holds the same arrays.
		avoidDuplicateFilesMap.put(name, this);
		// Uses the base layout {minLon, maxLon, minLat, maxLat}; getBoundingBox below returns it
		// as is instead of computing it from latLonZ.
		this.bbox = new double[]{lonLeft, lonRight, latLower, latUpper};
	}

	/**
	 * Try-with-resources closes the stream. ImageIO.read returns null when no installed reader
	 * recognizes the format.
	 */
	public BufferedImage readFile(String filePath) throws IOException
	{
		try(InputStream is = new FileInputStream(filePath))
		{
			return ImageIO.read(is);
		}
	}

	/**
	 * Bi-linear interpolation
	 * @param lat
	 * @param lon
	 * @return height in [m]
	 */
	public double getInterpolatedHeight(double lat, double lon)
	{
		// Needs heightMatrix, so a height file must have been loaded or shared. Example: a 4 by 4
		// matrix over lon 0..1 and lat 0..1 with the point lon 0.5, lat 0.25 gives indexX 2.0 and
		// indexY 1.0. Both fractions are 0, so the result is heightMatrix[1][2].
		getBoundingBox();
		
		//matrix column/row coordinates of point (lat/lon)
		double indexX = (lon-bbox[0])/(bbox[1]-bbox[0])*heightMatrix[0].length;
		double indexY = (lat-bbox[2])/(bbox[3]-bbox[2])*heightMatrix.length;
		
		//matrix bottom left point
		int indexXleft = (int) Math.floor((lon-bbox[0])/(bbox[1]-bbox[0])*heightMatrix[0].length);
		int indexYbottom = (int) Math.floor((lat-bbox[2])/(bbox[3]-bbox[2])*heightMatrix.length);
		
		//trim tile border to matrix
		if(indexXleft >= heightMatrix[0].length-1)
			indexXleft = heightMatrix[0].length-2;
		if(indexYbottom >= heightMatrix.length-1)
			indexYbottom = heightMatrix.length-2;
		
		double relativeDistLeft = indexX-indexXleft;
		double relativeDistBottom = indexY-indexYbottom;
		// The four weights always sum to 1.
		return (1-relativeDistLeft)*(1-relativeDistBottom)*heightMatrix[indexYbottom][indexXleft] +
				relativeDistLeft*(1-relativeDistBottom)*heightMatrix[indexYbottom][indexXleft+1] +
				(1-relativeDistLeft)*relativeDistBottom*heightMatrix[indexYbottom+1][indexXleft] +
				relativeDistLeft*relativeDistBottom*heightMatrix[indexYbottom+1][indexXleft+1];
	}

	public double[] getBoundingBox()
	{
		return bbox;
	}
	/**
	 * 0 is bottom row, latitude
	 * @param matrixRowIndex
	 * @return
	 */
	public double getLatOfMatrixRow(int matrixRowIndex)
	{
		getBoundingBox();
		// Steps by pixelPerDegreeY, so at 1200 pixels per degree row 600 lies 0.5 degrees north of
		// the southern edge.
		return bbox[2]+matrixRowIndex/pixelPerDegreeY;
	}

	/**
	 * 0 is left col, longitude
	 * @param matrixColumnIndex
	 * @return
	 */
	public double getLonOfMatrixCol(int matrixColumnIndex)
	{
		getBoundingBox();
		return bbox[0]+matrixColumnIndex/pixelPerDegreeX;
	}

	public double distanceTo(double dLon, double dLat, boolean bTreatPolygonAsLine) throws Exception
	{
		// Longitude differences are scaled by the cosine of the query latitude, so at 60 degrees a
		// 0.2 degree offset counts as 0.1. The result is in degrees and is measured to the tile's
		// latLonZ point, not to its area.
		double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI/180));
		final double dRed2 = dGridSizeXReduction * dGridSizeXReduction;
		double dMinDist2 = Double.MAX_VALUE;

		// quadratic distance to the center point
		double dLat1 = latLonZ[0], dLon1 = latLonZ[1];
		dMinDist2 = (dLon-dLon1)*(dLon-dLon1)*dRed2 + (dLat-dLat1)*(dLat-dLat1); 
		return (Math.sqrt(dMinDist2));
	}

	@Override
	public void render(MDContext mdContext) throws Exception
	{
		int drawingOrder = featureType.displayOrder;
		if(mdContext.renderSettings.mode3D == true)
			return;
		
		double meterPerDegreeY = 111323.8715696961;
		// Meters per pixel are passed for each axis. At 1200 pixels per degree the north-south
		// size is about 92.8 m, and the east-west size shrinks with the cosine of the tile's
		// latitude.
		double meterPerDegreeX = meterPerDegreeY * Math.cos(latLonZ[0]*Math.PI/180);

		for(int i = 0; textureImage != null && i<textureImage.length; i++)
			mdContext.renderImage(textureImageCenterLatLonZ[i], textureImage[i], new double[]{meterPerDegreeX/pixelPerDegreeX, meterPerDegreeY/pixelPerDegreeY}, drawingOrder);
	}
}
